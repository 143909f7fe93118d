/*
 * Fetches map tiles over HTTP(S) with optional credentials, on top of the disk cache inherited
 * from UrlTileProviderCache. getTile asks the subclass's getTileUrl for the address and returns a
 * cached tile when the cache file can be read. Otherwise it downloads the body, wraps it in a Tile
 * of mWidth by mHeight and writes it back to the cache. Credentials are offered in two ways: as a
 * preemptive Basic Authorization header when both username and password are non-empty, and through
 * a default Authenticator that answers the tile host's challenges.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.util.Base64;

import com.google.android.gms.maps.model.Tile;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.util.TLSSocketFactory;

import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import com.google.android.gms.maps.model.TileProvider;

public abstract class UrlTileProviderAuth extends UrlTileProviderCache implements TileProvider
{
    private String mUsername;
    private String mPassword;


    public UrlTileProviderAuth
    (
        int width, int height,
        boolean zoomTile2x,
        String username, String password
    )
    {
        super(width, height, zoomTile2x);
        mUsername = username;
        mPassword = password;
    }


    public UrlTileProviderAuth
    (
        String width, String height,
        boolean zoomTile2x,
        String username, String password
    )
    {
        super(width, height, zoomTile2x);
        mUsername = username;
        mPassword = password;
    }


    /**
     * Static accessors let the anonymous Authenticator read the credentials of the provider
     * instance it was created for.
     */
    public static String getUsername(UrlTileProviderAuth obj)
    {
        return obj.mUsername;
    }


    public static String getPassword(UrlTileProviderAuth obj)
    {
        return obj.mPassword;
    }


    @Override
    public Tile getTile(int x, int y, int zoom)
    {
        URL tileUrl = getTileUrl(x, y, zoom);
        Tile tile = getTileCached(tileUrl);

        if (tile == null)
        {
            // Authenticator.setDefault is process-wide, so each cache miss installs this
            // provider's credentials for later authentication challenges; they are handed only to
            // the tile host.
            Authenticator.setDefault(new Authenticator()
            {
                @Override
                public PasswordAuthentication getPasswordAuthentication()
                {
                    if (!tileUrl.getHost().equalsIgnoreCase(getRequestingHost()))
                        return null;

                    return new PasswordAuthentication(getUsername(UrlTileProviderAuth.this),
                                                      getPassword(UrlTileProviderAuth.this).toCharArray());
                }
            });

            HttpURLConnection urlConnection = null;

            try
            {
                urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(tileUrl.openConnection());

                // Example: username "u" and password "p" give the header value "Basic " followed
                // by the Base64 of "u:p"; a null or empty value on either side sends no header.
                if (mUsername != null && mPassword != null && !mUsername.equals("") && !mPassword.equals(""))
                {
                    byte[] creds = Base64.encode((mUsername + ":" + mPassword).getBytes(), Base64.NO_WRAP);
                    String basic = "Basic " + new String(creds);
                    urlConnection.setRequestProperty("Authorization", basic);
                }

                if (urlConnection instanceof HttpsURLConnection)
                {
                    // support TLS
                    ((HttpsURLConnection) urlConnection).setSSLSocketFactory(
                            new TLSSocketFactory());
                }

                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("User-Agent", AppSettings.HTTP_USER_AGENT);
                urlConnection.setRequestProperty("Referer", "com.velsarel.android.app.gpxviewer");
                urlConnection.setUseCaches(true);

                urlConnection.connect();

                // Any failure from connecting through reading the body skips the cache write and
                // leaves tile null, so the caller gets null for this tile; HttpURLConnection also
                // throws here for HTTP error statuses.
                InputStream is = urlConnection.getInputStream();

                tile = new Tile(mWidth, mHeight, byteArrayFromInputStream(is));

                saveTileToCache(tile, tileUrl);
            }
            catch (Exception e)
            {
                // empty
            }
            finally
            {
                // disconnect runs on success and failure alike; urlConnection is still null when
                // openConnection itself failed.
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
        }

        return tile;
    }


    /**
     * Subclasses map tile column, row and zoom to the request URL; the same URL is also the key
     * for the cache file.
     */
    public abstract URL getTileUrl(int x, int y, int zoom);
}
