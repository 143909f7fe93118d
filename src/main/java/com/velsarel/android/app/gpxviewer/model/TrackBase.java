/*
 * Supplies default behaviour for track elements of a TracksFile: no super color, a -1 color and
 * no-op cache save and load, all of which subclasses may override.
 */
package com.velsarel.android.app.gpxviewer.model;

import com.velsarel.android.app.gpxviewer.preference.AppSettings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class TrackBase implements TracksFileElement {

    public boolean shouldUseSuperColor(TracksFile parentFile) {
        return false;
    }

    public boolean shouldJoinSegments(TracksFile parentFile) {
        // Segments are joined only when a parent file is given and the global mTrackJoinSegments
        // setting is on.
        return (parentFile != null && AppSettings.getInstance().mTrackJoinSegments);
    }

    public int getColor(GlobalTracksFilesIndex index) {
        return -1;
    }

    public void saveToCache(DataOutputStream dos) throws IOException { }

    public void loadFromCache(DataInputStream dis) { }
}
