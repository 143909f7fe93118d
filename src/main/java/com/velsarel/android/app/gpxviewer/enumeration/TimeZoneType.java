/*
 * Three time zone choices for shown times: UTC, system and local.
 */
package com.velsarel.android.app.gpxviewer.enumeration;

public enum TimeZoneType {
    UTC,
    SYSTEM,
    LOCAL
}
