/*
 * Adapts a Marker to the MarkerWrapper interface by calling the Marker's own methods.
 * The anchor is cached here because it is never read
 * back from the marker, and sprites have no counterpart.
 */
package com.velsarel.android.app.gpxviewer.wrapper;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * A thin wrapper around a marker implementation that simplifies cross-API
 * development.
 */
public class GoogleMarkerWrapper extends MarkerWrapper {
    /**
     * Every method dereferences this marker, so it must be non-null before any
     * call.
     */
    private Marker mMarker;
    /**
     * Cached anchor that getAnchorU and getAnchorV return instead of querying the marker. It holds
     * 0.5 and 1.0 until setAnchor runs, and these defaults are never sent to the marker on their
     * own.
     */
    private float mAnchorU = 0.5f;
    private float mAnchorV = 1.0f;

    /**
     * Routes the option anchor through setAnchor so the cache and the marker get the same pair.
     * For example, options giving 0.5 and 0.5 set both fields to 0.5 and send both floats in one
     * call.
     */
    public GoogleMarkerWrapper(Marker marker, MarkerOptionsWrapper markerOptions) {
        mMarker = marker;
        this.setAnchor(markerOptions.getAnchorU(), markerOptions.getAnchorV());
    }

    /**
     * Leaves the cached anchor at its defaults and sends nothing to the marker.
     */
    public GoogleMarkerWrapper(Marker marker) {
        mMarker = marker;
    }

    public Marker getMarker() {
        return mMarker;
    }

    @Override
    public float getAlpha() {
        return mMarker.getAlpha();
    }

    @Override
    public float getAnchorU() {
        return mAnchorU;
    }

    @Override
    public float getAnchorV() {
        return mAnchorV;
    }

    @Override
    public boolean getFlat() {
        return mMarker.isFlat();
    }

    @Override
    public boolean getInfoWindowShown() {
        return mMarker.isInfoWindowShown();
    }

    @Override
    public LatLng getPosition() {
        return mMarker.getPosition();
    }

    @Override
    public float getRotation() {
        return mMarker.getRotation();
    }

    @Override
    public String getSnippet() {
        return mMarker.getSnippet();
    }

    @Override
    public String getSprite() {
        // Sprite name and size are fixed constants here and never reflect the marker.
        return "";
    }

    @Override
    public int getSpriteHeight() {
        return 0;
    }

    @Override
    public int getSpriteWidth() {
        return 0;
    }

    @Override
    public String getTitle() {
        return mMarker.getTitle();
    }

    @Override
    public boolean getVisibility() {
        return mMarker.isVisible();
    }

    @Override
    public float getZIndex() {
        return mMarker.getZIndex();
    }

    @Override
    public void hideInfoWindow() {
        mMarker.hideInfoWindow();
    }

    @Override
    public void setAlpha(float alpha) {
        mMarker.setAlpha(alpha);
    }

    @Override
    public void setAnchor(float anchorU, float anchorV) {
        // The cache is updated before the marker. If the call then fails, getAnchorU and
        // getAnchorV already report the new values.
        mAnchorU = anchorU;
        mAnchorV = anchorV;
        mMarker.setAnchor(anchorU, anchorV);
    }

    @Override
    public void setFlat(boolean isFlat) {
        mMarker.setFlat(isFlat);
    }

    @Override
    public void setIcon(Bitmap icon) {
        // A null bitmap is ignored and the current icon stays.
        if (icon != null) {
            try {
                Marker marker = mMarker;
                // The bitmap becomes a BitmapDescriptor that is handed to the marker.
                BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(icon);
                marker.setIcon(descriptor);
            } catch (Exception e) {
                // failures while setting the icon are ignored
            }
        }
    }

    @Override
    public void setPosition(LatLng position) {
        // A null position is refused by Marker.setPosition with an IllegalArgumentException.
        mMarker.setPosition(position);
    }

    @Override
    public void setRotation(float rotation) {
        mMarker.setRotation(rotation);
    }

    @Override
    public void setSnippet(String snippet) {
        mMarker.setSnippet(snippet);
    }

    @Override
    public void setSprite(String sprite, int cacheKey, int lightKey) {
        // not implemented
    }

    @Override
    public void setTitle(String title) {
        mMarker.setTitle(title);
    }

    @Override
    public void setVisibility(boolean visible) {
        mMarker.setVisible(visible);
    }

    @Override
    public void setZIndex(float zIndex) {
        mMarker.setZIndex(zIndex);
    }

    @Override
    public void showInfoWindow() {
        // Goes through the Marker's own method.
        mMarker.showInfoWindow();
    }
}
