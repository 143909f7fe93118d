/*
 * Holds one track's points, segment indexes and derived statistics (length, elevation, speed,
 * duration, averages, bounds), plus the ids of map polylines and markers drawn for it and the
 * encoded graph and preview images. The compute methods fill the statistics from the points and
 * must run in order: durations and the accumulated sums come first, then computeTrackStatistics
 * turns them into averages. The private smoothing helpers hand per-point values to smoothDataGauss
 * through callbacks, which also rebuild the matching min/max fields. The clear methods release map
 * objects through a MapWrapper and drop the points and images, so the object can be reloaded or
 * discarded.
 */
package com.velsarel.android.app.gpxviewer.model;

import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.enumeration.TrackGraphXAxis;
import com.velsarel.android.app.gpxviewer.enumeration.TrackType;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.wrapper.MapWrapper;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Data model for a track.
 */
public class Track extends TrackBase implements TracksFileElement {

    /**
     * True if the track points have been modified.
     */
    public boolean mDataModified = false;

    /**
     * Links relevant to the track.
     */
    public ArrayList<String> mLinks = null;

    /**
     * Length of the track.
     */
    public float mLength = 0.0f;
    /**
     * Minimal elevation of the track.
     */
    public float mElevationMin = Float.MAX_VALUE;
    /**
     * Maximal elevation of the track.
     */
    public float mElevationMax = -Float.MAX_VALUE;
    /**
     * Difference between minimal and maximal elevation value of the track.
     */
    public float mElevationDifference = 0.0f;

    /**
     * Average speed of the track.
     */
    public float mSpeedAvg = 0.0f;
    /**
     * Average speed of moving the track.
     */
    public float mSpeedMovementAvg = 0.0f;
    /**
     * Minimal speed of the track.
     */
    public float mSpeedMin = Float.MAX_VALUE;
    /**
     * Maximal speed of the track.
     */
    public float mSpeedMax = 0.0f;

    /**
     * Minimal speed change of the track.
     */
    public float mSpeedChangeMin = Float.MAX_VALUE;
    /**
     * Maximal speed change value of the track.
     */
    public float mSpeedChangeMax = -Float.MAX_VALUE;

    /**
     * Average cadence of the track.
     */
    public float mCadenceAvg = 0.0f;

    /**
     * Average heart rate of the track.
     */
    public float mHeartRateAvg = 0.0f;

    /**
     * Average power of the track.
     */
    public float mPowerAvg = 0.0f;

    /**
     * Average temperature.
     */
    public float mTemperatureAvg = 0.0f;
    /**
     * Minimal temperature.
     */
    public float mTemperatureMin = Float.MAX_VALUE;
    /**
     * Maximal temperature.
     */
    public float mTemperatureMax = -Float.MAX_VALUE;

    /**
     * Duration of the track in seconds.
     */
    public float mDuration = 0.0f;
    /**
     * Duration of moving the track.
     */
    public float mDurationMovement = 0.0f;
    /**
     * Start time in milliseconds.
     */
    public long mStartTimeMillis = 0L;

    /**
     * Points of the track.
     */
    public ArrayList<TrackPoint> mTrackPoints = null;
    /**
     * Indexes of segments of the track.
     */
    public ArrayList<Integer> mSegments = null;

    /**
     * Southwest bound of the track.
     */
    public LatLng mSouthwest = null;
    /**
     * Northeast bound of the track.
     */
    public LatLng mNortheast = null;

    /**
     * Only TrackType.TRACK lets computeDuration set mDuration; other types keep the value they
     * already have.
     */
    public TrackType mTrackType = TrackType.TRACK;

    /**
     * Encoded graph images; they are only closed and dropped by clearGraphs, and copyBitmaps
     * shares them with another track.
     */
    public ByteArrayOutputStream mGraphElevationSpeed = null;
    public ByteArrayOutputStream mGraphElevationChangeSpeedChange = null;
    public ByteArrayOutputStream mGraphCadenceHeartrate = null;
    public ByteArrayOutputStream mGraphPowerTemperature = null;
    public ByteArrayOutputStream mPreview = null;

