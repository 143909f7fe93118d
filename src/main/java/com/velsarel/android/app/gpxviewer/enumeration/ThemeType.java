/*
 * The two visual theme choices the app can use: dark, light.
 */
package com.velsarel.android.app.gpxviewer.enumeration;

public enum ThemeType {
    DARK,
    LIGHT
}
