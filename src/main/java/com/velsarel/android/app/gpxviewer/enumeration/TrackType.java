/*
 * Says whether a loaded path is a recorded track or a route.
 */
package com.velsarel.android.app.gpxviewer.enumeration;

public enum TrackType {
    TRACK,
    ROUTE
}