    /**
     * Ids of polylines added through the MapWrapper; clearMapResources passes each one back to
     * removePolyline.
     */
    public ArrayList<Integer> mPolylines = null;
    public ArrayList<Integer> mPolylinesOutlines = null;
    public ArrayList<Integer> mDataPolylines = null;
    public List<Integer> mDirectionMarkers = null;
    public List<Integer> mDistanceMarkers = null;

    /**
     * Marker ids where -1 means no marker; any value above -1, including 0, is removed from the
     * map on clear.
     */
    public int mStartMarker = -1;
    public int mStartBaseMarker = -1;
    public  int mEndMarker = -1;
    public  int mEndBaseMarker = -1;

    /**
     * Color of the direction markers.
     */
    public int mDirectionMarkersColor = 0;
    /**
     * Distance of the last already displayed direction marker from the beginning of the track.
     */
    public float mLastDirectionMarkerDistance = 0.0f;
    /**
     * Distance of the last already displayed distance marker from the beginning of the track.
     */
    public float mLastDistanceMarkerDistance = 0.0f;

    /**
     * Settings kept next to the graph images, starting at -1 or an empty string; copyBitmaps
     * carries them over together with the images.
     */
    private int mDistanceUnitsElevationSpeed = -1;
    private int mDistanceUnitsElevationChangeSpeedChange = -1;
    private int mDistanceUnitsCadenceHeartrate = -1;
    private int mDistanceUnitsPowerTemperature = -1;
    private String mLanguageElevationSpeed = "";
    private String mLanguageElevationChangeSpeedChange = "";
    private String mLanguageCadenceHeartrate = "";
    private String mLanguagePowerTemperature = "";
    private int mElevationUnits = -1;
    private int mSpeedUnits = -1;
    private int mElevationChangeUnits = -1;
    private int mTemperatureUnits = -1;

    private boolean mGraphElevationSpeedWithSpeed = false;
    private boolean mGraphElevationChangeSpeedChangeWithSpeed = false;
    private TrackGraphXAxis mGraphElevationSpeedXAxis;
    private TrackGraphXAxis mGraphElevationChangeSpeedChangeXAxis;
    private TrackGraphXAxis mGraphCadenceHeartrateXAxis;
    private TrackGraphXAxis mGraphPowerTemperatureXAxis;

    /**
     * Copied by copyBitmaps together with mPreview.
     */
    private int mPreviewColor;

    /**
     * Callbacks (getters and setters) for smoothDataGauss function.
     */
    private interface DataCallbacks extends AccessDataCallbacks {
        /**
         * Called before the smoothing pass starts so that the min/max fields can be rebuilt from
         * scratch.
         */
        void init();
        /**
         * The implementations below treat the first argument as the smoothed value and ignore the
         * second one.
         */
        void recalculateDataMinMax(float minValue, float maxValue);
    }

    /**
     * Smooths the speed of every point in place and rebuilds mSpeedMin and mSpeedMax from the new
     * values.
     */
    private void smoothSpeed(final int distance) {

        // The original speeds are copied first because setData overwrites the points while
        // smoothing runs; getData keeps returning the values from before smoothing.
        final ArrayList<Float> dataCopy = new ArrayList<>();
        for (int i = 0; i < mTrackPoints.size(); ++i) {
            dataCopy.add(mTrackPoints.get(i).mSpeed);
        }

        DataCallbacks dataCallbacks = new DataCallbacks() {

            @Override
            public int getDataSize() {
                return mTrackPoints.size();
            }

            @Override
            public float getData(int index) {
                return dataCopy.get(index);
            }

            @Override
            public void init() {
                mSpeedMin = Float.MAX_VALUE;
                // The maximum restarts at 0 rather than at -Float.MAX_VALUE, so it stays 0 when no
                // smoothed speed is positive.
                mSpeedMax = 0.0f;
            }

            @Override
            public void recalculateDataMinMax(float value, float distanceFromStart) {
                if (value < mSpeedMin) {
                    mSpeedMin = value;
                }
                // Only positive speeds can raise the maximum; the minimum takes any value,
                // including 0 or a negative one.
                if (value > 0.0f && value > mSpeedMax) {
                    mSpeedMax = value;
                }
            }

            @Override
            public void setData(int index, float value) {
                mTrackPoints.get(index).mSpeed = value;
            }
        };

        // The distance parameter is passed through unchanged; all reads and writes go through the
        // callbacks defined above.
        smoothDataGauss(distance, dataCallbacks);
    }

