package com.velsarel.android.app.gpxviewer.enumeration;

public enum CoordinateType {
    /* Latitude and Longitude coordinates */
    LAT_LNG,

    /* Military Grid Reference System */
    MGRS,

    /* Universal Transverse Mercator */
    UTM
}
