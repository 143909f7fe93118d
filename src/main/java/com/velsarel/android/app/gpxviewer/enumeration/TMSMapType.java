/*
 * Three map tile styles to pick from: normal, terrain and satellite.
 */
package com.velsarel.android.app.gpxviewer.enumeration;

public enum TMSMapType {
    NORMAL,
    TERRAIN,
    SATELLITE
}