    /**
     * Same scheme as smoothSpeed for mSpeedChange; here both limits start from opposite extremes,
     * so negative changes count for the maximum too.
     */
    private void smoothSpeedChange(final int distance) {

        // Snapshot of the unsmoothed values, read through getData while setData writes the
        // smoothed ones into the points.
        final ArrayList<Float> dataCopy = new ArrayList<>();
        for (int i = 0; i < mTrackPoints.size(); ++i) {
            dataCopy.add(mTrackPoints.get(i).mSpeedChange);
        }

        DataCallbacks dataCallbacks = new DataCallbacks() {

            @Override
            public int getDataSize() {
                return mTrackPoints.size();
            }

            @Override
            public float getData(int index) {
                return dataCopy.get(index);
            }

            @Override
            public void init() {
                mSpeedChangeMin = Float.MAX_VALUE;
                mSpeedChangeMax = -Float.MAX_VALUE;
            }

            @Override
            public void recalculateDataMinMax(float value, float distanceFromStart) {
                if (value < mSpeedChangeMin) {
                    mSpeedChangeMin = value;
                }
                if (value > mSpeedChangeMax) {
                    mSpeedChangeMax = value;
                }
            }

            @Override
            public void setData(int index, float value) {
                mTrackPoints.get(index).mSpeedChange = value;
            }
        };

        smoothDataGauss(distance, dataCallbacks);
    }

    /**
     * Same scheme as smoothSpeedChange for mTemperature, rebuilding mTemperatureMin and
     * mTemperatureMax.
     */
    private void smoothTemperature(final int distance) {

        // Snapshot of the unsmoothed temperatures, so later reads are not affected by earlier
        // writes.
        final ArrayList<Float> dataCopy = new ArrayList<>();
        for (int i = 0; i < mTrackPoints.size(); ++i) {
            dataCopy.add(mTrackPoints.get(i).mTemperature);
        }

        DataCallbacks dataCallbacks = new DataCallbacks() {

            @Override
            public int getDataSize() {
                return mTrackPoints.size();
            }

            @Override
            public float getData(int index) {
                return dataCopy.get(index);
            }

            @Override
            public void init() {
                mTemperatureMin = Float.MAX_VALUE;
                mTemperatureMax = -Float.MAX_VALUE;
            }

            @Override
            public void recalculateDataMinMax(float value, float distanceFromStart) {
                if (value < mTemperatureMin) {
                    mTemperatureMin = value;
                }
                if (value > mTemperatureMax) {
                    mTemperatureMax = value;
                }
            }

            @Override
            public void setData(int index, float value) {
                mTrackPoints.get(index).mTemperature = value;
            }
        };

        smoothDataGauss(distance, dataCallbacks);
    }

    /**
     * Clears all track data.
     *
     * @param mapWrapper Map wrapper object.
     */
    public void clear(MapWrapper mapWrapper) {
        // A null wrapper skips map cleanup entirely, leaving the stored ids as they are.
        if (mapWrapper != null) {
            clearMapResources(mapWrapper);
        }
        // Data, preview and graphs are dropped whether or not a wrapper was given.
        clearData();
        clearPreview();
        clearGraphs();
    }

