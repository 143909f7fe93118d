/*
 * Units for precipitation amounts; the ordinal indexes Unit's precipitation unit names and is
 * the value stored in the settings.
 */
package com.velsarel.android.app.gpxviewer.enumeration;

public enum PrecipitationUnits {
    MILLIMETERS,
    INCHES
}
