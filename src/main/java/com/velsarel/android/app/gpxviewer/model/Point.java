/*
 * Track point holding a latitude/longitude, an elevation and a timestamp; it can be copied and
 * written to or read back from a binary cache stream. The cache format is two doubles, then a
 * boolean flag before each optional field: a float elevation and a long time. saveToCache and
 * loadFromCache must therefore change together.
 */
package com.velsarel.android.app.gpxviewer.model;

import com.google.android.gms.maps.model.LatLng;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Point implements Cloneable {
    public LatLng mLatLng;
    public float mElevation;
    public long mTime;

    public Point() {
        mLatLng = new LatLng(0.0, 0.0);
        mElevation = 0;
        mTime = 0;
    }

    public Point(Point point) {
        this(point.mLatLng, point.mElevation, point.mTime);
    }

    public Point(LatLng latLng, float elevation, long time) {
        mLatLng = latLng;
        mElevation = elevation;
        mTime = time;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        Point point = (Point) super.clone();

        // super.clone copies fields shallowly, so a new LatLng gives the clone its own position
        // object, whereas the copy constructor shares the reference.
        point.mLatLng = new LatLng(mLatLng.latitude, mLatLng.longitude);

        return point;
    }

    /**
     * Zero doubles as "no data": a point at exactly 0 elevation, or at time 0, reports none, and
     * saveToCache writes only the false flag for it.
     */
    public boolean hasElevationData() {
        return mElevation != 0;
    }

    public boolean hasTimeData() {
        return mTime != 0;
    }

    public void loadFromCache(DataInputStream is, int version) throws IOException {
        double latitude = is.readDouble();
        double longitude = is.readDouble();

        mLatLng = new LatLng(latitude, longitude);

        // When a flag is false the field is left as it was, so it is 0 only on a freshly
        // constructed Point.
        if (is.readBoolean()) {
            mElevation = is.readFloat();
        }

        if (is.readBoolean()) {
            mTime = is.readLong();
        }
    }

    public void saveToCache(DataOutputStream os) throws IOException {
        os.writeDouble(mLatLng.latitude);
        os.writeDouble(mLatLng.longitude);

        os.writeBoolean(hasElevationData());
        if (hasElevationData()) {
            os.writeFloat(mElevation);
        }

        os.writeBoolean(hasTimeData());
        if (hasTimeData()) {
            os.writeLong(mTime);
        }
    }
}
