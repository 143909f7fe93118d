/*
 * Collects polyline settings in plain fields and turns them into a Google Maps PolylineOptions
 * only when toGooglePolylineOptions is called. Callers set width, color, z-index, visibility,
 * geodesic, clickable and dash flags, and fill the point list returned by getPoints, since there
 * is no setter for points. The dash flag becomes a density-scaled dash and gap pattern at
 * conversion time, so the display metrics are read again on every conversion. The outline and
 * dynamic settings are only stored and handed back by their getters.
 */
package com.velsarel.android.app.gpxviewer.wrapper;

import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.PolylineOptions;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptionsWrapper
{
    /**
     * Supplies an outline width and color; this class only keeps the reference and returns it
     * through getOutlineEnabledCheck.
     */
    public interface OutlineEnabledCheck
    {
        int getOutlineWidth();
        int getOutlineColor();
    }

    /**
     * Live point list: getPoints returns this same object, so points are added by changing it, and
     * every later conversion copies whatever it holds at that moment.
     */
    private List<LatLng> mPoints = new ArrayList<>();
    private float mWidth = 1;
    /**
     * ARGB color int, opaque white by default.
     */
    private int mColor = 0xFFFFFFFF;
    private float mZIndex = 1;
    private boolean mVisible = true;
    private boolean mGeodesic = false;
    private boolean mClickable = false;
    private boolean mOutline = false;
    private OutlineEnabledCheck mOutlineEnabledCheck = null;
    private boolean mDash = false;
    private boolean mDynamic = false;

    public static List<PatternItem> getGoogleDashPattern()
    {
        // Builds a new list on every call, a 10 dp dash followed by a 5 dp gap, each converted to
        // pixels with the current display metrics so the pattern keeps its size across screen
        // densities.
        DisplayMetrics displayMetrics = Util.getDisplayMetrics(MainApplication.getAppContext());

        List<PatternItem> pattern = new ArrayList<>();
        pattern.add(new Dash(Util.dpToPx(displayMetrics, 10)));
        pattern.add(new Gap(Util.dpToPx(displayMetrics, 5)));

        return pattern;
    }

    public boolean getClickable()
    {
        return mClickable;
    }

    public int getColor()
    {
        return mColor;
    }

    public boolean getDash()
    {
        return mDash;
    }

    public boolean getDynamic()
    {
        return mDynamic;
    }

    public boolean getGeodesic()
    {
        return mGeodesic;
    }

    public boolean getOutline()
    {
        return mOutline;
    }

    public OutlineEnabledCheck getOutlineEnabledCheck()
    {
        return mOutlineEnabledCheck;
    }

    public List<LatLng> getPoints()
    {
        return mPoints;
    }

    public boolean getVisible()
    {
        return mVisible;
    }

    public float getWidth()
    {
        return mWidth;
    }

    public float getZIndex()
    {
        return mZIndex;
    }

    public void setClickable(boolean clickable)
    {
        mClickable = clickable;
    }

    public void setColor(int color)
    {
        mColor = color;
    }

    public void setDash(boolean dash)
    {
        mDash = dash;
    }

    public void setDynamic(boolean dynamic)
    {
        mDynamic = dynamic;
    }

    public void setGeodesic(boolean geodesic)
    {
        mGeodesic = geodesic;
    }

    public void setOutline(boolean outline)
    {
        mOutline = outline;
    }

    public void setOutlineEnabledCheck(OutlineEnabledCheck outlineEnabledCheck)
    {
        mOutlineEnabledCheck = outlineEnabledCheck;
    }

    public void setVisible(boolean visible)
    {
        mVisible = visible;
    }

    public void setWidth(float width)
    {
        mWidth = width;
    }

    public void setZIndex(float zIndex)
    {
        mZIndex = zIndex;
    }

    public PolylineOptions toGooglePolylineOptions()
    {
        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.addAll(mPoints);
        polylineOptions.width(mWidth);
        polylineOptions.color(mColor);
        polylineOptions.zIndex(mZIndex);
        polylineOptions.visible(mVisible);
        polylineOptions.geodesic(mGeodesic);
        polylineOptions.clickable(mClickable);
        // When the dash flag is off the pattern is set to null, so the converted line is drawn
        // solid.
        polylineOptions.pattern(mDash ? getGoogleDashPattern() : null);

        return polylineOptions;
    }
}
