/*
 * Event types; LocationAlarmUpdate has no fields, so its type alone signals the event.
 */
package com.velsarel.android.app.gpxviewer.event;

public class GoogleMapWrapperCommandEvent {

    public static class LocationAlarmUpdate {
    }
}
