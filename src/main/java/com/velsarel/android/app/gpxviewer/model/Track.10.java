/*
 * Models one track as track points plus segment start indices, with metadata, per-data-type
 * min/max ranges and the ids of the polylines and markers drawn for it on the map. Map objects are
 * held only as integer ids and looked up through MapWrapper each time, and ids that resolve to
 * null are skipped. showTrack toggles every drawn object, creating direction and distance markers
 * the first time they are shown. smoothData runs a centered moving average over each data type
 * whose bit is set in the settings mask and records the mask it applied. splitTrackIntoTwo cuts
 * the points and segment starts at one index and returns the second half as a new track.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.enumeration.TrackGraphXAxis;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.wrapper.MapWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.MarkerWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.PolylineWrapper;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Track extends TrackBase implements TracksFileElement {

    public String mName = "";
    public String mDesc = "";
    public String mCmt = "";
    public String mSrc = "";
    public ArrayList<String> mLinks = null;
    public String mNumber = "";
    public String mType = "";
    public float mLength = 0;

    public float mElevationMin = Float.MAX_VALUE, mElevationMax = -Float.MAX_VALUE, mSpeedMin = Float.MAX_VALUE, mSpeedMax = 0;
    public float mElevationChangeMin = Float.MAX_VALUE, mElevationChangeMax = -Float.MAX_VALUE, mSpeedChangeMin = Float.MAX_VALUE, mSpeedChangeMax = -Float.MAX_VALUE;
    public float mCadenceMin = Float.MAX_VALUE, mCadenceMax = 0;
    public float mHeartRateMin = Float.MAX_VALUE, mHeartRateMax = 0;
    public float mPowerMin = Float.MAX_VALUE, mPowerMax = 0;
    public float mTemperatureMin = Float.MAX_VALUE, mTemperatureMax = -Float.MAX_VALUE;

    /**
     * Points in track order; every index in mSegments and every split index refers into this list.
     */
    public ArrayList<TrackPoint> mTrackPoints = null;
    /**
     * Index of the first point of each segment; splitTrackIntoTwo shifts these by the split index,
     * so they must be point indices in ascending order.
     */
    public ArrayList<Integer> mSegments = null;

    /**
     * Polyline ids resolved with mapWrapper.getPolyline; null means nothing has been drawn yet,
     * and showTrack then skips the list.
     */
    public ArrayList<Integer> mPolylines = null;
    public ArrayList<Integer> mPolylinesOutlines = null;
    public ArrayList<Integer> mDataPolylines = null;

    public List<Integer> mDirectionMarkers = null;
    public List<Integer> mDistanceMarkers = null;
    /**
     * -1 until a marker is created; any id for which getMarker returns null is skipped by
     * showTrack.
     */
    public int mStartMarker = -1,
            mStartBaseMarker = -1,
            mEndMarker = -1,
            mEndBaseMarker = -1;

    /**
     * Color in force when the direction markers were last generated; showDirectionMarkers
     * regenerates them from distance 0 when computeDirectionMarkersColor returns a different
     * value.
     */
    public int mDirectionMarkersColor = 0;
    /**
     * Passed to the generate call by the update methods, where the show methods pass 0.
     */
    public float mLastDirectionMarkerDistance = 0;
    public float mLastDistanceMarkerDistance = 0;

    /**
     * Bit mask of the data types already smoothed: bits 1, 2, 4, 8, 0x10, 0x20, 0x40 and 0x80 pair
     * with hasData(0) to hasData(7), which are elevation, speed, elevation change, speed change,
     * cadence, heart rate, power and temperature.
     */
    public int mDataSmoothed = 0;

    // Graphs
    // ------
    private TrackGraphXAxis mGraphElevationSpeedXAxis = TrackGraphXAxis.DISTANCE;
    private TrackGraphXAxis mGraphElevationChangeSpeedChangeXAxis = TrackGraphXAxis.DISTANCE;
    private TrackGraphXAxis mGraphCadenceHeartrateXAxis = TrackGraphXAxis.DISTANCE;
    private TrackGraphXAxis mGraphPowerTemperatureXAxis = TrackGraphXAxis.DISTANCE;

    // Preview Graph
    // -------------
    private int mPreviewColor = Color.WHITE;

    public Track(String name) {
        mName = name;
        mLinks = new ArrayList<>();
        mTrackPoints = new ArrayList<>();
        mSegments = new ArrayList<>();
    }

    public Track(String name, String desc) {
        mName = name;
        mDesc = desc;
        mLinks = new ArrayList<>();
        mTrackPoints = new ArrayList<>();
        mSegments = new ArrayList<>();
    }

    public Track() {
        mLinks = new ArrayList<>();
        mTrackPoints = new ArrayList<>();
        mSegments = new ArrayList<>();
    }

    public Track(String name, String cmt, String desc, String src, ArrayList<String> links, String number, String type, float length, ArrayList<TrackPoint> trackPoints, ArrayList<Integer> segments) {
        mName = name;
        mCmt = cmt;
        mDesc = desc;
        mSrc = src;
        mLinks = links;
        mNumber = number;
        mType = type;
        mLength = length;
        mTrackPoints = trackPoints;
        mSegments = segments;
    }

    /**
     * Markers are generated only when showing and they are missing or their color is out of date;
     * after being made visible they go through the zoom rule, which may hide them again.
     */
    public void showDirectionMarkers(MapWrapper mapWrapper, GlobalTracksFilesIndex index, boolean show) {
        if (show && (mDirectionMarkers == null || mDirectionMarkersColor != computeDirectionMarkersColor(index))) {
            generateDirectionMarkers(mapWrapper, index, 0);
        }

        if (mDirectionMarkers != null) {
            for (int i = 0; i < mDirectionMarkers.size(); i++) {
                MarkerWrapper marker = mapWrapper.getMarker(mDirectionMarkers.get(i));
                if (marker != null) {
                    marker.setVisibility(show);
                }
            }

            if (show) {
                updateDirectionMarkersZoomVisibility(mapWrapper);
            }
        }
    }

    public void showDistanceMarkers(ContextThemeWrapper context, MapWrapper mapWrapper, boolean show) {
        if (show && mDistanceMarkers == null) {
            generateDistanceMarkers(context, mapWrapper, 0);
        }

        if (mDistanceMarkers != null) {
            for (int i = 0; i < mDistanceMarkers.size(); i++) {
                MarkerWrapper marker = mapWrapper.getMarker(mDistanceMarkers.get(i));
                if (marker != null) {
                    marker.setVisibility(show);
                }
            }
        }
    }

    /**
     * Settings are ANDed with show, so hiding always hides both marker kinds, while showing draws
     * them only when the matching setting is on.
     */
    public void showTrack(ContextThemeWrapper context, MapWrapper mapWrapper, boolean show) {
        if (mPolylines != null) {
            for (int i : mPolylines) {
                PolylineWrapper polyline = mapWrapper.getPolyline(i);
                if (polyline != null) {
                    polyline.setVisibility(show);
                }
            }
        }

        if (mPolylinesOutlines != null) {
            for (int i : mPolylinesOutlines) {
                PolylineWrapper polyline = mapWrapper.getPolyline(i);
                if (polyline != null) {
                    polyline.setVisibility(show);
                }
            }
        }

        if (mDataPolylines != null) {
            for (int i : mDataPolylines) {
                PolylineWrapper polyline = mapWrapper.getPolyline(i);
                if (polyline != null) {
                    polyline.setVisibility(show);
                }
            }
        }

        // A track not found in the global index keeps its direction markers as they are, because
        // the color lookup needs that index.
        GlobalTracksFilesIndex index = AppState.getInstance().getAllTracksFiles().getTrackIndex(this);
        if (index != null) {
            showDirectionMarkers(mapWrapper, index, AppSettings.getInstance().mShowDirectionMarkers && show);
        }

        showDistanceMarkers(context, mapWrapper, AppSettings.getInstance().mShowDistanceMarkers && show);

        MarkerWrapper startMarker = mapWrapper.getMarker(mStartMarker);
        MarkerWrapper startBaseMarker = mapWrapper.getMarker(mStartBaseMarker);
        MarkerWrapper endMarker = mapWrapper.getMarker(mEndMarker);
        MarkerWrapper endBaseMarker = mapWrapper.getMarker(mEndBaseMarker);

        if (startMarker != null) {
            startMarker.setVisibility(show);
        }
        if (startBaseMarker != null) {
            startBaseMarker.setVisibility(show);
        }
        if (endMarker != null) {
            endMarker.setVisibility(show);
        }
        if (endBaseMarker != null) {
            endBaseMarker.setVisibility(show);
        }
    }

    public interface LoadGraphDataCallback<T> {
        boolean call(T data);
    }

    public interface SaveGraphDataCallback<T> {
        void call(T data) throws IOException;
    }

    /**
     * Half-width grows with point density per kilometre: 2000 points over 10000 m gives 2000 / 10
     * / 40 = 5, plus 3, so 8, which is a 17-point window.
     */
    public void smoothData() {
        int windowSize = (int)(mTrackPoints.size() / (mLength / 1000) / 40) + 3;

        // A type is smoothed only when its bit is clear in mDataSmoothed, set in the settings, the
        // data exists and the range is not flat; a flat range would not change under averaging.
        if ((mDataSmoothed & 1) == 0 && (AppSettings.getInstance().mSmoothTrackData & 1) > 0) {
            if (hasData(0) && (mElevationMin != mElevationMax)) {
                smoothElevation(windowSize);
            }
        }
        if ((mDataSmoothed & 2) == 0 && (AppSettings.getInstance().mSmoothTrackData & 2) > 0) {
            if (hasData(1) && (mSpeedMin != mSpeedMax)) {
                smoothSpeed(windowSize);
            }
        }
        if ((mDataSmoothed & 4) == 0 && (AppSettings.getInstance().mSmoothTrackData & 4) > 0) {
            if (hasData(2) && (mElevationChangeMin != mElevationChangeMax)) {
                smoothElevationChange(windowSize);
            }
        }
        if ((mDataSmoothed & 8) == 0 && (AppSettings.getInstance().mSmoothTrackData & 8) > 0) {
            if (hasData(3) && (mSpeedChangeMin != mSpeedChangeMax)) {
                smoothSpeedChange(windowSize);
            }
        }
        if ((mDataSmoothed & 0x10) == 0 && (AppSettings.getInstance().mSmoothTrackData & 0x10) > 0) {
            if (hasData(4) && (mCadenceMin != mCadenceMax)) {
                smoothCadence(windowSize);
            }
        }
        if ((mDataSmoothed & 0x20) == 0 && (AppSettings.getInstance().mSmoothTrackData & 0x20) > 0) {
            if (hasData(5) && (mHeartRateMin != mHeartRateMax)) {
                smoothHeartRate(windowSize);
            }
        }
        if ((mDataSmoothed & 0x40) == 0 && (AppSettings.getInstance().mSmoothTrackData & 0x40) > 0) {
            if (hasData(6) && (mPowerMin != mPowerMax)) {
                smoothPower(windowSize);
            }
        }
        if ((mDataSmoothed & 0x80) == 0 && (AppSettings.getInstance().mSmoothTrackData & 0x80) > 0) {
            if (hasData(7) && (mTemperatureMin != mTemperatureMax)) {
                smoothTemperature(windowSize);
            }
        }

        // Storing the settings mask makes the next call skip every type whose bit is still set, so
        // data already averaged is not averaged again.
        mDataSmoothed = AppSettings.getInstance().mSmoothTrackData;
    }

    /**
     * Reads and writes one value per track point; the smoothing overwrites the values in place.
     */
    private interface AccessDataCallbacks {
        int getDataSize();
        float getData(int idx);
        void setData(int idx, float data);
    }

    /**
     * init runs once before any value is written; recalculateDataMinMax gets each new value with
     * the one written just before it, or NaN at the start of each pass.
     */
    private interface DataCallbacks extends AccessDataCallbacks {
        void init();
        void recalculateDataMinMax(float data, float lastData);
    }

    private interface DataGenerateGraphCallbacks {
        void clearGraph();
        Bitmap createBitmap(android.graphics.Point size);
        String formatFirstData(float data, boolean withUnits, String separator);
        String formatSecondData(float data, boolean withUnits, String separator);
        float getFirstData(int idx);
        int getFirstDataColorGain();
        int getFirstDataColorLoss();
        float getFirstDataDifference(boolean smoothed);
        String getFirstDataLabel(ContextThemeWrapper context);
        float getFirstDataMax(boolean smoothed);
        float getFirstDataMin(boolean smoothed);
        ByteArrayOutputStream getGraph();
        float getSecondData(int idx);
        int getSecondDataColorGain();
        int getSecondDataColorLoss();
        float getSecondDataDifference(boolean smoothed);
        String getSecondDataLabel(ContextThemeWrapper context);
        float getSecondDataMax(boolean smoothed);
        float getSecondDataMin(boolean smoothed);
        boolean hasFirstData();
        boolean hasSecondData();
        void saveBitmap(Bitmap bitmap);
    }

    // Centered moving average; the beginning and the end of the track are averaged over a shrinking window.
    private void smoothData(int windowSize, DataCallbacks callbacks) {
        // windowSize is the half-width; the full window is twice that plus the centre point.
        if (windowSize < 1) {
            return;
        }

        // Half-width 8 gives a 17-point window.
        int window = (windowSize * 2) + 1;
        // Shorter tracks shrink the window to the largest odd count that fits, e.g. 10 points
        // gives window 9 and half-width 4; two or fewer points are left unchanged, and init is
        // never called.
        if (mTrackPoints.size() > 2 && mTrackPoints.size() < window) {
            if ((mTrackPoints.size() % 2) == 0) {
                window = mTrackPoints.size() - 1;
            } else {
                window = mTrackPoints.size();
            }
            windowSize = window / 2;
        } else if (mTrackPoints.size() <= 2) {
            return;
        }

        callbacks.init();

        float sum = 0.0f;
        int sumN = 0;

        float lastData = Float.NaN;

        // Preloads window - 1 values so that the first step of the next loop, which adds index i +
        // windowSize, completes a full window.
        for (int i = 0; i < window - 1; i++) {
            if (i < mTrackPoints.size()) {
                sum += callbacks.getData(i);
            }
        }
        float fraction = 1.0f / window;
        // Middle pass: add the value entering on the right, write the mean at the centre, then
        // remove the value leaving on the left, keeping the running sum at one full window.
        for (int i = windowSize; i < mTrackPoints.size() - windowSize; i++) {
            sum += callbacks.getData(i + windowSize);

            float data = sum * fraction;
            callbacks.setData(i, data);

            sum -= callbacks.getData(i - windowSize);

            callbacks.recalculateDataMinMax(data, lastData);

            lastData = data;
        }

        // Head pass: the first windowSize points have no full left half, so each one gets the mean
        // of a window that grows by one value per step, divided by the count summed so far.
        sum = 0.0f;
        sumN = 0;
        lastData = Float.NaN;
        for (int i = 0; i < windowSize - 1; i++) {
            if (i < mTrackPoints.size()) {
                sum += callbacks.getData(i);
                sumN++;
            }
        }
        for (int i = 0; i < windowSize; i++) {
            if (i + windowSize < mTrackPoints.size()) {
                sum += callbacks.getData(i + windowSize);
                sumN++;
            }

            float data = sum / sumN;
            callbacks.setData(i, data);

            callbacks.recalculateDataMinMax(data, lastData);

            lastData = data;
        }

        // Tail pass mirrors the head, using a window that loses one value per step toward the last
        // point.
        if (mTrackPoints.size() - windowSize > windowSize) {
            sum = 0.0f;
            sumN = 0;
            lastData = Float.NaN;
            // Preloads the values ending one before the last point; negative indices are skipped
            // for short tracks.
            for (int i = mTrackPoints.size() - window; i < mTrackPoints.size() - 1; i++) {
                if (i >= 0) {
                    sum += callbacks.getData(i);
                    sumN++;
                }
            }
            for (int i = mTrackPoints.size() - windowSize; i < mTrackPoints.size(); i++) {
                float data = sum / sumN;
                callbacks.setData(i, data);

                if (i - windowSize >= 0) {
                    sum -= callbacks.getData(i - windowSize);
                    sumN--;
                }

                callbacks.recalculateDataMinMax(data, lastData);

                lastData = data;
            }
        }
    }

    /**
     * Points before splitPointIdx stay in this track and the rest move to the returned track; both
     * tracks are rebuilt from new lists.
     */
    public Track splitTrackIntoTwo(int splitPointIdx) {
        // mSegments
        ArrayList<Integer> newSegments1 = new ArrayList<>();
        ArrayList<Integer> newSegments2 = new ArrayList<>();

        int i;
        // Keeps starts below splitPointIdx - 1, so a start on the last kept point is dropped
        // instead of forming a one-point segment; the scan stops at the first start at or past the
        // split.
        for (i = 0; i < mSegments.size(); i++) {
            if (mSegments.get(i) < splitPointIdx) {
                if (mSegments.get(i) < splitPointIdx - 1) {
                    newSegments1.add(mSegments.get(i));
                }
            } else {
                break;
            }
        }

        // The second track always begins a segment at its first point. Starts after the split are
        // shifted, e.g. starts [0, 5, 12] split at 8 give [0, 5] and [0, 4].
        newSegments2.add(0);
        for (i = 0; i < mSegments.size(); i++) {
            if (mSegments.get(i) > splitPointIdx) {
                newSegments2.add(mSegments.get(i) - splitPointIdx);
            }
        }

        // mTrackPoints
        ArrayList<TrackPoint> newTrackPoints1 = new ArrayList<>();
        ArrayList<TrackPoint> newTrackPoints2 = new ArrayList<>();

        for (i = 0; i < splitPointIdx; i++) {
            newTrackPoints1.add(mTrackPoints.get(i));
        }
        for (i = splitPointIdx; i < mTrackPoints.size(); i++) {
            newTrackPoints2.add(mTrackPoints.get(i));
        }

        // New Tracks
        Track newTrack = new Track();

        // The data and metadata are copied before the new points are set, so the returned track
        // takes its points and segments from the second half.
        copyData(newTrack);
        copyMetadata(newTrack);

        newTrack.setTrackPoints(newTrackPoints2, newSegments2);
        // This track is changed in place to hold the first half.
        setTrackPoints(newTrackPoints1, newSegments1);

        return newTrack;
    }

    /**
     * Generates more markers starting from the distance already covered, then applies visibility
     * and the zoom rule.
     */
    public void updateDirectionMarkers(MapWrapper mapWrapper, GlobalTracksFilesIndex index, boolean show) {
        if (show) {
            generateDirectionMarkers(mapWrapper, index, mLastDirectionMarkerDistance);
        }

        showDirectionMarkers(mapWrapper, index, show);
    }

    /**
     * Only the first marker is compared with the wanted visibility, on the rule that all direction
     * markers share one visibility; if it already matches, the loop is skipped.
     */
    public void updateDirectionMarkersZoomVisibility(MapWrapper mapWrapper) {
        if (mDirectionMarkers != null && mDirectionMarkers.size() > 0) {
            boolean visibility = getDirectionMarkersZoomVisibility(mapWrapper);

            MarkerWrapper marker = mapWrapper.getMarker(mDirectionMarkers.get(0));
            if (marker != null && marker.getVisibility() != visibility) {
                for (int i = 0; i < mDirectionMarkers.size(); i++) {
                    marker = mapWrapper.getMarker(mDirectionMarkers.get(i));
                    if (marker != null) {
                        marker.setVisibility(visibility);
                    }
                }
            }
        }
    }

    /**
     * Same pattern as updateDirectionMarkers, starting from mLastDistanceMarkerDistance.
     */
    public void updateDistanceMarkers(ContextThemeWrapper context, MapWrapper mapWrapper, boolean show) {
        if (show) {
            generateDistanceMarkers(context, mapWrapper, mLastDistanceMarkerDistance);
        }

        showDistanceMarkers(context, mapWrapper, show);
    }

    public TrackPoint getStartTimePoint() {
        return getStartTimePoint(0);
    }

    public int getStartTimePointIdx() {
        return getStartTimePointIdx(0);
    }

    @Override
    public int getColor(GlobalTracksFilesIndex index) {
        return getColor(getTracksFile(), index);
    }

    public List<TrackPoint> getSegmentTrackPoints(int segmentIdx, boolean joinSegments) {
        // Segments are joined only when the caller asks and the owning tracks file allows it.
        boolean join = joinSegments && shouldJoinSegments(getTracksFile());
        return getSegmentTrackPoints(mTrackPoints, mSegments, segmentIdx, join);
    }

    public LatLng getLatLngByDistanceFromStart(float distance) {
        return getLatLngByDistanceFromStart(distance, false);
    }

    /**
     * Returns the indices 0 to 7 of the data types this track holds, in ascending order, with the
     * same numbering as the smoothing bits.
     */
    public ArrayList<Integer> hasData() {
        ArrayList<Integer> dataTypes = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            if (hasData(i)) {
                dataTypes.add(i);
            }
        }
        return dataTypes;
    }

}
