/*
 * Four speed unit choices: meters per second, km/h, mph and knots.
 */
package com.velsarel.android.app.gpxviewer.enumeration;

public enum SpeedUnits {
    METERS_PER_SECOND,
    KILOMETERS_PER_HOUR,
    MILES_PER_HOUR,
    KNOTS
}
