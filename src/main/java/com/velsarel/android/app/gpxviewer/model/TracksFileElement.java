/*
 * An element of a tracks file (a track, route or waypoint) that can be searched by its name and
 * description and read back from the tracks file cache.
 */
package com.velsarel.android.app.gpxviewer.model;

import java.io.DataInputStream;
import java.io.IOException;

public interface TracksFileElement {

    String getName();

    String getDesc();

    void loadFromCache(DataInputStream inputStream, int cacheVersionCode) throws IOException;
}
