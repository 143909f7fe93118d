/*
 * Enumerates the two elevation unit choices, METERS and FEETS, carrying no data.
 */
package com.velsarel.android.app.gpxviewer.enumeration;

public enum ElevationUnits
{
    METERS,
    FEETS
}