    /**
     * Clears all data of the track.
     */
    public void clearData() {
        // The lists are emptied in place and stay non-null; statistics fields such as mLength or
        // the bounds keep their values.
        if (mLinks != null) {
            mLinks.clear();
        }
        if (mTrackPoints != null) {
            mTrackPoints.clear();
        }
        if (mSegments != null) {
            mSegments.clear();
        }
    }

    /**
     * Clears all direction markers from the map.
     *
     * @param mapWrapper Map wrapper object.
     */
    public void clearDirectionMarkers(MapWrapper mapWrapper) {
        // Direction markers
        if (mDirectionMarkers != null) {

            // Each stored id is handed to the wrapper before the list is dropped; the wrapper must
            // be non-null whenever the list is.
            for (int i = 0; i < mDirectionMarkers.size(); ++i) {
                mapWrapper.removeMarker(mDirectionMarkers.get(i));
            }
            // Setting the list to null together with the distance and color resets lets the next
            // drawing start again from the start of the track.
            mDirectionMarkers = null;
            mLastDirectionMarkerDistance = 0.0f;
            mDirectionMarkersColor = 0;
        }
    }

    /**
     * Clears all distance markers from the map.
     *
     * @param mapWrapper Map wrapper object.
     */
    public void clearDistanceMarkers(MapWrapper mapWrapper) {
        // Distance markers
        if (mDistanceMarkers != null) {

            for (int i = 0; i < mDistanceMarkers.size(); ++i) {
                mapWrapper.removeMarker(mDistanceMarkers.get(i));
            }
            // The last marker distance goes back to 0 so that distance markers are placed again
            // from the start.
            mDistanceMarkers = null;
            mLastDistanceMarkerDistance = 0.0f;
        }
    }

    /**
     * Clears all charts graphs.
     */
    public void clearGraphs() {
        // Closing is done inside try with any exception ignored, so a failure on one image never
        // stops the others from being dropped.
        if (mGraphElevationSpeed != null) {
            try {
                mGraphElevationSpeed.close();
            } catch (Exception ex) {
                // Ignore
            }
            mGraphElevationSpeed = null;
        }
        if (mGraphElevationChangeSpeedChange != null) {
            try {
                mGraphElevationChangeSpeedChange.close();
            } catch (Exception ex) {
                // Ignore
            }
            mGraphElevationChangeSpeedChange = null;
        }
        if (mGraphCadenceHeartrate != null) {
            try {
                mGraphCadenceHeartrate.close();
            } catch (Exception ex) {
                // Ignore
            }
            mGraphCadenceHeartrate = null;
        }
        if (mGraphPowerTemperature != null) {
            try {
                mGraphPowerTemperature.close();
            } catch (Exception ex) {
                // Ignore
            }
            mGraphPowerTemperature = null;
        }

        // The cached graph images for the tracks file are deleted only when the points were
        // changed; otherwise the cache is left as it is.
        if (mDataModified) {
            deleteGraphsFromCache(getTracksFile());
        }
    }

