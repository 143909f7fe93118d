/*
 * The four keys a file browser listing can be sorted by.
 */
package com.velsarel.android.app.gpxviewer.enumeration;

public enum FileBrowserSortType {
    NAME,
    TYPE,
    SIZE,
    MODIFICATION_TIME
}
