/*
 * Builds the tile provider for a TMSProvider, choosing which URL list to use and whether the
 * provider needs credentials.
 */
package com.velsarel.android.app.gpxviewer.model;

import com.velsarel.android.app.gpxviewer.enumeration.TMSMapType;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;

import com.google.android.gms.maps.model.TileProvider;

public class TMSTileProviderFactory {
    public static TileProvider createTMSTileProvider(TMSProvider provider) {
        String[] urls = provider.mUrls;

        // Use the provider for available TMS map types
        if (provider.isMultiple()) {
            // Only the terrain and satellite map types swap the list; any other map type keeps
            // mUrls.
            if (AppSettings.getInstance().mTMSMapType == TMSMapType.TERRAIN) {
                urls = provider.mUrlsTerrain;

            } else if (AppSettings.getInstance().mTMSMapType == TMSMapType.SATELLITE) {
                urls = provider.mUrlsSatellite;
            }
        }

        // Tiles are always 256x256. The authenticating provider is used only when both the
        // username and the password are non-empty.
        if (provider.mUsername.equals("") || provider.mPassword.equals("")) {
            return new TMSTileProvider(256, 256, provider.mZoomTile2x, urls);
        } else {
            return new TMSTileProviderAuth(256, 256, provider.mZoomTile2x, provider.mUsername, provider.mPassword, urls);
        }
    }
}
