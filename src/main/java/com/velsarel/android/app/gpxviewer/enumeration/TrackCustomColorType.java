/*
 * Enumerates where a track's custom color comes from, or marks none.
 */
package com.velsarel.android.app.gpxviewer.enumeration;

public enum TrackCustomColorType
{
    FILE, // Selected from file
    CUSTOM, // Selected by user
    NONE // Doesn't have custom color
}
