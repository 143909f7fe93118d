/*
 * Three modes for the track line gradient: fixed, custom fixed, dynamic.
 */
package com.velsarel.android.app.gpxviewer.enumeration;

public enum TrackLineDataGradientMode {
    FIXED,
    CUSTOM_FIXED,
    DYNAMIC
}
