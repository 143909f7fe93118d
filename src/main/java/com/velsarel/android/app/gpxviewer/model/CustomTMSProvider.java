/*
 * A user-defined map tile source that adds its own display name and description to TMSProvider and
 * passes fixed defaults for the other constructor arguments; instances sort by name, ignoring
 * case.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.view.ContextThemeWrapper;

import com.velsarel.android.app.gpxviewer.preference.AppSettings;

public class CustomTMSProvider extends TMSProvider implements Comparable<CustomTMSProvider> {

    public String mName;
    public String mDesc;

    public CustomTMSProvider(int minZoom, String name, String desc, String[] providerUrl, boolean[] subdomains, String copyright, String copyrightUrl) {
        super(minZoom, providerUrl, null, null, subdomains, true, null, 0, null,
                18, false, copyright, copyrightUrl, null, -1);
        mName = name;
        mDesc = desc;
    }

    @Override
    public int compareTo(CustomTMSProvider otherProvider) {
        // Both names are lowercased with AppSettings.LOCALE first, so "Topo" sorts before "street"
        // and "OSM" equals "osm"; mName must not be null on either side.
        return mName.toLowerCase(AppSettings.LOCALE).compareTo(otherProvider.mName.toLowerCase(AppSettings.LOCALE));
    }

    @Override
    public String getDesc(ContextThemeWrapper context) {
        // An empty description falls back to the first URL template, and with no URLs to an empty
        // string; mDesc must not be null here.
        if (!mDesc.equals("")) {
            return mDesc;
        } else if (mUrls != null && mUrls.length > 0) {
            return mUrls[0];
        } else {
            return "";
        }
    }

    @Override
    public String getName(ContextThemeWrapper context) {
        return mName;
    }

    @Override
    public String getNameFull(ContextThemeWrapper context) {
        return mName;
    }
}
