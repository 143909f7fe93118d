/*
 * Abstract handle to one polyline already on the map, so callers can read and change it without
 * knowing the map backend (the polyline counterpart of MarkerWrapper). Implementations supply all
 * getters and setters; the highlight state and outline flag are the app's own.
 */
package com.velsarel.android.app.gpxviewer.wrapper;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public abstract class PolylineWrapper
{
    public abstract boolean getVisibility();
    public abstract int getWidth();
    public abstract int getColor();
    public abstract boolean getDash();
    public abstract boolean getOutline();
    public abstract int getZIndex();
    public abstract boolean getHighlighted();
    public abstract PolylineOptionsWrapper.OutlineEnabledCheck getOutlineEnabledCheck();
    public abstract boolean getClickable();
    public abstract boolean getGeodesic();

    public abstract void setVisibility(boolean visible);
    public abstract void setWidth(int width);
    public abstract void setColor(int color);
    public abstract void setDash(boolean dash);
    public abstract void setOutline(boolean outline);
    public abstract void setZIndex(int zIndex);
    public abstract void setHighlighted(boolean highlighted);
    public abstract void setOutlineEnabledCheck(PolylineOptionsWrapper.OutlineEnabledCheck outlineEnabledCheck);
    public abstract void setClickable(boolean clickable);
    public abstract void setGeodesic(boolean geodesic);
    public abstract void setPoints(List<LatLng> latLngs);
}
