/*
 * Tile provider for a TMS (XYZ) map source without credentials. The provider's URL templates hold
 * {x}, {y} and {z} placeholders; getTileUrl picks one template by (x + y) so neighbouring tiles
 * spread over the mirrors, fills in the tile column, row and zoom, and UrlTileProvider fetches the
 * tile, using the disk cache of UrlTileProviderCache. Built by TMSTileProviderFactory.
 */
package com.velsarel.android.app.gpxviewer.model;

import java.net.MalformedURLException;
import java.net.URL;

public class TMSTileProvider extends UrlTileProvider
{
    private String[] mBaseUrl;


    public TMSTileProvider(int width, int height, boolean zoomTile2x, String[] baseUrl)
    {
        super(width, height, zoomTile2x);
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
