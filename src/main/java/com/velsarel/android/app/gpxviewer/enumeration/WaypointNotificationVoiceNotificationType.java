/*
 * Whether a waypoint voice notice speaks its name or description, or nothing.
 */
package com.velsarel.android.app.gpxviewer.enumeration;

public enum WaypointNotificationVoiceNotificationType {
    NAME_OR_DESC,
    NONE
}
