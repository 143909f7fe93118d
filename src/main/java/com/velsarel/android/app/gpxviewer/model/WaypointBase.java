/*
 * A waypoint's position, elevation and time (from Point) plus the index of the track it belongs
 * to in its tracks file; -1 means the waypoint belongs to no track.
 */
package com.velsarel.android.app.gpxviewer.model;

import com.google.android.gms.maps.model.LatLng;

public abstract class WaypointBase extends Point implements TracksFileElement {

    private int mTrackIdx = -1;

    public WaypointBase() {
        super();
    }

    public WaypointBase(LatLng latLng, float elevation, long time) {
        super(latLng, elevation, time);
    }

    public int getTrackIdx() {
        return mTrackIdx;
    }

    public void setTrackIdx(int trackIdx) {
        mTrackIdx = trackIdx;
    }
}
