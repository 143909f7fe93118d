/*
 * Picks which tile provider serves a WMS source, based on its service credentials, and holds the
 * GetMap query template that the providers fill in.
 */
package com.velsarel.android.app.gpxviewer.model;

import com.google.android.gms.maps.model.TileProvider;

public class WMSTileProviderFactory {

    /**
     * The eleven placeholders are filled in this order by getTileUrl; the leading '?' is swapped
     * for '&' when the base URL already has a query.
     */
    public static final String WMS_SERVICE_PARAMETERS = "?service=wms&request=GetMap&version=1.1.1"
                                                      + "&format=%s&width=%s&height=%s&transparent=%s"
                                                      + "&bbox=%f,%f,%f,%f&srs=%s&layers=%s&styles=%s";

    public static TileProvider createWMSTileProvider(WMSProvider wmsProvider) {
        // the authenticating provider is used only when both credentials are set
        if (!wmsProvider.mService.mUsername.equals("") && !wmsProvider.mService.mPassword.equals("")) {
            return new WMSTileProviderAuth(wmsProvider);
        }

        return new WMSTileProvider(wmsProvider);
    }

}
