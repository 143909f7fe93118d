/*
 * Two constants that name which element of a latitude/longitude pair is meant.
 */
package com.velsarel.android.app.gpxviewer.enumeration;

public enum CoordinateTypeLatLngElements {
    LATITUDE,
    LONGITUDE
}
