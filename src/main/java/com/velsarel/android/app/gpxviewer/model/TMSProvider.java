/*
 * Describes one online tile map source: its tile URL templates, per-type variants, license text
 * and links, zoom settings and optional credentials. mId indexes the parallel string arrays
 * tms_providers_names and tms_providers_descs, from which the display name, the description and
 * the drawable are derived. An id outside an array yields an empty string or 0 rather than an
 * exception.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.text.SpannableString;
import android.view.ContextThemeWrapper;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.util.Util;

import org.apache.commons.lang3.StringUtils;

public class TMSProvider {
    public int mId;
    public String[] mUrls;
    public String[] mUrlsTerrain;
    public String[] mUrlsSatellite;
    public boolean[] mIsLightMap;
    public boolean mAvailable;
    public SpannableString mLicense;
    public int mLicenseImageResId;
    public String[] mLicenseUrls;
    public int mMaxZoom;
    public boolean mZoomTile2x;
    public String mUsername;
    public String mPassword;
    public String mSku;
    public int mSpeed;

    public TMSProvider(int id, String[] urls, String[] urlsTerrain, String[] urlsSatellite,
                       boolean[] isLightMap, boolean available, SpannableString license,
                       int licenseImageResId, String[] licenseUrls, int maxZoom, boolean zoomTile2x,
                       String username, String password, String sku, int speed) {
        this.mId = id;
        this.mUrls = urls;
        this.mUrlsTerrain = urlsTerrain;
        this.mUrlsSatellite = urlsSatellite;
        this.mIsLightMap = isLightMap;
        this.mAvailable = available;
        this.mLicense = license;
        this.mLicenseImageResId = licenseImageResId;
        this.mLicenseUrls = licenseUrls;
        this.mMaxZoom = maxZoom;
        this.mZoomTile2x = zoomTile2x;
        this.mUsername = username;
        this.mPassword = password;
        this.mSku = sku;
        this.mSpeed = speed;
    }

    // ------------------------------------------------------------------------------------------------------------ //
    // Getters
    // ------------------------------------------------------------------------------------------------------------ //

    public String getDesc(ContextThemeWrapper themeWrapper) {
        String[] descs = themeWrapper.getResources().getStringArray(R.array.tms_providers_descs);

        if ((mId > -1 && mId < descs.length)) {
            return descs[mId];
        }
        return "";
    }

    public int getImageResId(ContextThemeWrapper themeWrapper) {
        String[] names = themeWrapper.getResources().getStringArray(R.array.tms_providers_names);

        // The drawable name is built from the full names entry: accents stripped, lowercased, dots
        // removed, spaces turned into underscores, then prefixed. An entry "A.b C_x" becomes
        // "online_map_ab_c_x", which Util.getDrawableId then looks up.
        if ((mId > -1 && mId < names.length)) {
            String imageName = "online_map_";
            imageName += StringUtils.stripAccents(names[mId])
                                    .toLowerCase(AppSettings.LOCALE)
                                    .replace(".", "")
                                    .replace(" ", "_");

            return Util.getDrawableId(themeWrapper, imageName);
        }
        return 0;
    }

    public String getName(ContextThemeWrapper themeWrapper) {
        String[] names = themeWrapper.getResources().getStringArray(R.array.tms_providers_names);

        if (mId > -1 && mId < names.length) {
            String s = names[mId];

            // The shown name is the part before the first underscore, so "Abc_def" gives "Abc". An
            // entry with no underscore, or one that starts with it, gives the empty string.
            int i = s.indexOf("_");
            if (i > 0) {
                return s.substring(0, i);
            }
        }
        return "";
    }

    public String getNameFull(ContextThemeWrapper themeWrapper) {
        String name = getName(themeWrapper);
        // An empty name short-circuits to empty, so the description is never returned on its own.
        if (!name.equals("")) {
            return name + " - " + getDesc(themeWrapper);
        }
        return "";
    }

    /**
     * True when there is no base URL list, or when both the terrain and satellite lists exist.
     * This is what lets TMSTileProviderFactory pick a list by map type.
     */
    public boolean isMultiple() {
        return mUrls == null || (mUrlsTerrain != null && mUrlsSatellite != null);
    }
}
