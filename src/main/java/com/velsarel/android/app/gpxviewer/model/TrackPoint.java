/*
 * Extends Point with per-sample sensor values and running totals, and writes them to and reads
 * them back from the track cache in a compact form. saveToCache and loadFromCache must mirror each
 * other field by field after the Point part. The stream carries no field names, so any change in
 * order misaligns every later value.
 */
package com.velsarel.android.app.gpxviewer.model;

import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.preference.Unit;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TrackPoint extends Point {

    public float mSpeed = 0.0f;
    public float mElevationChange = 0.0f;
    public float mSpeedChange = 0.0f;
    public float mCadence = 0.0f;
    public float mHeartRate = 0.0f;
    public float mPower = 0.0f;
    public float mTemperature = 0.0f;

    /**
     * These are running totals from the first point. The distance is in meters, as
     * getConvertedDistanceFromStart shows by passing it to the meters converter.
     */
    public float mDistanceFromStart = 0.0f;
    public float mTimeFromStart = 0.0f;

    public TrackPoint(LatLng position, float elevation, long time, float speed, float elevationChange, float speedChange, float cadence, float heartRate, float power, float temperature, float distanceFromStart, float timeFromStart) {
        super(position, elevation, time);
        mSpeed = speed;
        mElevationChange = elevationChange;
        mSpeedChange = speedChange;
        mCadence = cadence;
        mHeartRate = heartRate;
        mPower = power;
        mTemperature = temperature;

        mDistanceFromStart = distanceFromStart;
        mTimeFromStart = timeFromStart;
    }

    /**
     * Leaves every value at 0.0f, which loadFromCache relies on for fields the cache marks as
     * absent.
     */
    public TrackPoint() {
    }

    /**
     * Passes the stored meters and the caller's argument to
     * Unit.convertMetersToCurrentDistanceUnits and returns its result unchanged.
     */
    public float getConvertedDistanceFromStart(float toDistance) {
        return Unit.convertMetersToCurrentDistanceUnits(mDistanceFromStart, toDistance);
    }

    @Override
    public void saveToCache(DataOutputStream dos) throws IOException {
        super.saveToCache(dos);

        // Each optional value is written as a presence flag, followed by the float only when it is
        // nonzero. A point with only a heart rate of 120 writes seven flag bytes, one 4-byte float
        // and the two trailing floats, 19 bytes in all, instead of 36 for nine plain floats.
        dos.writeBoolean(mSpeed != 0.0);
        if (mSpeed != 0.0) {
            dos.writeFloat(mSpeed);
        }

        dos.writeBoolean(mElevationChange != 0.0);
        if (mElevationChange != 0.0) {
            dos.writeFloat(mElevationChange);
        }

        dos.writeBoolean(mSpeedChange != 0.0);
        if (mSpeedChange != 0.0) {
            dos.writeFloat(mSpeedChange);
        }

        dos.writeBoolean(mCadence != 0.0);
        if (mCadence != 0.0) {
            dos.writeFloat(mCadence);
        }

        dos.writeBoolean(mHeartRate != 0.0);
        if (mHeartRate != 0.0) {
            dos.writeFloat(mHeartRate);
        }

        dos.writeBoolean(mPower != 0.0);
        if (mPower != 0.0) {
            dos.writeFloat(mPower);
        }

        dos.writeBoolean(mTemperature != 0.0);
        if (mTemperature != 0.0) {
            dos.writeFloat(mTemperature);
        }

        // Distance and time are always written and have no flag, because the reader reads them
        // unconditionally.
        dos.writeFloat(mDistanceFromStart);
        dos.writeFloat(mTimeFromStart);
    }

    @Override
    public void loadFromCache(DataInputStream dis, int header) throws IOException {
        super.loadFromCache(dis, header);

        // When a flag is false, nothing is read and the field keeps its current value, which is
        // 0.0f on a freshly constructed point.
        if (dis.readBoolean()) {
            mSpeed = dis.readFloat();
        }

        if (dis.readBoolean()) {
            mElevationChange = dis.readFloat();
        }

        if (dis.readBoolean()) {
            mSpeedChange = dis.readFloat();
        }

        if (dis.readBoolean()) {
            mCadence = dis.readFloat();
        }

        if (dis.readBoolean()) {
            mHeartRate = dis.readFloat();
        }

        if (dis.readBoolean()) {
            mPower = dis.readFloat();
        }

        if (dis.readBoolean()) {
            mTemperature = dis.readFloat();
        }

        mDistanceFromStart = dis.readFloat();
        mTimeFromStart = dis.readFloat();
    }
}
