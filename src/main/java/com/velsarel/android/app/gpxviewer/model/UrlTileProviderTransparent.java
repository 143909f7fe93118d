/*
 * Downloads overlay tiles from a set of URL templates, redraws each image at a chosen opacity and
 * returns it as PNG-encoded Tile data. getTileUrl fills {x}, {y} and {z} into a template picked
 * from mBaseUrl, getTile fetches and decodes the image, and adjustOpacity draws it through
 * mOpacityPaint, whose alpha setOpacity can change later. When mCheckLoadedTiles is set, getTile
 * reads and updates the loaded and failed tile counters in AppState's mTMSTransparentProvider,
 * which all calls share. It uses them to shorten timeouts and to choose what a failure returns.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.google.android.gms.maps.model.Tile;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.TLSSocketFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import com.google.android.gms.maps.model.TileProvider;

/**
 * Tile provider for a transparent overlay layer that loads tiles from URL templates
 * and adjusts the layer transparency.
 */
public class UrlTileProviderTransparent implements TileProvider
{
    private int mWidth;
    private int mHeight;
    private String[] mBaseUrl;
    private Paint mOpacityPaint = null;
    /**
     * When true, getTile applies the counter-driven timeouts, returns NO_TILE for failures before
     * five tiles have loaded, and counts successes in mLoadedTiles.
     */
    private final boolean mCheckLoadedTiles;


    public UrlTileProviderTransparent
    (
        int width, int height,
        int opacity,
        boolean checkLoadedTiles,
        String[] baseUrl
    )
    {
        mWidth = width;
        mHeight = height;
        mCheckLoadedTiles = checkLoadedTiles;
        mBaseUrl = baseUrl;

        mOpacityPaint = new Paint();
        setOpacity(opacity);
    }


    /**
     * Drawing onto a fresh ARGB_8888 bitmap of the tile size applies the paint's alpha to every
     * pixel of the decoded image.
     */
    private Bitmap adjustOpacity(Bitmap bitmap)
    {
        // create a mutable bitmap
        Bitmap mutableBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(mutableBitmap);
        c.drawBitmap(bitmap, 0, 0, mOpacityPaint);

        return mutableBitmap;
    }


    private URL getTileUrl(int x, int y, int zoom)
    {
        // Templates are chosen by x + y. With three templates, tile x=5, y=2 uses mBaseUrl[1], so
        // neighbouring tiles spread over the templates.
        String s = mBaseUrl[(x + y) % mBaseUrl.length];
        s = s.replace("{x}", String.valueOf(x)).replace("{y}", String.valueOf(y)).replace("{z}", String.valueOf(zoom));

        URL url;

        try
        {
            url = new URL(s);
        }
        catch (MalformedURLException e)
        {
            // A null URL makes openConnection in getTile throw, and that is handled as a failed
            // tile.
            url = null;
        }

        return url;
    }


    @Override
    public Tile getTile(int x, int y, int zoom)
    {
        Tile tile;
        URL tileUrl = getTileUrl(x, y, zoom);
        ByteArrayOutputStream bos = null;
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        
        try
        {
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(tileUrl.openConnection());

            if (mCheckLoadedTiles)
            {
                // while fewer than five tiles have been loaded, lower the timeout (5 sec) after ten
                // failed tiles to avoid high loading times on unavailable providers
                if (AppState.getInstance().mTMSTransparentProvider.mLoadedTiles < 5)
                {
                    if (AppState.getInstance().mTMSTransparentProvider.mNotLoadedTiles < 10)
                    {
                        urlConnection.setConnectTimeout(10 * 1000);
                        urlConnection.setReadTimeout(10 * 1000);
                    }
                    else
                    {
                        urlConnection.setConnectTimeout(5 * 1000);
                        urlConnection.setReadTimeout(5 * 1000);
                    }
                }
            }

            if (urlConnection instanceof HttpsURLConnection)
                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(new TLSSocketFactory());

            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("User-Agent", AppSettings.HTTP_USER_AGENT);
            urlConnection.setRequestProperty("Referer", "com.velsarel.android.app.gpxviewer");
            urlConnection.setUseCaches(true);

            // The image is re-encoded as PNG so the alpha applied by adjustOpacity stays in the
            // tile data; the quality value 100 does not change PNG output.
            in = urlConnection.getInputStream();
            Bitmap bitmap = adjustOpacity(BitmapFactory.decodeStream(in));
            bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            byte[] bitmapData = bos.toByteArray();
            tile = new Tile(mWidth, mHeight, bitmapData);
        }
        catch (Exception e)
        {
            // Example with checking on: after 3 loads, a failure returns NO_TILE; after 5 loads, a
            // failure falls through and returns null.
            if (mCheckLoadedTiles)
            {
                // increase loading error counter of the transparent TMS provider
                synchronized (AppState.getInstance().mTMSTransparentProvider)
                {
                    if (AppState.getInstance().mTMSTransparentProvider.mLoadedTiles < 5)
                    {
                        AppState.getInstance().mTMSTransparentProvider.mNotLoadedTiles++;
                        return NO_TILE;
                    }
                }
            }

            // Reached when checking is off or at least five tiles have loaded; the failure counter
            // still grows in both cases.
            synchronized (AppState.getInstance().mTMSTransparentProvider)
            {
                AppState.getInstance().mTMSTransparentProvider.mNotLoadedTiles++;
            }
            return null;
        }
        finally
        {
            if (bos != null)
                try { bos.close(); } catch (Exception ignore) {}
            if (in != null)
                try { in.close(); } catch (Exception ignore) {}
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        // Successes are counted only when checking is on; with it off this provider does not add
        // to mLoadedTiles.
        if (mCheckLoadedTiles)
        {
            synchronized (AppState.getInstance().mTMSTransparentProvider)
            {
                AppState.getInstance().mTMSTransparentProvider.mLoadedTiles++;
            }
        }

        return tile;
    }


    /**
     * Example: 50 percent gives round(127.5) = 128, and 100 gives 255. The new alpha applies to
     * tiles fetched after the call.
     */
    public void setOpacity(int opacity)
    {
        // convert opacity in percent to paint alpha (0-255)
        int a = (int) Math.round(opacity * 2.55);
        mOpacityPaint.setAlpha(a);
    }
}
