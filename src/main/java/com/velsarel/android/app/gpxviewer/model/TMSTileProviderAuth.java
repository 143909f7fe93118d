/*
 * Tile provider for a TMS (XYZ) map source that needs a username and password. Like
 * TMSTileProvider it fills {x}, {y} and {z} into one of the provider's URL templates, chosen by
 * (x + y); UrlTileProviderAuth fetches the tile with HTTP Basic credentials and the disk cache.
 * Built by TMSTileProviderFactory when both credentials are non-empty.
 */
package com.velsarel.android.app.gpxviewer.model;

import java.net.MalformedURLException;
import java.net.URL;

public class TMSTileProviderAuth extends UrlTileProviderAuth
{
    private String[] mBaseUrl;


    public TMSTileProviderAuth(int width, int height, boolean zoomTile2x, String username, String password, String[] baseUrl)
    {
        super(width, height, zoomTile2x, username, password);
        mBaseUrl = baseUrl;
    }


    /**
     * Example: template "http://host/{z}/{x}/{y}.png" gives "http://host/3/5/2.png" for x 5, y 2,
     * zoom 3. A template that is no valid URL gives null.
     */
    @Override
    public URL getTileUrl(int x, int y, int zoom)
    {
        String s = mBaseUrl[(x + y) % mBaseUrl.length];
        s = s.replace("{x}", String.valueOf(x)).replace("{y}", String.valueOf(y)).replace("{z}", String.valueOf(zoom));

        try
        {
            return new URL(s);
        }
        catch (MalformedURLException e)
        {
            return null;
        }
    }
}