    /**
     * Clears map resources (polylines, markers) of the track that were used in the map view.
     *
     * @param mapWrapper Map wrapper object.
     */
    public void clearMapResources(MapWrapper mapWrapper) {
        // Objects are removed from the map only once the wrapper is initialised; before that, only
        // the stored ids are reset.
        if (mapWrapper.isInited()) {
            if (mPolylines != null) {

                for (int polylineId : mPolylines) {
                    mapWrapper.removePolyline(polylineId);
                }

                // The list is dropped after removal so that calling this method a second time does
                // nothing.
                mPolylines = null;
            }

            if (mPolylinesOutlines != null) {

                for (int polylineId : mPolylinesOutlines) {
                    mapWrapper.removePolyline(polylineId);
                }

                mPolylinesOutlines = null;
            }

            if (mDataPolylines != null) {

                for (int polylineId : mDataPolylines) {
                    mapWrapper.removePolyline(polylineId);
                }

                mDataPolylines = null;
            }

            // Distance markers
            clearDistanceMarkers(mapWrapper);

            // Direction markers
            clearDirectionMarkers(mapWrapper);

            // Start marker
            if (mStartMarker > -1) {
                mapWrapper.removeMarker(mStartMarker);
                // Resetting to -1 right after removal keeps a second call from removing the same
                // id again.
                mStartMarker = -1;
            }

            // Start base marker
            if (mStartBaseMarker > -1) {
                mapWrapper.removeMarker(mStartBaseMarker);
                mStartBaseMarker = -1;
            }

            // End marker
            if (mEndMarker > -1) {
                mapWrapper.removeMarker(mEndMarker);
                mEndMarker = -1;
            }

            // End base marker
            if (mEndBaseMarker > -1) {
                mapWrapper.removeMarker(mEndBaseMarker);
                mEndBaseMarker = -1;
            }
        } else {
            // With an uninitialised map nothing is removed, but the ids are forgotten all the
            // same.
            clearMapResourcesOnlyNull();
        }
    }

    /**
     * Resets references to map resources without removing them from the map.
     */
    public void clearMapResourcesOnlyNull() {
        // Unlike clearMapResources, this needs no wrapper and calls nothing on the map, so it also
        // works when the wrapper is null.
        mPolylines = null;
        mPolylinesOutlines = null;
        mDataPolylines = null;
        mDirectionMarkers = null;
        mDistanceMarkers = null;
        mStartMarker = -1;
        mStartBaseMarker = -1;
        mEndMarker = -1;
        mEndBaseMarker = -1;
        mLastDistanceMarkerDistance = 0.0f;
        mLastDirectionMarkerDistance = 0.0f;
        mDirectionMarkersColor = 0;
    }

    /**
     * Clears all graphs previews.
     */
    public void clearPreview() {
        if (mPreview != null) {
            try {
                mPreview.close();
            } catch (Exception ex) {
                // Ignore
            }
            mPreview = null;
        }
    }

    /**
     * Computes the track duration in seconds. The track duration is determined by the difference between the start and end times of the track points.
     */
    public void computeDuration() {
        // Both points may be null, for example when no point carries a time; mDuration then keeps
        // its previous value.
        TrackPoint firstPoint = getStartTimePoint();
        TrackPoint lastPoint = getEndTimePoint();
        if ((mTrackType == TrackType.TRACK) && (firstPoint != null) && (lastPoint != null)) {
            // The difference is taken between the time-bearing start and end points, not the
            // list's first and last entries.
            mDuration = Unit.getSecondsDifference(firstPoint.mTime, lastPoint.mTime);
        }
    }

    /**
     * Computes the movement duration of the track.
     */
    public void computeDurationMovement() {
        // Reset first so that a repeated call does not add to an old total; mSegments must be
        // non-null.
        mDurationMovement = 0.0f;
        for (int i = 0; i < mSegments.size(); ++i) {
            mDurationMovement += computeSegmentDurationMovement(i);
        }
    }

    /**
     * Computes the segment duration.
     *
     * @param segmentIndex Segment index.
     * @return Segment duration.
     */
    public float computeSegmentDuration(int segmentIndex) {
        // Both ends are read by position, so an empty segment makes get(0) throw.
        List<TrackPoint> gpxPoints = getSegmentTrackPoints(segmentIndex, false);

        TrackPoint firstPoint = gpxPoints.get(0);
        TrackPoint lastPoint = gpxPoints.get(gpxPoints.size() - 1);

        // The result uses mTimeFromStart, so it stays correct even when a segment does not begin
        // at the track start.
        return (lastPoint.mTimeFromStart - firstPoint.mTimeFromStart);
    }

