/*
 * Four layout choices for latitude/longitude text: degrees, minutes, seconds, lettered seconds.
 */
package com.velsarel.android.app.gpxviewer.enumeration;

public enum CoordinateTypeLatLngFormat {
    DEG,
    DEG_MIN,
    DEG_MIN_SEC,
    LETTERS_DEG_MIN_SEC
}
