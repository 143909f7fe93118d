/*
 * One OpenWeatherMap weather layer: its tile URL templates (one per host prefix), the opacity the
 * overlay is drawn with, and an optional legend (image, three scale values and their unit). The
 * layer is offered only when mAvailable is set, which a purchase of mSku switches on. Names and
 * descriptions come from the openweathermap_names / openweathermap_descs arrays, indexed by mId.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.view.ContextThemeWrapper;

import com.velsarel.android.app.gpxviewer.R;

public class OpenWeatherMapProvider {
    public int mId;
    public String[] mUrls;
    /** Opacity of the overlay in percent, 0 to 100. */
    public int mOpacity;
    /** Legend image, or 0 when the layer has no legend. */
    public int mLegendResId;
    /** Values printed beside the legend, top to bottom; null when there is no legend. */
    public float[] mLegendValues;
    /** Unit of the legend values; "°C" is converted to the user's temperature units. */
    public String mLegendUnit;
    public boolean mAvailable;
    public String mSku;

    public OpenWeatherMapProvider(int id, String[] urls, int opacity, int legendResId, float[] legendValues,
                                  String legendUnit, boolean available, String sku) {
        this.mId = id;
        this.mUrls = urls;
        this.mOpacity = opacity;
        this.mLegendResId = legendResId;
        this.mLegendValues = legendValues;
        this.mLegendUnit = legendUnit;
        this.mAvailable = available;
        this.mSku = sku;
    }

    public String getDesc(ContextThemeWrapper themeWrapper) {
        String[] descs = themeWrapper.getResources().getStringArray(R.array.openweathermap_descs);

        if (mId > -1 && mId < descs.length) {
            return descs[mId];
        }
        return "";
    }

    public String getName(ContextThemeWrapper themeWrapper) {
        String[] names = themeWrapper.getResources().getStringArray(R.array.openweathermap_names);

        if (mId > -1 && mId < names.length) {
            return names[mId];
        }
        return "";
    }
}
