/*
 * Which palette of track colors is meant; tracks and routes share the one palette kept in
 * AppSettings.mTrackColors. The ordinal travels in TrackColorsActivity's intent extra.
 */
package com.velsarel.android.app.gpxviewer.enumeration;

public enum TrackColorType
{
    TRACK_ROUTE // Colors of tracks and routes
}
