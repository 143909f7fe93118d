/*
 * Builds a zoom handler that keeps an on-screen scale bar and the tracks' direction markers in
 * step with the map. Each onScale call runs on the caller's thread and does two separately
 * throttled jobs. First it measures the map distance across the screen width, picks a round
 * length, and sizes the bar image and label on the UI thread. Then it checks whether direction
 * markers should show at this zoom, and asks all track files to update only when that answer
 * changes. Fields of the anonymous instance carry the timestamps and the last visibility between
 * calls.
 */
package com.velsarel.android.app.gpxviewer.callback;

import android.app.Activity;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.enumeration.DistanceUnits;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.wrapper.MapWrapper;

public abstract class OnScaleListener {

    /**
     * Scale bar updates are skipped unless more than 10 ms have passed since the last accepted
     * one.
     */
    private final static int SCALE_BAR_DELAY = 10;
    /**
     * Marker visibility is rechecked at most about every 200 ms, since the check walks every
     * track.
     */
    private final static int DIRECTION_MARKERS_DELAY = 200;

    public abstract void onScale();

    public static OnScaleListener create(final Activity activity, final TextView textViewScaleBar, final ImageView imageViewScaleBar, final MapWrapper mapWrapper) {
        return new OnScaleListener() {
            private long lastScaleBarCall = 0;
            private long lastDirectionMarkersCall = 0;
            // Starts at -1 so the first check never matches 0 or 1 and always triggers an update.
            private int lastDirectionMarkersVisibility = -1;

            @Override
            public void onScale() {
                new Runnable() {
                    @Override
                    public void run() {
                        if (mapWrapper == null) {
                            return;
                        }

                        // Showing scale if it is enabled in settings
                        if (AppState.getInstance().mSettingsActivity.mCanShowScaleBar && AppSettings.getInstance().mShowScaleBar && lastScaleBarCall + SCALE_BAR_DELAY < System.currentTimeMillis()) {
                            lastScaleBarCall = System.currentTimeMillis();

                            DisplayMetrics displayMetrics = Util.getDisplayMetrics(activity);
                            int displayMetricsWidth = displayMetrics.widthPixels;
                            int displayMetricsHeight = displayMetrics.heightPixels;

                            try {

                                if (textViewScaleBar.getVisibility() == View.INVISIBLE) {
                                    textViewScaleBar.setVisibility(View.VISIBLE);
                                }

                                if (imageViewScaleBar.getVisibility() == View.INVISIBLE) {
                                    imageViewScaleBar.setVisibility(View.VISIBLE);
                                }

                                // Two points at the left and right screen edges, at mid-height, so
                                // mapDistance spans the full screen width and is passed on as
                                // meters.
                                LatLng ll1 = mapWrapper.fromScreenLocation(new Point(0, displayMetricsHeight / 2));
                                LatLng ll2 = mapWrapper.fromScreenLocation(new Point(displayMetricsWidth, displayMetricsHeight / 2));

                                float mapDistance = Util.distance(ll1, ll2);

                                float w = Util.pxToDp(displayMetrics, displayMetricsWidth);

                                // Map distance per dp in the current units. Example: 8.2 km across
                                // 410 dp gives 0.02 km per dp.
                                float distPerDp = Unit.convertMetersToCurrentDistanceUnits(mapDistance) / w;

                                // Distance shown by a 100 dp bar: 0.02 × 100 = 2 in the example.
                                float units = distPerDp * 100f;

                                units = Util.getFlatNumber(units);

                                // Bar length in dp that matches the rounded units. If units stays
                                // 2, the bar is 2 / 0.02 = 100 dp; if it becomes 1, the bar is 50
                                // dp.
                                float width = 1 / distPerDp * units;

                                // dpToPx takes an int, so the dp width is truncated before
                                // conversion.
                                width = Util.dpToPx(Util.getDisplayMetrics(activity), (int) width);

                                String unitsShort = Unit.getInstance().getCurrentDistanceUnitsShort(mapDistance);

                                // A bar shorter than one whole unit would read as 0 once truncated
                                // below. So the metric and nautical settings fall back to meters,
                                // yards-and-miles falls back to yards, and the feet-based settings
                                // fall back to feet. Other unit settings keep the original values.
                                if (units < 1) {
                                    if (AppSettings.getInstance().mDistanceUnits == DistanceUnits.KILOMETERS ||
                                            AppSettings.getInstance().mDistanceUnits == DistanceUnits.NAUTICAL_MILES ||
                                            AppSettings.getInstance().mDistanceUnits == DistanceUnits.METRIC_M_KM ||
                                            AppSettings.getInstance().mDistanceUnits == DistanceUnits.NAUTICAL_M_NMI) {
                                        // w is reused as meters per dp. Example: 120 m over 400 dp
                                        // gives 0.3 m/dp, so units = 30 m and the width is 30 /
                                        // 0.3 = 100 dp before rounding.
                                        w = mapDistance / w;

                                        units = w * 100f;

                                        units = Util.getFlatNumber(units);

                                        width = 1 / w * units;

                                        width = Util.dpToPx(Util.getDisplayMetrics(activity), (int) width);

                                        unitsShort = Unit.getInstance().mDistanceUnitsShort[DistanceUnits.METERS.ordinal()];
                                    } else if (AppSettings.getInstance().mDistanceUnits == DistanceUnits.IMPERIAL_YD_MI) {
                                        w = Unit.metersToYards(mapDistance) / w;

                                        units = w * 100f;

                                        units = Util.getFlatNumber(units);

                                        width = 1 / w * units;

                                        width = Util.dpToPx(Util.getDisplayMetrics(activity), (int) width);

                                        unitsShort = Unit.getInstance().mDistanceUnitsShort[DistanceUnits.YARDS.ordinal()];
                                    } else if (AppSettings.getInstance().mDistanceUnits == DistanceUnits.MILES ||
                                            AppSettings.getInstance().mDistanceUnits == DistanceUnits.IMPERIAL_FT_MI) {
                                        w = Unit.metersToFeets(mapDistance) / w;

                                        units = w * 100f;

                                        units = Util.getFlatNumber(units);

                                        width = 1 / w * units;

                                        width = Util.dpToPx(Util.getDisplayMetrics(activity), (int) width);

                                        unitsShort = Unit.getInstance().mDistanceUnitsShort[DistanceUnits.FEETS.ordinal()];
                                    }
                                }

                                // Final copies let the UI-thread Runnable capture the computed
                                // values.
                                final float fUnits = units;
                                final String fUnitsShort = unitsShort;
                                final float fWidth = width;

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Only the whole part of units is shown.
                                        String text = String.valueOf((int) fUnits) + " " + fUnitsShort;
                                        textViewScaleBar.setText(text);

                                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageViewScaleBar.getLayoutParams();

                                        layoutParams.width = (int) fWidth;

                                        imageViewScaleBar.setLayoutParams(layoutParams);
                                    }
                                });
                            } catch (Exception ex) {
                                // On any failure in the measurement or setup, both scale views are
                                // hidden. The timestamp is already set, so the next attempt still
                                // waits for the throttle.
                                if (textViewScaleBar.getVisibility() == View.VISIBLE) {
                                    textViewScaleBar.setVisibility(View.INVISIBLE);
                                }

                                if (imageViewScaleBar.getVisibility() == View.VISIBLE) {
                                    imageViewScaleBar.setVisibility(View.INVISIBLE);
                                }
                            }
                        }

                        // Showing direction markers if it is enabled in settings
                        if (AppSettings.getInstance().mShowDirectionMarkers && lastDirectionMarkersCall + DIRECTION_MARKERS_DELAY < System.currentTimeMillis()) {
                            lastDirectionMarkersCall = System.currentTimeMillis();

                            boolean directionMarkersVisible = Track.getDirectionMarkersZoomVisibility(mapWrapper);

                            int directionMarkersVisibilityTemp = directionMarkersVisible ? 1 : 0;

                            // Tracks are updated only when visibility flips between hidden and
                            // shown, not on every zoom step.
                            if (lastDirectionMarkersVisibility != directionMarkersVisibilityTemp) {
                                lastDirectionMarkersVisibility = directionMarkersVisibilityTemp;

                                AppState.getInstance().getAllTracksFiles().updateDirectionMarkersZoomVisibility(mapWrapper);
                            }
                        }
                    }
                }.run();
            }
        };
    }
}
