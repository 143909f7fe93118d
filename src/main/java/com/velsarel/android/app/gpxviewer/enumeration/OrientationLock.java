/*
 * Screen orientation lock choices: three fixed orientations, or no lock.
 */
package com.velsarel.android.app.gpxviewer.enumeration;

public enum OrientationLock {
    PORTRAIT,
    LANDSCAPE,
    REVERSE_LANDSCAPE,
    NONE
}
