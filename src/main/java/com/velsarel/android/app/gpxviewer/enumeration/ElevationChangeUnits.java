package com.velsarel.android.app.gpxviewer.enumeration;

public enum ElevationChangeUnits {
    /* Angle of incline (in degrees) */
    ANGLE_OF_INCLINE,

    /* Slope, basically (h2 - h1) / l * 100 (in %) */
    PERCENT_OF_SLOPE
}
