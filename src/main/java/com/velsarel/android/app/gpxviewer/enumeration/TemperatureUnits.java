/*
 * The two temperature unit choices offered: Celsius and Fahrenheit degrees.
 */
package com.velsarel.android.app.gpxviewer.enumeration;

public enum TemperatureUnits {
    CELSIUS,
    FAHRENHEIT
}
