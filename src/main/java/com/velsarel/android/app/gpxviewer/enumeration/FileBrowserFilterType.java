/*
 * What a file browser lists and lets the user pick. The FILE kinds pick files of one kind (their
 * extensions are in util.FileBrowserFilterTypeFilesBase); the DIRECTORY kinds pick a directory and
 * show the files that usually live there, or none. The ordinal travels in the ARG_FILTER_TYPE
 * bundle argument and keys the browser state kept in AppState.
 */
package com.velsarel.android.app.gpxviewer.enumeration;

public enum FileBrowserFilterType {
    TRACKS, // Track files to open
    MARKER_IMAGES, // Images to use as track or waypoint icons
    CONFIGURATIONS, // Exported settings files
    DIRECTORY_TRACKS, // Directory for tracks; shows track files
    DIRECTORY_SCREENSHOTS, // Directory for screenshots; shows images
    DIRECTORY_EMPTY // Any directory; shows no files
}
