/*
 * Supplies empty default handlers for marker clicks, camera moves and map clearing on top of
 * MapWrapper. A Google-map subclass then overrides only the callbacks it needs, and the
 * constructor just passes the activity up.
 */
package com.velsarel.android.app.gpxviewer.wrapper;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

/**
 * A thin wrapper around a map implementation that simplifies cross-API
 * development.
 */
public abstract class GoogleMapBaseWrapper extends MapWrapper {
    public GoogleMapBaseWrapper(AppCompatActivity activity) {
        super(activity);
    }

    public void onMarkerClick(Marker marker) {
        // base implementation does nothing
    }

    public void onCameraMove(CameraPosition cameraPosition) {
        // base implementation does nothing
    }

    public void clearMap(boolean addTrackPoints) {
        // base implementation does nothing
    }
}
