/*
 * Adapts a Polyline to PolylineWrapper. Width, colour, dash pattern, visibility, clickability,
 * geodesic mode and points go straight to the Polyline's own methods.
 * Outline, the base z-index and highlight state live only in fields. The z-index
 * actually sent adds a fixed offset while highlighted, which ties setZIndex and setHighlighted
 * together. The outline check and the dynamic flag have no effect for this type.
 */
package com.velsarel.android.app.gpxviewer.wrapper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

/**
 * A thin wrapper around a polyline implementation that simplifies cross-API
 * development.
 */
public class GooglePolylineWrapper extends PolylineWrapper {
    private static final int ZINDEX_BASE_NORMAL = 0;

    private Polyline mPolyline;
    /**
     * Base z-index without the highlight offset. getZIndex returns this value, never the one sent
     * to the polyline.
     */
    private int mZIndex = ZINDEX_BASE_NORMAL;
    /**
     * Only recorded; no transaction is ever sent for the outline.
     */
    private boolean mOutline = false;
    private boolean mHighlighted = false;

    public GooglePolylineWrapper(Polyline polyline, PolylineOptionsWrapper polylineOptions) {
        mPolyline = polyline;

        // setZIndex runs while mHighlighted is still false, so the first value sent is the options
        // z-index itself. The cast truncates it, so 2.9 becomes 2.
        setOutline(polylineOptions.getOutline());
        setZIndex((int) polylineOptions.getZIndex());
    }

    public Polyline getPolyline() {
        return mPolyline;
    }

    @Override
    public boolean getVisibility() {
        return mPolyline.isVisible();
    }

    @Override
    public int getWidth() {
        float width;
        // The float width is truncated toward zero on return, so 3.8 gives 3.
        width = mPolyline.getWidth();
        return (int) width;
    }

    @Override
    public int getColor() {
        return mPolyline.getColor();
    }

    @Override
    public boolean getDash() {
        List<PatternItem> pattern;
        pattern = mPolyline.getPattern();
        // Any non-null result counts as dashed, whatever the pattern items are; only a null result
        // gives false.
        return pattern != null;
    }

    @Override
    public boolean getOutline() {
        return mOutline;
    }

    @Override
    public int getZIndex() {
        return mZIndex;
    }

    @Override
    public boolean getHighlighted() {
        return mHighlighted;
    }

    @Override
    public PolylineOptionsWrapper.OutlineEnabledCheck getOutlineEnabledCheck() {
        // not applicable
        return null;
    }

    @Override
    public void setVisibility(boolean visible) {
        mPolyline.setVisible(visible);
    }

    @Override
    public void setWidth(int width) {
        // The int is widened to float for the parcel, and getWidth truncates it back, so whole
        // widths round-trip unchanged.
        float widthValue = width;
        mPolyline.setWidth(widthValue);
    }

    @Override
    public void setColor(int color) {
        mPolyline.setColor(color);
    }

    @Override
    public void setDash(boolean dash) {
        // True sends the shared dash pattern from PolylineOptionsWrapper. False sends a null list.
        List<PatternItem> pattern = dash ? PolylineOptionsWrapper.getGoogleDashPattern() : null;
        mPolyline.setPattern(pattern);
    }

    @Override
    public void setOutline(boolean on) {
        // Stored only; it takes effect wherever the rest of the program reads getOutline.
        mOutline = on;
    }

    @Override
    public void setZIndex(int zIndex) {
        mZIndex = zIndex;
        float highlightZIndex = 9500;

        // The base is kept unchanged and the offset is added only to the value sent. For example,
        // base 3 while highlighted sends 9503.0 and getZIndex still returns 3; after
        // unhighlighting, 3.0 is sent.
        float zIndexValue = mZIndex + (mHighlighted ? highlightZIndex : 0);
        mPolyline.setZIndex(zIndexValue);
    }

    @Override
    public void setHighlighted(boolean highlighted) {
        // This flag must be assigned before the stored base is reapplied, because setZIndex reads
        // it to decide whether to add the offset.
        mHighlighted = highlighted;

        // re-set z-index to update polyline
        setZIndex(mZIndex);
    }

    @Override
    public void setOutlineEnabledCheck(PolylineOptionsWrapper.OutlineEnabledCheck outlineEnabledCheck) {
        // not applicable
    }

    @Override
    public boolean getClickable() {
        return mPolyline.isClickable();
    }

    @Override
    public void setClickable(boolean clickable) {
        mPolyline.setClickable(clickable);
    }

    @Override
    public boolean getGeodesic() {
        return mPolyline.isGeodesic();
    }

    @Override
    public void setGeodesic(boolean geodesic) {
        mPolyline.setGeodesic(geodesic);
    }

    @Override
    public void setPoints(List<LatLng> latLngs) {
        // setPoints refuses a null list; an empty list passes and is still sent.
        mPolyline.setPoints(latLngs);
    }

    public boolean getDynamic() {
        // not applicable
        return false;
    }

    public void setDynamic(boolean dynamic) {
        // not applicable
    }
}
