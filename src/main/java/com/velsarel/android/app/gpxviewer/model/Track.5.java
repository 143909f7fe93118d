/*
 * Holds one GPX track: its descriptive text fields, its TrackPoint list with segment entries, its
 * summary statistics, and the map-object handles drawn for it. The fixMissing* methods each wrap
 * one TrackPoint field in an AccessDataCallbacks adapter and pass it to the shared fixMissingData
 * routine, which treats 0 as a missing value and fills it in place. The format* methods turn
 * stored statistics or TrackBase aggregates into display strings through Unit, and return an empty
 * string when the track has no matching data. The copy* methods move metadata, map handles or data
 * between two Track instances.
 */
package com.velsarel.android.app.gpxviewer.model;
import android.view.ContextThemeWrapper;
import com.velsarel.android.app.gpxviewer.enumeration.TrackCustomColorType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackType;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Track extends TrackBase implements TracksFileElement {
    /**
     * The text fields start as "" rather than null, so fixTrackName can call equals on mName
     * without a null check.
     */
    public String mName = "";
    public String mDesc = "";
    public String mCmt = "";
    public String mSrc = "";
    /**
     * Stays null until assigned; copyMetadata hands this same list object to the target track.
     */
    public ArrayList<String> mLinks = null;
    public String mNumber = "";
    public String mType = "";
    public float mLength = 0;
    public float mLengthElevationFlat = 0;
    public float mLengthElevationGain = 0;
    public float mLengthElevationLoss = 0;
    /**
     * Stored in metres per second, since formatSpeedMovementAvg converts it with
     * convertMetersPerSecondToCurrentSpeedUnits before formatting.
     */
    public float mSpeedMovementAvg = 0;
    public float mDuration = 0;
    public float mDurationMovement = 0;
    public TrackCustomColorType mCustomColor = TrackCustomColorType.NONE;
    public int mColor = 0;
    /**
     * Null until points are assigned; every fixMissing* callback dereferences it, so those methods
     * need it set first.
     */
    public ArrayList<TrackPoint> mTrackPoints = null;
    /**
     * Must be non-null before fixSegmentsCount runs, because that method calls size() on it
     * directly.
     */
    public ArrayList<Integer> mSegments = null;
    public TrackType mTrackType = TrackType.TRACK;

    public ArrayList<Integer> mPolylines = null;
    public ArrayList<Integer> mPolylinesOutlines = null;
    public ArrayList<Integer> mDataPolylines = null;
    public List<Integer> mDirectionMarkers = null;
    public List<Integer> mDistanceMarkers = null;
    /**
     * Marker handles start at -1 until assigned; copyMapResources copies them unchanged to another
     * track.
     */
    public int mStartMarker = -1;
    public int mStartBaseMarker = -1;
    public int mEndMarker = -1;
    public int mEndBaseMarker = -1;

    public int mDirectionMarkersColor = 0;

    /**
     * These two distances, like mDirectionMarkersColor, are set back to 0 on the target by
     * copyMapResources instead of being copied.
     */
    public float mLastDirectionMarkerDistance = 0;
    public float mLastDistanceMarkerDistance = 0;

    /**
     * Lets fixMissingData read, write and count one float field of the points without knowing
     * which field it is; each fixMissing* method supplies an anonymous implementation bound to
     * mTrackPoints.
     */
    private interface AccessDataCallbacks {
        float getData(int index);
        void setData(int index, float value);
        int getDataSize();
    }

    /**
     * Only an empty name is replaced; the new name comes from the file's path together with the
     * track type and the track's index in the file.
     */
    public void fixTrackName(ContextThemeWrapper contextThemeWrapper, TracksFile file, int index) {
        if (mName.equals("")) {
            mName = file.getTrackNameFromFilePath(contextThemeWrapper, mTrackType, index);
        }
    }

    /**
     * Ensures the segment list is never empty by adding a single 0 entry when no segments were
     * recorded; lists that already have entries are left alone.
     */
    public void fixSegmentsCount() {
        if (mSegments.size() == 0) {
            mSegments.add(0);
        }
    }

    /**
     * Each of the following fixMissing* methods differs only in which TrackPoint field its
     * callbacks read and write; all of them overwrite zero values in place.
     */
    public void fixMissingSpeedData() {
        fixMissingData(new AccessDataCallbacks() {
            @Override
            public float getData(int index) {
                return mTrackPoints.get(index).mSpeed;
            }

            @Override
            public void setData(int index, float value) {
                mTrackPoints.get(index).mSpeed = value;
            }

            @Override
            public int getDataSize() {
                return mTrackPoints.size();
            }
        });
    }

    public void fixMissingElevationData() {
        fixMissingData(new AccessDataCallbacks() {
            @Override
            public float getData(int index) {
                return mTrackPoints.get(index).mElevation;
            }

            @Override
            public void setData(int index, float value) {
                mTrackPoints.get(index).mElevation = value;
            }

            @Override
            public int getDataSize() {
                return mTrackPoints.size();
            }
        });
    }

    public void fixMissingElevationChangeData() {
        fixMissingData(new AccessDataCallbacks() {
            @Override
            public float getData(int index) {
                return mTrackPoints.get(index).mElevationChange;
            }

            @Override
            public void setData(int index, float value) {
                mTrackPoints.get(index).mElevationChange = value;
            }

            @Override
            public int getDataSize() {
                return mTrackPoints.size();
            }
        });
    }

    public void fixMissingSpeedChangeData() {
        fixMissingData(new AccessDataCallbacks() {
            @Override
            public float getData(int index) {
                return mTrackPoints.get(index).mSpeedChange;
            }

            @Override
            public void setData(int index, float value) {
                mTrackPoints.get(index).mSpeedChange = value;
            }

            @Override
            public int getDataSize() {
                return mTrackPoints.size();
            }
        });
    }

    public void fixMissingCadenceData() {
        fixMissingData(new AccessDataCallbacks() {
            @Override
            public float getData(int index) {
                return mTrackPoints.get(index).mCadence;
            }

            @Override
            public void setData(int index, float value) {
                mTrackPoints.get(index).mCadence = value;
            }

            @Override
            public int getDataSize() {
                return mTrackPoints.size();
            }
        });
    }

    public void fixMissingHeartRateData() {
        fixMissingData(new AccessDataCallbacks() {
            @Override
            public float getData(int index) {
                return mTrackPoints.get(index).mHeartRate;
            }

            @Override
            public void setData(int index, float value) {
                mTrackPoints.get(index).mHeartRate = value;
            }

            @Override
            public int getDataSize() {
                return mTrackPoints.size();
            }
        });
    }

    public void fixMissingPowerData() {
        fixMissingData(new AccessDataCallbacks() {
            @Override
            public float getData(int index) {
                return mTrackPoints.get(index).mPower;
            }

            @Override
            public void setData(int index, float value) {
                mTrackPoints.get(index).mPower = value;
            }

            @Override
            public int getDataSize() {
                return mTrackPoints.size();
            }
        });
    }

    public void fixMissingTemperatureData() {
        fixMissingData(new AccessDataCallbacks() {
            @Override
            public float getData(int index) {
                return mTrackPoints.get(index).mTemperature;
            }

            @Override
            public void setData(int index, float value) {
                mTrackPoints.get(index).mTemperature = value;
            }

            @Override
            public int getDataSize() {
                return mTrackPoints.size();
            }
        });
    }

    /**
     * Repairs absolute times first and then time-from-start values, each with its own callback
     * pair.
     */
    public void fixMissingTimeData() {
        AccessDataCallbacks fixMissingTimeCallbacks = new AccessDataCallbacks() {
            @Override
            public float getData(int index) {
                // mTime is a long read back as a float here, and setData casts the interpolated
                // float back to long.
                return mTrackPoints.get(index).mTime;
            }

            @Override
            public void setData(int index, float value) {
                mTrackPoints.get(index).mTime = (long)value;
            }

            @Override
            public int getDataSize() {
                return mTrackPoints.size();
            }
        };

        AccessDataCallbacks fixTimeFromStartCallbacks = new AccessDataCallbacks() {
            @Override
            public float getData(int index) {
                return mTrackPoints.get(index).mTimeFromStart;
            }

            @Override
            public void setData(int index, float value) {
                // Index 0 is never written, so the first point's time-from-start keeps its stored
                // value. For 0, 5, 10, the leading-run branch would set index 0 to 5, but the
                // write is skipped and it stays 0.
                if (index > 0) {
                    mTrackPoints.get(index).mTimeFromStart = value;
                }
            }

            @Override
            public int getDataSize() {
                return mTrackPoints.size();
            }
        };

        // The two calls are independent passes over the same points; the second does not read
        // mTime.
        fixMissingData(fixMissingTimeCallbacks);
        fixMissingData(fixTimeFromStartCallbacks);
    }

    // Replaces runs of zero values by linear interpolation between the neighbouring non-zero values;
    // a leading run takes the first non-zero value, a trailing run keeps the last value before it.
    public void fixMissingData(AccessDataCallbacks callbacks) {
        // Worked example for speeds 10, 0, 0, 40: at i = 1, value1 = 10, value2 = 40 and the run
        // has two zeros, so step = 30 and the zeros become 20 and 30.
        float value1;
        float value2;
        float step;
        int maxIndexToFix;

        // Each pass reads data(i - 1), which earlier passes may already have filled, so a run is
        // always interpolated from a value that is already fixed.
        for (int i = 0; i < callbacks.getDataSize(); i++) {
            value1 = 0;

            if (i > 0) {
                value1 = callbacks.getData(i - 1);
            }

            // Only an exact 0 counts as missing, so a real reading of 0 is treated the same way as
            // an absent one.
            if (callbacks.getData(i) == 0) {
                int temporaryIndex = i + 1;
                value2 = 0;

                // Scans forward to the first non-zero value; if none exists the loop leaves
                // temporaryIndex equal to the data size.
                while (temporaryIndex < callbacks.getDataSize()) {
                    if (callbacks.getData(temporaryIndex) != 0) {
                        value2 = callbacks.getData(temporaryIndex);
                        // last index of the run of zero values
                        temporaryIndex -= 1;
                        break;
                    }

                    temporaryIndex += 1;
                }

                // Marks the run of zeros as reaching the end of the data.
                if (temporaryIndex == callbacks.getDataSize()) {
                    temporaryIndex = -1;
                }

                // For i > 0 with a later non-zero value, maxIndexToFix is the run length; with no
                // later value, the rest of the data is filled flat with value1 because step is 0.
                if (i > 0) {
                    if (temporaryIndex != -1) {
                        step = (value2 - value1);
                        maxIndexToFix = temporaryIndex - i + 1;
                    } else {
                        step = 0;
                        maxIndexToFix = callbacks.getDataSize() - i;
                    }
                } else {
                    // A leading run copies the first non-zero value backwards, for example 0, 0, 5
                    // becomes 5, 5, 5; if every value is 0, maxIndexToFix stays 0 and nothing is
                    // written.
                    if (temporaryIndex != -1) {
                        step = 0;
                        value1 = value2;
                        maxIndexToFix = temporaryIndex + 1;
                    } else {
                        step = 0;
                        maxIndexToFix = 0;
                    }
                }

                // Because the next pass reads data(i - 1), later passes start from the values
                // written here.
                for (int j = 0; j < maxIndexToFix; j++) {
                    // Position j in a run of n zeros gets value1 plus (j + 1) / (n + 1) of step,
                    // so the values are evenly spaced strictly between the two neighbours; for
                    // leading or trailing runs step is 0 and value1 is written unchanged.
                    callbacks.setData(j + i, value1 + ((j + 1f) / (maxIndexToFix + 1f)) * step);
                }
            }
        }
    }

    public String formatLength(boolean showUnits) {
        return Unit.formatDistance(getLengthCurrentDistanceUnit(), mLength, showUnits, true);
    }

    public String formatLengthsElevation(boolean showUnits) {
        String info = "";

        // Produces "flat / gain / loss", each distance formatted in its own current distance unit.
        info += Unit.formatDistance(getLengthElevationFlatCurrentDistanceUnit(), mLengthElevationFlat, showUnits, true);
        info += " / ";
        info += Unit.formatDistance(getLengthElevationGainCurrentDistanceUnit(), mLengthElevationGain, showUnits, true);
        info += " / ";
        info += Unit.formatDistance(getLengthElevationLossCurrentDistanceUnit(), mLengthElevationLoss, showUnits, true);

        return info;
    }

    public String formatPace() {
        if (hasTimeData()) {
            // The unit suffix comes from Unit's current short distance unit for mLength; without
            // time data there is no pace and the result is empty.
            return Unit.formatDuration(getPace(), true, false) + "/" + Unit.getInstance().getCurrentDistanceUnitsShort(mLength);
        } else {
            return "";
        }
    }

    public String formatPaceMovement() {
        if (hasTimeData()) {
            return Unit.formatDuration(getPaceMovement(), true, false) + "/" + Unit.getInstance().getCurrentDistanceUnitsShort(mLength);
        } else {
            return "";
        }
    }

    public String formatSpeedMovementAvg(boolean showUnits, boolean autoUnits) {
        if (hasTimeData()) {
            return Unit.formatSpeed(Unit.convertMetersPerSecondToCurrentSpeedUnits(mSpeedMovementAvg), showUnits, autoUnits);
        }

        return "";
    }

    public String formatDuration() {
        if (hasTimeData()) {
            return Unit.formatDuration(mDuration);
        } else {
            return "";
        }
    }

    public String formatDurationMovement() {
        if (hasTimeData()) {
            return Unit.formatDuration(mDurationMovement);
        } else {
            return "";
        }
    }

    public String formatElevationGain(boolean showUnits, boolean autoUnits) {
        String info = "";
        float elevationGain = getElevationGain();

        // A positive gain is always shown. A gain of exactly 0 is shown only when elevation data
        // exists and the track has at least two points, so a flat track reads as 0 while a track
        // with no elevation data yields an empty string.
        if (elevationGain > 0) {
            info = Unit.formatElevation(elevationGain, showUnits, autoUnits);
        } else if (elevationGain == 0) {
            // 0 = elevation data
            if (hasData(0) && mTrackPoints != null && mTrackPoints.size() > 1) {
                info = Unit.formatElevation(elevationGain, showUnits, autoUnits);
            }
        }

        return info;
    }

    public String formatElevationLoss(boolean showUnits, boolean autoUnits) {
        String info = "";
        float elevationLoss = getElevationLoss();

        // Loss is held as a negative number, so only values below 0 count as a real loss; exactly
        // 0 follows the same elevation-data and two-point check as the gain.
        if (elevationLoss < 0) {
            info = Unit.formatElevation(elevationLoss, showUnits, autoUnits);
        } else if (elevationLoss == 0) {
            // 0 = elevation data
            if (hasData(0) && mTrackPoints != null && mTrackPoints.size() > 1) {
                info = Unit.formatElevation(elevationLoss, showUnits, autoUnits);
            }
        }

        return info;
    }

    public String formatElevationDifference(boolean showUnits, boolean autoUnits) {
        String info = "";
        float elevationDifference = getElevationDifference();

        // Only a positive difference is formatted; zero or negative results give an empty string.
        if (elevationDifference > 0) {
            info = Unit.formatElevation(elevationDifference, showUnits, autoUnits);
        }

        return info;
    }

    public String formatDataAvg(int type, boolean showUnits, boolean autoUnits) {
        String info = "";
        float value = getDataAvg(type);

        // An average of exactly 0 is treated as no data and returns an empty string before any
        // unit formatting.
        if (value == 0) {
            return info;
        }

        // Only types 1 and 4 to 7 have a format here, so types 0, 2 and 3 always give an empty
        // string even when their average is non-zero.
        switch (type) {
            case 1: {
                info = Unit.formatSpeed(value, showUnits, autoUnits);
                break;
            }
            case 4: {
                info = Unit.formatCadence(value, showUnits, autoUnits);
                break;
            }
            case 5: {
                info = Unit.formatHeartrate(value, showUnits, autoUnits);
                break;
            }
            case 6: {
                info = Unit.formatPower(value, showUnits, autoUnits);
                break;
            }
            case 7: {
                info = Unit.formatTemperature(value, showUnits, autoUnits);
                break;
            }
        }

        return info;
    }

    public String formatDataMax(int type, boolean showUnits, boolean autoUnits) {
        String info = "";
        float value = getDataMax(type);

        // A maximum of 0 is treated as no data, so types whose real maximum is 0 return an empty
        // string.
        if (value == 0) {
            return info;
        }

        // Unlike formatDataAvg, every type from 0 to 7 has a matching formatter for the maximum.
        switch (type) {
            case 2: {
                info = Unit.formatElevationChange(value, showUnits, autoUnits);
                break;
            }
            case 0: {
                info = Unit.formatElevation(value, showUnits, autoUnits);
                break;
            }
            case 1: {
                info = Unit.formatSpeed(value, showUnits, autoUnits);
                break;
            }
            case 3: {
                info = Unit.formatSpeedChange(value, showUnits, autoUnits);
                break;
            }
            case 4: {
                info = Unit.formatCadence(value, showUnits, autoUnits);
                break;
            }
            case 5: {
                info = Unit.formatHeartrate(value, showUnits, autoUnits);
                break;
            }
            case 6: {
                info = Unit.formatPower(value, showUnits, autoUnits);
                break;
            }
            case 7: {
                info = Unit.formatTemperature(value, showUnits, autoUnits);
                break;
            }
        }

        return info;
    }

    public String formatDataMin(int type, boolean showUnits, boolean autoUnits) {
        String info = "";
        float value = getDataMin(type);

        // A minimum of exactly 0 is also read as no data, so a track whose lowest reading is 0
        // shows an empty minimum.
        if (value == 0) {
            return info;
        }

        switch (type) {
            case 2: {
                info = Unit.formatElevationChange(value, showUnits, autoUnits);
                break;
            }
            case 0: {
                info = Unit.formatElevation(value, showUnits, autoUnits);
                break;
            }
            case 1: {
                info = Unit.formatSpeed(value, showUnits, autoUnits);
                break;
            }
            case 3: {
                info = Unit.formatSpeedChange(value, showUnits, autoUnits);
                break;
            }
            case 4: {
                info = Unit.formatCadence(value, showUnits, autoUnits);
                break;
            }
            case 5: {
                info = Unit.formatHeartrate(value, showUnits, autoUnits);
                break;
            }
            case 6: {
                info = Unit.formatPower(value, showUnits, autoUnits);
                break;
            }
            case 7: {
                info = Unit.formatTemperature(value, showUnits, autoUnits);
                break;
            }
        }

        return info;
    }

    public void deleteGraphsFromCache(TracksFile file) {
        // Removes the cached image for each of the four graph pairs by key; the keys must match
        // the ones used when the graphs were cached.
        deleteGraphFromCache(file, "GRAPH_ELEVATION_SPEED");
        deleteGraphFromCache(file, "GRAPH_ELEVATION_CHANGE_SPEED_CHANGE");
        deleteGraphFromCache(file, "GRAPH_CADENCE_HEARTRATE");
        deleteGraphFromCache(file, "GRAPH_POWER_TEMPERATURE");
    }

    public void deletePreviewFromCache(TracksFile file) {
        if (file != null) {
            // With a null file or a null cache path nothing happens; the boolean from File.delete
            // is ignored, so a missing file is not reported.
            String cachePath = getGraphOrPreviewCachePath(file, "PREVIEW");

            if (cachePath != null) {
                File cachePathFile = new File(cachePath);
                cachePathFile.delete();
            }
        }
    }

    public void copyMapResources(Track track) {
        // Only references are assigned, so both tracks end up sharing the same polyline and marker
        // lists.
        track.mPolylines = mPolylines;
        track.mPolylinesOutlines = mPolylinesOutlines;
        track.mDataPolylines = mDataPolylines;
        track.mDirectionMarkers = mDirectionMarkers;
        track.mDistanceMarkers = mDistanceMarkers;
        track.mStartMarker = mStartMarker;
        track.mStartBaseMarker = mStartBaseMarker;
        track.mEndMarker = mEndMarker;
        track.mEndBaseMarker = mEndBaseMarker;

        // The direction marker colour and the last marker distances are reset on the target rather
        // than taken from this track.
        track.mDirectionMarkersColor = 0;
        track.mLastDirectionMarkerDistance = 0;
        track.mLastDistanceMarkerDistance = 0;
    }

    public void copyMetadata(Track track) {
        // The strings are immutable, but mLinks is assigned by reference, so both tracks share one
        // links list.
        track.mName = mName;
        track.mDesc = mDesc;
        track.mCmt = mCmt;
        track.mSrc = mSrc;
        track.mLinks = mLinks;
        track.mNumber = mNumber;
        track.mType = mType;
    }

    public void copyData(Track track) {
        // The colour settings go from this track onto the given track.
        track.mCustomColor = mCustomColor;
        track.mColor = mColor;

        mLinks = new ArrayList<>();
        mLinks.addAll(track.mLinks);

        mTrackPoints = new ArrayList<>();
        mTrackPoints.addAll(track.mTrackPoints);

        mSegments = new ArrayList<>();
        mSegments.addAll(track.mSegments);
    }
}