    /**
     * Computes the segment movement duration.
     *
     * @param segmentIndex Segment index.
     * @return Segment movement duration.
     */
    public float computeSegmentDurationMovement(int segmentIndex) {
        float duration = 0.0f;

        List<TrackPoint> gpxPoints = getSegmentTrackPoints(segmentIndex, false);

        // Starts at 1 because each step pairs a point with the one before it; a segment with fewer
        // than two points gives 0.
        for (int j = 1; j < gpxPoints.size(); ++j) {

            TrackPoint curPoint = gpxPoints.get(j);
            TrackPoint prePoint = gpxPoints.get(j - 1);

            // A step counts as movement only when the later point's speed exceeds 0.2; the first
            // test is implied by the second. Example: times 0, 5, 12 with speeds 1.0 and 0.1 at
            // the second and third points give 5, since the second step is skipped.
            if ((curPoint.mSpeed > 0) && (curPoint.mSpeed > 0.2f)) {

                float timeDifference = curPoint.mTimeFromStart - prePoint.mTimeFromStart;

                // Steps with equal or decreasing times add nothing, so out-of-order points cannot
                // lower the total.
                if (timeDifference > 0) {
                    duration += timeDifference;
                }
            }
        }

        return duration;
    }

    /**
     * Computes the start time in milliseconds.
     */
    public void computeStartTimeMillis() {
        // Runs only while the value is still 0, so a start time that was already set is never
        // overwritten.
        if (mStartTimeMillis == 0L) {
            TrackPoint trackPoint = getStartTimePoint();
            if (trackPoint != null) {
                mStartTimeMillis = trackPoint.mTime;
            }
        }
    }

    /**
     * Computes the southwest and northeast bounds of the track.
     */
    public void computeTrackSouthwestNortheast() {
        // The bounds are not reset first, so existing corners are only widened; mTrackPoints must
        // be non-null.
        for (TrackPoint trackPoint : mTrackPoints) {
            if (mSouthwest == null || mNortheast == null) {
                // The first point sets both corners to the same position; later points widen the
                // box one coordinate at a time.
                mSouthwest = trackPoint.mLatLng;
                mNortheast = trackPoint.mLatLng;
            } else {
                if (trackPoint.mLatLng.latitude < mSouthwest.latitude) {
                    // A new LatLng is built each time because only one coordinate changes.
                    // Example: points (10, 20) and (12, 18) give southwest (10, 18) and northeast
                    // (12, 20).
                    mSouthwest = new LatLng(trackPoint.mLatLng.latitude, mSouthwest.longitude);
                }
                if (trackPoint.mLatLng.longitude < mSouthwest.longitude) {
                    mSouthwest = new LatLng(mSouthwest.latitude, trackPoint.mLatLng.longitude);
                }
                if (trackPoint.mLatLng.latitude > mNortheast.latitude) {
                    mNortheast = new LatLng(trackPoint.mLatLng.latitude, mNortheast.longitude);
                }
                if (trackPoint.mLatLng.longitude > mNortheast.longitude) {
                    mNortheast = new LatLng(mNortheast.latitude, trackPoint.mLatLng.longitude);
                }
            }
        }
    }

