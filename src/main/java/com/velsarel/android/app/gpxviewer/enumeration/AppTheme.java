/*
 * Enumerates two theme choices, APP_BASE and MAIN_ACTIVITY, carrying no data.
 */
package com.velsarel.android.app.gpxviewer.enumeration;

public enum AppTheme
{
    APP_BASE,
    MAIN_ACTIVITY
}
