/*
 * Whether the off-track voice warning speaks the distance or stays silent.
 */
package com.velsarel.android.app.gpxviewer.enumeration;

public enum OffTrackWarningVoiceNotificationType {
    DISTANCE,
    NONE
}
