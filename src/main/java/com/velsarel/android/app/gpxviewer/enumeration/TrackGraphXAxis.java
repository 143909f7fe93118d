/*
 * Graph x-axis choices; isTime is true only for DURATION and TIME, false for DISTANCE or null.
 */
package com.velsarel.android.app.gpxviewer.enumeration;

public enum TrackGraphXAxis {
    DISTANCE,
    DURATION,
    TIME;

    public static boolean isTime(TrackGraphXAxis trackGraphXAxis) {
        return trackGraphXAxis == DURATION || trackGraphXAxis == TIME;
    }
}
