/*
 * Builds a pan handler that shows the map camera's target coordinates in a text view while the
 * coordinates setting is on. Each onPan call runs on the caller's thread and throttles itself
 * through lastCoordinatesCall. It then makes the view visible and posts the camera read and text
 * update to the UI thread. If the try block throws, the view is hidden again.
 */
package com.velsarel.android.app.gpxviewer.callback;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.wrapper.MapWrapper;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class OnPanListener {

    /**
     * Minimum gap in milliseconds between updates: a call no more than 10 ms after the last
     * accepted one is skipped, because the check uses a strict less-than.
     */
    private final static int COORDINATES_DELAY = 10;

    public abstract void onPan();

    public static OnPanListener create(final Activity activity, final TextView textViewCoordinates, final MapWrapper mapWrapper) {
        return new OnPanListener() {
            private long lastCoordinatesCall = 0;

            @Override
            public void onPan() {
                // The Runnable is built and its run() called directly, so the body executes on the
                // thread that called onPan, not on a new thread.
                new Runnable() {
                    @Override
                    public void run() {
                        // Showing coordinates if they are enabled in settings
                        if (AppSettings.getInstance().mShowCoordinates && lastCoordinatesCall + COORDINATES_DELAY < System.currentTimeMillis()) {
                            // Stamped before any work, so an attempt that later fails still counts
                            // toward the throttle.
                            lastCoordinatesCall = System.currentTimeMillis();

                            try {
                                if (textViewCoordinates.getVisibility() == View.INVISIBLE) {
                                    textViewCoordinates.setVisibility(View.VISIBLE);
                                }

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        CameraPosition cameraPosition = mapWrapper.getCameraPosition();
                                        if (cameraPosition != null) {
                                            LatLng target = cameraPosition.target;

                                            String[] coordinates = Unit.formatCoordinate(activity, target);

                                            // Puts each formatted coordinate part on its own line
                                            // of the label.
                                            String trackString = Unit.coordinatesArrayToString(new ArrayList<>(Arrays.asList(coordinates)), "\n", true, false);

                                            textViewCoordinates.setText(trackString);
                                        }
                                    }
                                });

                            } catch (Exception ex) {
                                if (textViewCoordinates.getVisibility() == View.VISIBLE) {
                                    textViewCoordinates.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    }
                }.run();
            }
        };
    }
}