    /**
     * Computes track statistics.
     */
    public void computeTrackStatistics() {
        // With null or fewer than two points every statistic keeps its current value.
        if ((mTrackPoints == null) || (mTrackPoints.size() <= 1)) {
            return;
        }

        // Compute elevation difference
        mElevationDifference = mElevationMax - mElevationMin;

        if (mDuration > 0) {
            // Average speed is length divided by total duration, for example 1000 over 500 gives
            // 2; a zero duration leaves mSpeedAvg at 0.
            mSpeedAvg = mLength / mDuration;
        }

        if (mDurationMovement > 0) {
            // Uses the moving duration from computeDurationMovement, so it is at least mSpeedAvg
            // when both durations are positive.
            mSpeedMovementAvg = mLength / mDurationMovement;
        }

        // On entry mCadenceAvg holds a sum of values; dividing by the number of points with
        // positive cadence gives the average. Example: values 90, 0, 90, 90 sum to 270 and give
        // 270 / 3 = 90. Calling this method again divides a second time.
        if (mCadenceAvg > 0) {
            int count = 0;
            for (int i = 0; i < mTrackPoints.size(); ++i) {
                if (mTrackPoints.get(i).mCadence > 0) {
                    ++count;
                }
            }

            mCadenceAvg /= count;
        }

        // Same scheme for heart rate: the sum is divided by the count of points with a positive
        // value.
        if (mHeartRateAvg > 0) {
            int count = 0;
            for (int i = 0; i < mTrackPoints.size(); ++i) {
                if (mTrackPoints.get(i).mHeartRate > 0) {
                    ++count;
                }
            }

            mHeartRateAvg /= count;
        }

        // Same scheme for power, counting only points with positive power.
        if (mPowerAvg > 0) {
            int count = 0;
            for (int i = 0; i < mTrackPoints.size(); ++i) {
                if (mTrackPoints.get(i).mPower > 0) {
                    ++count;
                }
            }

            mPowerAvg /= count;
        }

        // Points count when their temperature is non-zero, so negative readings are included in
        // the count.
        if (mTemperatureAvg > 0) {
            int count = 0;
            for (int i = 0; i < mTrackPoints.size(); ++i) {
                if (mTrackPoints.get(i).mTemperature != 0) {
                    ++count;
                }
            }

            mTemperatureAvg /= count;
        }
    }

    /**
     * Hands this track's graph and preview streams to the target by reference, so both tracks
     * share the same objects, together with the stored settings that go with them. Clearing graphs
     * on one track only drops its own references.
     */
    public void copyBitmaps(Track dastTrack) {
        dastTrack.mGraphElevationSpeed = mGraphElevationSpeed;
        dastTrack.mGraphElevationChangeSpeedChange = mGraphElevationChangeSpeedChange;
        dastTrack.mGraphCadenceHeartrate = mGraphCadenceHeartrate;
        dastTrack.mGraphPowerTemperature = mGraphPowerTemperature;
        dastTrack.mPreview = mPreview;
        dastTrack.mDistanceUnitsElevationSpeed = mDistanceUnitsElevationSpeed;
        dastTrack.mDistanceUnitsElevationChangeSpeedChange = mDistanceUnitsElevationChangeSpeedChange;
        dastTrack.mDistanceUnitsCadenceHeartrate = mDistanceUnitsCadenceHeartrate;
        dastTrack.mDistanceUnitsPowerTemperature = mDistanceUnitsPowerTemperature;
        dastTrack.mLanguageElevationSpeed = mLanguageElevationSpeed;
        dastTrack.mLanguageElevationChangeSpeedChange = mLanguageElevationChangeSpeedChange;
        dastTrack.mLanguageCadenceHeartrate = mLanguageCadenceHeartrate;
        dastTrack.mLanguagePowerTemperature = mLanguagePowerTemperature;
        dastTrack.mElevationUnits = mElevationUnits;
        dastTrack.mSpeedUnits = mSpeedUnits;
        dastTrack.mElevationChangeUnits = mElevationChangeUnits;
        dastTrack.mTemperatureUnits = mTemperatureUnits;
        dastTrack.mGraphElevationSpeedWithSpeed = mGraphElevationSpeedWithSpeed;
        dastTrack.mGraphElevationChangeSpeedChangeWithSpeed = mGraphElevationChangeSpeedChangeWithSpeed;
        dastTrack.mGraphElevationSpeedXAxis = mGraphElevationSpeedXAxis;
        dastTrack.mGraphElevationChangeSpeedChangeXAxis = mGraphElevationChangeSpeedChangeXAxis;
        dastTrack.mGraphCadenceHeartrateXAxis = mGraphCadenceHeartrateXAxis;
        dastTrack.mGraphPowerTemperatureXAxis = mGraphPowerTemperatureXAxis;
        dastTrack.mPreviewColor = mPreviewColor;
    }
}
