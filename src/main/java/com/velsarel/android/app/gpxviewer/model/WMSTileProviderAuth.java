/*
 * Builds GetMap tile URLs for a WMS source whose service has a username and password, which are
 * handed to the superclass constructor. For each requested tile, getTileUrl asks getBoundingBox
 * for the tile's box in projected units and fills the shared query template from
 * WMSTileProviderFactory with it and the provider's format, size, transparency, CRS, layers and
 * styles. It then appends the result to the capability URL.
 */
package com.velsarel.android.app.gpxviewer.model;

import com.velsarel.android.app.gpxviewer.preference.AppSettings;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class WMSTileProviderAuth extends UrlTileProviderAuth {

    /**
     * Indexes into the array returned by getBoundingBox, which is ordered minx, maxx, miny, maxy;
     * that is why MAXX is 1 and MINY is 2.
     */
    protected static final int MINX = 0;
    protected static final int MINY = 2;
    protected static final int MAXX = 1;
    protected static final int MAXY = 3;

    /**
     * The whole map is one square MAP_SIZE wide, centred on zero; TILE_ORIGIN is its top-left
     * corner, with tile x growing rightwards and tile y growing downwards from it.
     */
    private static final double MAP_SIZE = 4.007501669578488E07;
    private static final int ORIG_X = 0;
    private static final int ORIG_Y = 1;
    private static final double[] TILE_ORIGIN = { -MAP_SIZE / 2.0, MAP_SIZE / 2.0 };

    private WMSProvider mProvider;

    public WMSTileProviderAuth(WMSProvider wmsProvider) {
        super(wmsProvider.mSize, wmsProvider.mSize, false,
              wmsProvider.mService.mUsername, wmsProvider.mService.mPassword);

        mProvider = wmsProvider;
    }

    /**
     * Each zoom level halves the tile edge. For example, at zoom 1 with x=0, y=0, tileSize is
     * MAP_SIZE/2, giving minx=-MAP_SIZE/2, maxx=0, miny=0, maxy=MAP_SIZE/2, which is the top-left
     * quadrant.
     */
    public double[] getBoundingBox(int x, int y, int zoom) {
        double tileSize = MAP_SIZE / Math.pow(2.0, zoom);

        double minx = TILE_ORIGIN[ORIG_X] + x * tileSize;
        double miny = TILE_ORIGIN[ORIG_Y] - (y + 1) * tileSize;
        double maxx = TILE_ORIGIN[ORIG_X] + (x + 1) * tileSize;
        double maxy = TILE_ORIGIN[ORIG_Y] - y * tileSize;

        return new double[] { minx, maxx, miny, maxy };
    }

    @Override
    public synchronized URL getTileUrl(int x, int y, int zoom) {
        double[] bbox = getBoundingBox(x, y, zoom);
        String url;

        // When the capability URL already carries a query string, the template's leading '?'
        // becomes '&' so the parameters extend that query instead of starting a second one.
        if (mProvider.mCapability.mUrl.contains("?")) {
            url = WMSTileProviderFactory.WMS_SERVICE_PARAMETERS.replace("?", "&");
        } else {
            url = WMSTileProviderFactory.WMS_SERVICE_PARAMETERS;
        }

        String urlFirstPart = mProvider.mCapability.mUrl;
        // The box is passed in minx, miny, maxx, maxy order to match the template's bbox
        // placeholders, not in the order the array stores them.
        String urlSecondPart = String.format(AppSettings.LOCALE, url, mProvider.mFormat,
                                             mProvider.mSize, mProvider.mSize, mProvider.mTransparent,
                                             bbox[MINX], bbox[MINY], bbox[MAXX], bbox[MAXY],
                                             mProvider.mCrs, mProvider.mLayers, mProvider.mStyles);
        String finalUrl = urlFirstPart + urlSecondPart;

        try {
            return new URL(finalUrl);
        } catch (MalformedURLException ex) {
            // A malformed URL is raised as an unchecked error instead of returning null to the
            // caller.
            throw new AssertionError(ex);
        }
    }

}
