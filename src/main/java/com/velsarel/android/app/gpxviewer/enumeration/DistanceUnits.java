/*
 * Distance unit choices: paired metric, imperial and nautical sets, plus single fixed units.
 */
package com.velsarel.android.app.gpxviewer.enumeration;

public enum DistanceUnits {
    METRIC_M_KM,
    IMPERIAL_FT_MI,
    IMPERIAL_YD_MI,
    NAUTICAL_M_NMI,
    METERS,
    KILOMETERS,
    MILES,
    NAUTICAL_MILES,
    FEETS,
    YARDS
}
