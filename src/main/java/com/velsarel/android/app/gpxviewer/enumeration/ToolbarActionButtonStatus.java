/*
 * Three states of a toolbar action: available, unavailable, or enabled.
 */
package com.velsarel.android.app.gpxviewer.enumeration;

public enum ToolbarActionButtonStatus {
    ACTION_AVAILABLE,
    ACTION_UNAVAILABLE,
    ACTION_ENABLED
}
