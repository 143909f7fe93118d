/*
 * Builds WMS 1.1.1 GetMap URLs for map tiles from a WMSProvider's settings. getBoundingBox turns a
 * tile column, row and zoom into a Mercator extent in meters. getTileUrl formats that extent with
 * the provider's format, size, transparency, CRS, layers and styles into a query appended to the
 * capability URL. Tile width and height both come from the provider's mSize.
 */
package com.velsarel.android.app.gpxviewer.model;

import com.velsarel.android.app.gpxviewer.preference.AppSettings;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * UrlTileProvider class used for each WMS provider, but with calculation
 * of bounding box for requesting a WMS image based on the coordinates and zoom level.
 */
public class WMSTileProvider extends UrlTileProvider
{
    // The following constants represent the values of the bounding box
    // array for the respective indexes.
    protected static final int MINX = 0;
    protected static final int MAXX = 1;
    protected static final int MINY = 2;
    protected static final int MAXY = 3;
    
    // Origin for Google Mercator projection
    private static final int ORIG_X = 0;
    private static final int ORIG_Y = 1; // "top" origin so tiles can be fetched normally.
    /**
     * Top-left corner of the square map, as minimum x and maximum y, so tile rows count downward
     * from the north edge.
     */
    private static final double[] TILE_ORIGIN = 
    { 
        -20037508.34789244,
         20037508.34789244
    };
    
    // Width and height (in meters, using the Mercator projection) of the
    // map area. The map is square so they are the same value.
    private static final double MAP_SIZE = 20037508.34789244 * 2;
    
    private WMSProvider mProvider;


    public WMSTileProvider(WMSProvider wmsSource)
    {
        // mSize must hold decimal text before construction; an empty or non-numeric value makes
        // Integer.parseInt throw.
        super(Integer.parseInt(wmsSource.mSize),
              Integer.parseInt(wmsSource.mSize),
              false);

        mProvider = wmsSource;
    }

    
    // Returns the bounding box {minx, maxx, miny, maxy} of the given tile
    // in Mercator projection meters.
    public double[] getBoundingBox(int x, int y, int zoom)
    {
        // Example: zoom 1 gives tileSize 20037508.34789244. Tile x=0, y=0 then spans minx
        // -20037508.34789244 to maxx 0 and miny 0 to maxy 20037508.34789244, the north-west
        // quarter.
        double tileSize = MAP_SIZE / Math.pow(2, zoom);
        
        double minx = TILE_ORIGIN[ORIG_X] + x * tileSize;
        double maxx = TILE_ORIGIN[ORIG_X] + (x + 1) * tileSize;
        double miny = TILE_ORIGIN[ORIG_Y] - (y + 1) * tileSize;
        double maxy = TILE_ORIGIN[ORIG_Y] - y * tileSize;
        
        return new double[] { minx, maxx, miny, maxy };
    }


    /**
     * Builds the GetMap request URL for the given tile.
     *
     * @return URL of a requested file, or null if it is malformed
     */
    @Override
    public URL getTileUrl(int x, int y, int zoom)
    {
        // Synchronizing on this makes concurrent tile requests build their URLs one at a time.
        synchronized (this)
        {
            // Define the URL pattern for the tile images.

            double[] bbox = getBoundingBox(x, y, zoom);
            String url;

            String formatParam = mProvider.mFormat;

            try
            {
                // Encoding turns, for example, "image/png" into "image%2Fpng" for the query. If
                // UTF-8 were unsupported, the raw format would be used.
                formatParam = URLEncoder.encode(formatParam, "UTF-8");
            }
            catch (UnsupportedEncodingException ignore) { }

            // When the capability URL already has a query, such as ".../wms?map=x", the template's
            // leading "?" becomes "&" so the parameters extend that query.
            if (mProvider.mCapability.mUrl.contains("?"))
            {
                url = "?service=wms&request=GetMap&version=1.1.1&format=%s&width=%s&height=%s&transparent=%s&bbox=%f,%f,%f,%f&srs=%s&layers=%s&styles=%s";
                url = url.replace("?", "&");
            }
            else
                url = "?service=wms&request=GetMap&version=1.1.1&format=%s&width=%s&height=%s&transparent=%s&bbox=%f,%f,%f,%f&srs=%s&layers=%s&styles=%s";

            // The bbox is passed as minx, miny, maxx, maxy, the WMS 1.1.1 order, which is why
            // indexes 0, 2, 1, 3 are used. %f with AppSettings.LOCALE writes six decimals using
            // that locale's decimal separator.
            url = mProvider.mCapability.mUrl + String.format(AppSettings.LOCALE, url,
                                            formatParam,
                                            mProvider.mSize,
                                            mProvider.mSize,
                                            mProvider.mTransparent,
                                            bbox[0],
                                            bbox[2],
                                            bbox[1],
                                            bbox[3],
                                            mProvider.mCrs,
                                            mProvider.mLayers,
                                            mProvider.mStyles);

            try
            {
                return new URL(url);
            }
            catch (MalformedURLException e)
            {
                // A null return leaves the caller without a URL for this tile.
                return null;
            }
        }
    }
}
