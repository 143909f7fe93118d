/*
 * Combines a list of loaded TracksFile objects so that the tracks, routes and waypoints of many
 * files can be handled as one set. It sums or reduces per-file statistics and formats them through
 * Unit, passes map and preview work on to each file, and resolves GlobalTracksFilesIndex values to
 * elements. mTracksFiles keeps the files in order, and mTracksFilesIndices groups runs of them: a
 * key is a tracks file index, its value is the list position where that group starts, and the
 * group runs until the next position that appears as a value. Both structures must change
 * together, because every lookup, count and previous/next step walks a group this way.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.app.Activity;
import android.view.ContextThemeWrapper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.enumeration.TrackLineDataGradientMode;
import com.velsarel.android.app.gpxviewer.enumeration.TrackType;
import com.velsarel.android.app.gpxviewer.fragment.SearchResultsFragment;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.wrapper.MapWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Container for track files
 */
public class TracksFiles {
    public final static int MODE_DATA = 1;
    public final static int MODE_METADATA = 4;

    /**
     * Bit flags combined in the matchMode argument of searchFulltext; TRACKS_FLAG selects matching
     * against tracks.
     */
    public final static int TRACKS_FLAG    = 1;
    /**
     * Because + binds tighter than <<, this evaluates as 1 << 2, so the flag is 4 and shares no
     * bit with TRACKS_FLAG; a matchMode of 5 searches both tracks and waypoints.
     */
    public final static int WAYPOINTS_FLAG = 1 << 1 + 1;

    /**
     * List order is the flat order used by position lookups such as getTrackPosition,
     * getTrackIndex(int) and getWaypointPosition, and by fixTrackNames numbering; group boundaries
     * are the positions stored as values of mTracksFilesIndices.
     */
    public ArrayList<TracksFile> mTracksFiles = new ArrayList<>();
    // Tracks file index -> position of its first tracks file in mTracksFiles
    public HashMap<Integer, Integer> mTracksFilesIndices = new HashMap<>();

    /***********************************************************************************************
     * Public methods
     **********************************************************************************************/

    /**
     * Get track marker index that is stored in marker id.
     *
     * @param markerId Marker id
     * @return GlobalTrackIndex.
     */
    public static GlobalTracksFilesIndex getTrackMarkerIndex(String markerId) {
        // Track marker ids carry the global index in front of a "|" separator; everything from the
        // first "|" onward is ignored here.
        return getMarkerIndex(markerId, "|");
    }

    /**
     * Get waypoint marker index that is stored in marker id.
     *
     * @param markerId Marker id
     * @return GlobalTrackIndex.
     */
    public static GlobalTracksFilesIndex getWaypointMarkerIndex(String markerId) {
        // Same parsing as for track markers but split at "#"; an id with no "#", or with "#" as
        // its first character, yields null.
        return getMarkerIndex(markerId, "#");
    }

    /**
     * Clear.
     *
     * @param mapWrapper Map wrapper
     */
    public void clear(@NonNull MapWrapper mapWrapper) {
        // Each file removes its own map objects through the wrapper before the list is emptied;
        // after mTracksFiles.clear() the files can no longer be reached from this container.
        for (int i = 0; i < mTracksFiles.size(); i++) {
            mTracksFiles.get(i).clear(mapWrapper);
        }

        mTracksFiles.clear();
    }

    /**
     * Unlike clear, keeps the files in the list and only forwards to each file; a null wrapper is
     * passed through unchanged.
     */
    public void clearMapResources(@Nullable MapWrapper mapWrapper) {
        for (int i = 0; i < mTracksFiles.size(); i++) {
            mTracksFiles.get(i).clearMapResources(mapWrapper);
        }
    }

    /**
     * Forwards to each file without any map wrapper; the list and the grouping map are left
     * untouched.
     */
    public void clearMapResourcesOnlyNull() {
        for (int i = 0; i < mTracksFiles.size(); i++) {
            mTracksFiles.get(i).clearMapResourcesOnlyNull();
        }
    }

    /**
     * Numbers tracks starting from 1.
     */
    public void fixTrackNames(ContextThemeWrapper context) {
        fixTrackNames(context, 0);
    }

    /**
     * One running counter is shared by all files in list order and pre-incremented, so the first
     * track gets offset + 1. With offset 2 and files holding 3 and 1 tracks, the numbers are 3, 4,
     * 5 and 6. Unlike generatePreviews, numbering never restarts at a group boundary.
     */
    public void fixTrackNames(ContextThemeWrapper context, int offset) {
        int trackNumber = offset;

        for (int i = 0; i < mTracksFiles.size(); i++) {
            ArrayList<Track> tracks = mTracksFiles.get(i).mTracks;

            for (int j = 0; j < tracks.size(); j++) {
                Track track = tracks.get(j);
                track.fixTrackName(context, mTracksFiles.get(i), ++trackNumber);
            }
        }
    }

    /**
     * The dataType codes follow the format switches: 0 elevation, 1 speed, 2 elevation change, 3
     * speed change, 4 cadence, 5 heart rate, 6 power, 7 temperature. Averages are formatted only
     * for 1 and 4 to 7, so 0, 2, 3 and unknown codes give an empty string.
     */
    public String formatDataAvg(int dataType, boolean addUnit, boolean shortUnit) {
        float data = getDataAvg(dataType);
        // An average of exactly zero gives an empty string instead of a formatted zero. This
        // includes the 0 that getDataAvg returns when no file has the data.
        if (data == 0)
            return "";

        switch (dataType) {
            case 1:
                return Unit.formatSpeed(data, addUnit, shortUnit);

            case 4:
                return Unit.formatCadence(data, addUnit, shortUnit);

            case 5:
                return Unit.formatHeartrate(data, addUnit, shortUnit);

            case 6:
                return Unit.formatPower(data, addUnit, shortUnit);

            case 7:
                return Unit.formatTemperature(data, addUnit, shortUnit);
        }

        return "";
    }

    /**
     * Formats the largest value across all files for any code from 0 to 7; unknown codes return an
     * empty string.
     */
    public String formatDataMax(int dataType, boolean addUnit, boolean shortUnit) {
        float data = getDataMax(dataType);
        // A maximum of exactly zero is shown as an empty string.
        if (data == 0)
            return "";

        switch (dataType) {
            case 0:
                return Unit.formatElevation(data, addUnit, shortUnit);

            case 1:
                return Unit.formatSpeed(data, addUnit, shortUnit);

            case 2:
                return Unit.formatElevationChange(data, addUnit, shortUnit);

            case 3:
                return Unit.formatSpeedChange(data, addUnit, shortUnit);

            case 4:
                return Unit.formatCadence(data, addUnit, shortUnit);

            case 5:
                return Unit.formatHeartrate(data, addUnit, shortUnit);

            case 6:
                return Unit.formatPower(data, addUnit, shortUnit);

            case 7:
                return Unit.formatTemperature(data, addUnit, shortUnit);
        }

        return "";
    }

    /**
     * Mirrors formatDataMax but uses the smallest value across files; a minimum of exactly zero
     * also yields an empty string.
     */
    public String formatDataMin(int dataType, boolean addUnit, boolean shortUnit) {
        float data = getDataMin(dataType);
        if (data == 0)
            return "";

        switch (dataType) {
            case 0:
                return Unit.formatElevation(data, addUnit, shortUnit);

            case 1:
                return Unit.formatSpeed(data, addUnit, shortUnit);

            case 2:
                return Unit.formatElevationChange(data, addUnit, shortUnit);

            case 3:
                return Unit.formatSpeedChange(data, addUnit, shortUnit);

            case 4:
                return Unit.formatCadence(data, addUnit, shortUnit);

            case 5:
                return Unit.formatHeartrate(data, addUnit, shortUnit);

            case 6:
                return Unit.formatPower(data, addUnit, shortUnit);

            case 7:
                return Unit.formatTemperature(data, addUnit, shortUnit);
        }

        return "";
    }

    public String formatDuration() {
        float duration = getDuration();
        // The total is the sum over files, and only a positive sum is formatted, so zero gives an
        // empty string.
        if (duration > 0) {
            return Unit.formatDuration(duration, false);
        } else {
            return "";
        }
    }

    public String formatDurationMovement() {
        float duration = getDurationMovement();
        // Gated on hasTimeData rather than on the value, so a movement duration of zero is still
        // formatted when any file has time data.
        return hasTimeData() ? Unit.formatDuration(duration) : "";
    }

    public String formatElevationDifference(boolean addUnit, boolean shortUnit) {
        float diff = getElevationDifference();
        // With no elevation data, getDataMax and getDataMin return their sentinels and the
        // difference comes out negative, so only a positive difference reaches the formatter.
        return diff > 0 ? Unit.formatElevation(diff, addUnit, shortUnit) : "";
    }

    /**
     * A zero gain is formatted only when elevation data (data type 0) exists, which separates a
     * flat result from a file that has no elevation at all.
     */
    public String formatElevationGain(boolean addUnit, boolean shortUnit) {
        float gain = getElevationGain();
        if (gain > 0) {
            return Unit.formatElevation(gain, addUnit, shortUnit);
        } else if (gain == 0 && hasData(0)) {
            return Unit.formatElevation(gain, addUnit, shortUnit);
        }
        return "";
    }

    /**
     * Loss is shown when the summed per-file losses are negative, or zero with elevation data
     * present; a positive sum returns an empty string.
     */
    public String formatElevationLoss(boolean addUnit, boolean shortUnit) {
        float loss = getElevationLoss();
        if (loss < 0) {
            return Unit.formatElevation(loss, addUnit, shortUnit);
        } else if (loss == 0 && hasData(0)) {
            return Unit.formatElevation(loss, addUnit, shortUnit);
        }
        return "";
    }

    /**
     * Always formats, even a zero length; formatDistance receives both the value converted to the
     * current distance unit and the raw meters.
     */
    public String formatLength(boolean addUnit) {
        float meters = getLength();
        return Unit.formatDistance(Unit.convertMetersToCurrentDistanceUnits(meters), meters, addUnit, true);
    }

    /**
     * Sums the flat, climbing and descending lengths of every track, converts each total to the
     * current distance unit, and joins them as "flat / gain / loss".
     */
    public String formatLengthsElevation(boolean addUnit) {
        float flatTotal = 0;
        float gainTotal = 0;
        float lossTotal = 0;

        for (TracksFile tracksFile : mTracksFiles) {
            // Files whose track list is null add nothing to the totals.
            if (tracksFile.mTracks != null) {
                for (Track track : tracksFile.mTracks) {
                    flatTotal += track.mLengthElevationFlat;
                    gainTotal += track.mLengthElevationGain;
                    lossTotal += track.mLengthElevationLoss;
                }
            }
        }

        float flat = Unit.convertMetersToCurrentDistanceUnits(flatTotal);
        float gain = Unit.convertMetersToCurrentDistanceUnits(gainTotal);
        float loss = Unit.convertMetersToCurrentDistanceUnits(lossTotal);

        String lenFlat = Unit.formatDistance(flat, flatTotal, addUnit, true);
        String lenGain = Unit.formatDistance(gain, gainTotal, addUnit, true);
        String lenLoss = Unit.formatDistance(loss, lossTotal, addUnit, true);

        return lenFlat + " / " + lenGain + " / " + lenLoss;
    }

    public String formatPace() {
        // Pace is duration per current distance unit followed by the short unit label, so 3600
        // over 10 units gives 360 per unit. It is empty when no file has time data.
        return hasTimeData() ? Unit.formatDuration(getPace(), true, false) + "/" + Unit.getInstance().getCurrentDistanceUnitsShort(getLength()) : "";
    }

    public String formatPaceMovement() {
        // Same shape as formatPace, but the value comes from getPaceMovement, which divides the
        // movement duration.
        return hasTimeData() ? Unit.formatDuration(getPaceMovement(), true, false) + "/" + Unit.getInstance().getCurrentDistanceUnitsShort(getLength()) : "";
    }

    public String formatSpeedMovementAvg(boolean addUnit, boolean shortUnit) {
        // The value of getSpeedMovementAvg is passed to convertMetersPerSecondToCurrentSpeedUnits,
        // so length over movement duration is treated as meters per second.
        return hasTimeData() ? Unit.formatSpeed(Unit.convertMetersPerSecondToCurrentSpeedUnits(getSpeedMovementAvg()), addUnit, shortUnit) : "";
    }

    /**
     * Forwards graph generation to each file in list order.
     */
    public void generateGraphs(@NonNull Activity activity) {
        for (int i = 0; i < mTracksFiles.size(); i++) {
            mTracksFiles.get(i).generateGraphs(activity);
        }
    }

    /**
     * Numbers previews starting from 0.
     */
    public void generatePreviews(Activity activity) {
        generatePreviews(activity, 0);
    }

    /**
     * Numbering restarts at every group start after the first. Example: offset 3, groups starting
     * at positions 0 and 2, and files holding 2, 1 and 4 tracks give the files start numbers 3, 5
     * and 0.
     */
    public void generatePreviews(Activity activity, int offset) {
        int trackNumber = offset;

        for (int i = 0; i < mTracksFiles.size(); i++) {
            // The first group keeps the given offset, every following group starts from zero
            if (mTracksFilesIndices.containsValue(i)) {
                // Zeroing offset here is what lets only the first group keep it; from then on
                // every group start resets trackNumber instead.
                if (offset > 0) {
                    offset = 0;
                } else {
                    trackNumber = 0;
                }
            }

            // The file receives the number of its first track, and the counter then advances by
            // its track count, so files inside one group continue each other's numbering.
            mTracksFiles.get(i).generatePreviews(activity, trackNumber);
            trackNumber += mTracksFiles.get(i).mTracks.size();
        }
    }

    /**
     * Averages the per-file averages without weighting and skips files that lack the data. Files
     * averaging 10 and 20 give 15 whatever their lengths; with no data at all the result is 0.
     */
    public float getDataAvg(int dataType) {
        float total = 0;
        int count = 0;

        for (TracksFile tf : mTracksFiles) {
            if (tf.hasData(dataType)) {
                total += tf.getDataAvg(dataType);
                count++;
            }
        }

        return count > 0 ? total / count : 0;
    }

    public float getDataColorMax(int dataType) {
        // Uses the gradient mode currently set in AppSettings.
        return getDataColorMax(dataType, AppSettings.getInstance().mTrackLineDataGradientMode);
    }

    /**
     * Upper end of the colour scale. In FIXED mode, in DYNAMIC mode without data, and in
     * CUSTOM_FIXED mode it is min + slice × colour count; otherwise it is the real data maximum.
     * Example in CUSTOM_FIXED with min 0, max 100 and 5 colours: slice 20, so the upper end is 0 +
     * 20 × 5 = 100.
     */
    public float getDataColorMax(int dataType, TrackLineDataGradientMode gradient) {
        int[] colors = AppSettings.getInstance().getTrackLineDataColors();
        // && binds tighter than ||, so the first branch covers FIXED, or DYNAMIC with no data for
        // this type.
        return (gradient == TrackLineDataGradientMode.FIXED || !hasData(dataType) && gradient == TrackLineDataGradientMode.DYNAMIC) ? getDataColorMin(dataType, gradient) + getDataColorSlice(dataType, gradient) * colors.length :
                gradient == TrackLineDataGradientMode.CUSTOM_FIXED ? AppSettings.getInstance().mTrackLineDataGradientModeMinValue + getDataColorSlice(dataType, gradient) * colors.length : getDataMax(dataType);
    }

    public float getDataColorMin(int dataType) {
        // Uses the gradient mode currently set in AppSettings.
        return getDataColorMin(dataType, AppSettings.getInstance().mTrackLineDataGradientMode);
    }

    /**
     * Lower end of the colour scale. It is the per-type default from AppSettings in FIXED mode or
     * in DYNAMIC mode without data. In CUSTOM_FIXED it is the custom minimum, and otherwise it is
     * the smallest value found in the files.
     */
    public float getDataColorMin(int dataType, TrackLineDataGradientMode gradient) {
        return (gradient == TrackLineDataGradientMode.FIXED || !hasData(dataType) && gradient == TrackLineDataGradientMode.DYNAMIC) ? AppSettings.getInstance().getTrackDataColorMin(dataType) :
                gradient == TrackLineDataGradientMode.CUSTOM_FIXED ? AppSettings.getInstance().mTrackLineDataGradientModeMinValue : getDataMin(dataType);
    }

    public float getDataColorSlice(int dataType) {
        // Uses the gradient mode currently set in AppSettings.
        return getDataColorSlice(dataType, AppSettings.getInstance().mTrackLineDataGradientMode);
    }

    /**
     * Width of one colour band. In the data-driven case the value range is split evenly over the
     * colours, so min 200 and max 700 with 5 colours gives 100 per band. CUSTOM_FIXED uses the
     * custom maximum minus getDataColorMin instead.
     */
    public float getDataColorSlice(int dataType, TrackLineDataGradientMode gradient) {
        int[] colors = AppSettings.getInstance().getTrackLineDataColors();
        return (gradient == TrackLineDataGradientMode.FIXED || !hasData(dataType) && gradient == TrackLineDataGradientMode.DYNAMIC) ? AppSettings.getInstance().getTrackDataColorSlice(dataType) :
                gradient == TrackLineDataGradientMode.CUSTOM_FIXED ? (AppSettings.getInstance().mTrackLineDataGradientModeMaxValue - getDataColorMin(dataType, gradient)) / colors.length : (getDataMax(dataType) - getDataMin(dataType)) / colors.length;
    }

    public float getDataMax(int dataType) {
        // Starts at -Float.MAX_VALUE, which stays the result when no file has this data type.
        float dataMax = -Float.MAX_VALUE;

        for (TracksFile tf : mTracksFiles) {
            if (tf.hasData(dataType)) {
                float tmpMax = tf.getDataMax(dataType);
                if (tmpMax > dataMax) {
                    dataMax = tmpMax;
                }
            }
        }

        return dataMax;
    }

    public float getDataMin(int dataType) {
        // Starts at Float.MAX_VALUE, which stays the result when no file has this data type.
        float dataMin = Float.MAX_VALUE;

        for (TracksFile tf : mTracksFiles) {
            if (tf.hasData(dataType)) {
                float tmpMin = tf.getDataMin(dataType);
                if (tmpMin < dataMin) {
                    dataMin = tmpMin;
                }
            }
        }

        return dataMin;
    }

    public float getDuration() {
        float duration = 0;

        // Plain sum of each file's duration, including files without time data.
        for (TracksFile tf : mTracksFiles) {
            duration += tf.getDuration();
        }

        return duration;
    }

    public float getDurationMovement() {
        float duration = 0;

        for (TracksFile tf : mTracksFiles) {
            duration += tf.getDurationMovement();
        }

        return duration;
    }

    public float getElevationDifference() {
        // The range between the data type 0 extremes, which are already in the current
        // elevation unit.
        return getDataMax(0) - getDataMin(0);
    }

    public float getElevationGain() {
        float elevationGain = 0;

        // Plain sum over files. The result is zero both for flat tracks and for files without
        // elevation; the format methods tell these apart with hasData(0).
        for (TracksFile tf : mTracksFiles) {
            elevationGain += tf.getElevationGain();
        }

        return elevationGain;
    }

    public float getElevationLoss() {
        float elevationLoss = 0;

        for (TracksFile tf : mTracksFiles) {
            elevationLoss += tf.getElevationLoss();
        }

        return elevationLoss;
    }

    public float getLength() {
        float length = 0;

        // Summed over files; formatLength treats the total as meters.
        for (TracksFile tf : mTracksFiles) {
            length += tf.getLength();
        }

        return length;
    }

    public float getPace() {
        // Duration divided by the length converted to the current distance unit; 0 when no file
        // has time data.
        return hasTimeData() ? getDuration() / Unit.convertMetersToCurrentDistanceUnits(getLength()) : 0;
    }

    public float getPaceMovement() {
        return hasTimeData() ? getDurationMovement() / Unit.convertMetersToCurrentDistanceUnits(getLength()) : 0;
    }

    public float getSpeedMovementAvg() {
        // Length over movement duration, with no time-data check here; formatSpeedMovementAvg
        // checks hasTimeData before calling it.
        return getLength() / getDurationMovement();
    }

    /**
     * Get track by global track index.
     *
     * @param trackIndex Global track index
     * @return Track
     */
    @Nullable
    public Track getTrack(GlobalTracksFilesIndex trackIndex) {
        // A null index and a key missing from mTracksFilesIndices both lead to null; the value
        // found is the list position where the group starts.
        Integer tracksFilesIndicesIndex = trackIndex != null ? mTracksFilesIndices.get(trackIndex.mTracksFileIndex) : null;
        if (tracksFilesIndicesIndex != null) {
            int trackIndexElementIndex = trackIndex.mElementIndex;

            // Walks the group: the start position is always included, and later positions are
            // included until one that is itself a group start. Example: a group starts at 2, file
            // 2 has 3 tracks and file 3 has 4. Element 5 misses file 2 and becomes 2, then returns
            // track 2 of file 3.
            for (int i = tracksFilesIndicesIndex; i < mTracksFiles.size() && (i == tracksFilesIndicesIndex || !mTracksFilesIndices.containsValue(i)); i++) {
                ArrayList<Track> tmpTracks = mTracksFiles.get(i).mTracks;

                int tracksCount = tmpTracks.size();
                // A negative element index never matches, so it falls through every file and gives
                // null.
                if (trackIndexElementIndex < tracksCount && trackIndexElementIndex >= 0) {
                    return tmpTracks.get(trackIndexElementIndex);
                } else {
                    trackIndexElementIndex -= tracksCount;
                }
            }
        }

        return null;
    }

    @Nullable
    public Track getTrackByMarkerId(int markerId) {
        // Asks each file in list order and returns the first match, so the earlier file wins if
        // two files report the same marker id.
        for (int i = 0; i < mTracksFiles.size(); i++) {
            Track track = mTracksFiles.get(i).getTrackByMarkerId(markerId);
            if (track != null) {
                return track;
            }
        }

        return null;
    }

    @Nullable
    public Track getTrackByPolylineId(int polylineId) {
        // Same first-match search as getTrackByMarkerId, keyed by polyline id.
        for (int i = 0; i < mTracksFiles.size(); i++) {
            Track track = mTracksFiles.get(i).getTrackByPolylineId(polylineId);
            if (track != null) {
                return track;
            }
        }

        return null;
    }

    /**
     * Get global track index of first track.
     *
     * @return GlobalTrackIndex
     */
    @Nullable
    public GlobalTracksFilesIndex getTrackFirstIndex() {
        // Check if any track exist
        if (getTracksCount() == 0) {
            return null;
        }

        // Starts from the largest key and moves down to any smaller key whose group holds tracks;
        // the element index stays 0, the first track of that group.
        int firstTrackFileIndex = getLastTracksFileIndex();
        GlobalTracksFilesIndex firstTrackIndex = new GlobalTracksFilesIndex(firstTrackFileIndex, 0);

        // HashMap key order is unspecified, so every key is compared instead of stopping early.
        for (int tracksFilesIndex : mTracksFilesIndices.keySet()) {
            if (tracksFilesIndex < firstTrackIndex.mTracksFileIndex && getTracksCount(tracksFilesIndex) > 0) {
                firstTrackIndex.mTracksFileIndex = tracksFilesIndex;
            }
        }

        return firstTrackIndex;
    }

    /**
     * Get global track index for the track.
     *
     * @param track Track
     * @return GlobalTrackIndex
     */
    @Nullable
    public GlobalTracksFilesIndex getTrackIndex(Track track) {
        // Tries every group. Within a group the offset grows by the track counts of earlier files,
        // so the result addresses the track across the whole group. In a group whose first file
        // has 3 tracks, track 1 of the second file gets element index 4.
        for (int tracksFileIndex : mTracksFilesIndices.keySet()) {
            Integer tracksFilesIndicesIndex = mTracksFilesIndices.get(tracksFileIndex);

            if (tracksFilesIndicesIndex != null) {
                GlobalTracksFilesIndex trackIndex = new GlobalTracksFilesIndex(tracksFileIndex, 0);

                for (int i = tracksFilesIndicesIndex; i < mTracksFiles.size() && (i == tracksFilesIndicesIndex || !mTracksFilesIndices.containsValue(i)); i++) {
                    ArrayList<Track> tmpTracks = mTracksFiles.get(i).mTracks;

                    // indexOf compares with equals, so the first equal track in the group is the
                    // one reported.
                    int trackIdx = tmpTracks.indexOf(track);
                    int trackIndexElementIndex = trackIndex.mElementIndex;

                    if (trackIdx > -1) {
                        trackIndex.mElementIndex += trackIdx;
                        return trackIndex;
                    }

                    trackIndexElementIndex += mTracksFiles.get(i).mTracks.size();
                    trackIndex.mElementIndex = trackIndexElementIndex;
                }
            }
        }

        return null;
    }

    /**
     * Get global track index for the track at given overall position.
     *
     * @param position Overall position in all tracks
     * @return GlobalTrackIndex
     */
    @Nullable
    public GlobalTracksFilesIndex getTrackIndex(int position) {
        // Counts tracks across mTracksFiles in list order, ignoring groups, then converts the
        // found track through getTrackIndex(Track). With files of 2 and 3 tracks, position 3
        // selects track 1 of the second file.
        if (position > -1) {
            for (int i = 0; i < mTracksFiles.size(); i++) {
                ArrayList<Track> tracks = mTracksFiles.get(i).mTracks;

                int tracksCount = tracks.size();
                if (position < tracksCount) {
                    return getTrackIndex(tracks.get(position));
                }

                position -= tracksCount;
            }
        }

        return null;
    }

    /**
     * Get global track index of last track.
     *
     * @return GlobalTrackIndex
     */
    @Nullable
    public GlobalTracksFilesIndex getTrackLastIndex() {
        // Check if any track exist
        if (getTracksCount() == 0) {
            return null;
        }

        // Mirrors getTrackFirstIndex: starts from the smallest key and moves up to the largest key
        // whose group has tracks.
        int firstTrackFileIndex = getFirstTracksFileIndex();
        GlobalTracksFilesIndex lastTrackIndex = new GlobalTracksFilesIndex(firstTrackFileIndex, 0);
        // Remembers where the chosen group starts in the list, so the count below begins there.
        Integer tracksFilesIndicesIndex = mTracksFilesIndices.get(firstTrackFileIndex);

        for (int tracksFilesIndex : mTracksFilesIndices.keySet()) {
            if (tracksFilesIndex > lastTrackIndex.mTracksFileIndex && getTracksCount(tracksFilesIndex) > 0) {
                lastTrackIndex.mTracksFileIndex = tracksFilesIndex;
                tracksFilesIndicesIndex = mTracksFilesIndices.get(tracksFilesIndex);
            }
        }

        if (tracksFilesIndicesIndex != null) {
            int tracksCount = 0;

            // Counts every track from that start position to the end of the list, without stopping
            // at the next group start, then steps back one; 2 and 3 tracks give element index 4.
            for (int i = tracksFilesIndicesIndex; i < mTracksFiles.size(); i++) {
                tracksCount += mTracksFiles.get(i).mTracks.size();
                lastTrackIndex.mElementIndex = tracksCount;
            }

            // When nothing was counted, the element index keeps the 0 written inside the loop.
            if (tracksCount > 0) {
                lastTrackIndex.mElementIndex = tracksCount - 1;
            }
        }

        return lastTrackIndex;
    }

    /**
     * Get the northeasternmost position of tracks and waypoints.
     *
     * @param index Track index or null to select all tracks and waypoints
     * @return LatLng
     */
    @Nullable
    public LatLng getTrackNortheastWithWaypoints(@Nullable GlobalTracksFilesIndex index) {
        // For a non-null index, only the track identical to the resolved one is measured. If the
        // index resolves to nothing, no track matches and waypoints are skipped, so the result is
        // null.
        Track indexTrack = getTrack(index);
        LatLng northeast = null;

        for (int j = 0; j < mTracksFiles.size(); j++) {
            TracksFile tracksFile = mTracksFiles.get(j);

            // Hidden files and hidden tracks are left out; the running corner is passed through
            // each track's getTrackNortheast in turn.
            if (tracksFile.mTracksVisible) {
                ArrayList<Track> tracks = tracksFile.mTracks;

                for (Track track : tracks) {
                    if (track.mVisible && (index == null || track == indexTrack)) {
                        northeast = track.getTrackNortheast(northeast);
                    }
                }
            }
        }

        // Waypoints are included only when all tracks are selected and AppSettings has waypoints
        // shown.
        if (index == null && AppSettings.getInstance().mShowWaypoints) {
            for (int j = 0; j < mTracksFiles.size(); j++) {
                TracksFile tracksFile = mTracksFiles.get(j);

                if (tracksFile.mWaypointsVisible) {
                    ArrayList<Waypoint> waypoints = tracksFile.mWaypoints;

                    for (Waypoint waypoint : waypoints) {
                        if (waypoint.mVisible) {
                            LatLng waypointLatLng = waypoint.mLatLng;

                            // Latitude and longitude are maximised separately, so the corner can
                            // combine coordinates of different points; LatLng is immutable, so
                            // every update builds a new one.
                            if (northeast == null) {
                                northeast = waypointLatLng;
                            } else {
                                if (waypointLatLng.latitude > northeast.latitude) {
                                    northeast = new LatLng(waypointLatLng.latitude, northeast.longitude);
                                }
                                if (waypoint.mLatLng.longitude > northeast.longitude) {
                                    northeast = new LatLng(northeast.latitude, waypoint.mLatLng.longitude);
                                }
                            }
                        }
                    }
                }
            }
        }

        return northeast;
    }

    /**
     * Get global track index of the next track.
     *
     * @param trackIndex Track index
     * @return GlobalTrackIndex
     */
    @Nullable
    public GlobalTracksFilesIndex getTrackNextIndex(GlobalTracksFilesIndex trackIndex) {
        // Steps forward by one track, crossing into the next group with tracks when the current
        // group ends.
        return getTrackNextIndex(trackIndex, 1);
    }

    /**
     * Get global track index of the next visible track.
     *
     * @param trackIndex Track index
     * @return GlobalTrackIndex
     */
    @Nullable
    public GlobalTracksFilesIndex getTrackNextIndexVisible(GlobalTracksFilesIndex trackIndex) {
        // Repeats the step until it reaches a visible track in a file whose tracks are visible;
        // the index must not be null.
        return getTrackNextIndexVisible(trackIndex, 1);
    }

    /**
     * Get position of track. Overall position in all tracks.
     *
     * @param trackIndex Track index
     * @return Postion of track
     */
    public int getTrackPosition(GlobalTracksFilesIndex trackIndex) {
        // Resolves the global index to a track, then counts tracks across the whole list until an
        // equal one is met; an index that does not resolve gives -1.
        Track indexTrack = getTrack(trackIndex);

        if (indexTrack != null) {
            int trackPosition = 0;

            for (int j = 0; j < mTracksFiles.size(); j++) {
                ArrayList<Track> tracks = mTracksFiles.get(j).mTracks;

                for (int i = 0; i < tracks.size(); i++) {
                    Track track = tracks.get(i);

                    if (track.equals(indexTrack)) {
                        return trackPosition;
                    }

                    trackPosition++;
                }
            }
        }

        return -1;
    }

    /**
     * Get global track index of the previous track.
     *
     * @param trackIndex Track index
     * @return GlobalTrackIndex
     */
    @Nullable
    public GlobalTracksFilesIndex getTrackPrevIndex(GlobalTracksFilesIndex trackIndex) {
        // Steps backward; leaving a group lands on the last track of the previous group that has
        // tracks.
        return getTrackNextIndex(trackIndex, -1);
    }

    /**
     * Get global track index of the previous visible track.
     *
     * @param trackIndex Track index
     * @return GlobalTrackIndex
     */
    @Nullable
    public GlobalTracksFilesIndex getTrackPrevIndexVisible(GlobalTracksFilesIndex trackIndex) {
        // Backward counterpart of getTrackNextIndexVisible, skipping hidden tracks and tracks of
        // hidden files.
        return getTrackNextIndexVisible(trackIndex, -1);
    }

    /**
     * Get the southwesternmost position of tracks and waypoints.
     *
     * @param index Track index or null to select all tracks and waypoints
     * @return LatLng
     */
    @Nullable
    public LatLng getTrackSouthwestWithWaypoints(@Nullable GlobalTracksFilesIndex index) {
        // Mirror of getTrackNortheastWithWaypoints, using minima instead of maxima.
        Track indexTrack = getTrack(index);
        LatLng southwest = null;

        for (int j = 0; j < mTracksFiles.size(); j++) {
            TracksFile tracksFile = mTracksFiles.get(j);

            if (tracksFile.mTracksVisible) {
                ArrayList<Track> tracks = tracksFile.mTracks;

                for (Track track : tracks) {
                    if (track.mVisible && (index == null || track == indexTrack)) {
                        southwest = track.getTrackSouthwest(southwest);
                    }
                }
            }
        }

        if (index == null && AppSettings.getInstance().mShowWaypoints) {
            for (int j = 0; j < mTracksFiles.size(); j++) {
                TracksFile tracksFile = mTracksFiles.get(j);

                if (tracksFile.mWaypointsVisible) {
                    ArrayList<Waypoint> waypoints = tracksFile.mWaypoints;

                    for (Waypoint waypoint : waypoints) {
                        if (waypoint.mVisible) {
                            LatLng waypointLatLng = waypoint.mLatLng;

                            // Latitude and longitude are minimised separately, so the corner need
                            // not be an actual point.
                            if (southwest == null) {
                                southwest = waypointLatLng;
                            } else {
                                if (waypointLatLng.latitude < southwest.latitude) {
                                    southwest = new LatLng(waypointLatLng.latitude, southwest.longitude);
                                }
                                if (waypoint.mLatLng.longitude < southwest.longitude) {
                                    southwest = new LatLng(southwest.latitude, waypoint.mLatLng.longitude);
                                }
                            }
                        }
                    }
                }
            }
        }

        return southwest;
    }

    /**
     * Get number of all tracks and routes.
     *
     * @return Tracks count
     */
    public int getTracksCount() {
        // Invisible tracks are counted too.
        return getTracksCount(true);
    }

    /**
     * Get number of all tracks and routes.
     *
     * @param includingInvisibles   Including invisible tracks flag
     * @return Tracks count
     */
    public int getTracksCount(boolean includingInvisibles) {
        // Only the TRACK and ROUTE types are summed, for every file in the list.
        int tracksCount = 0;

        for (int i = 0; i < mTracksFiles.size(); i++) {
            tracksCount += mTracksFiles.get(i).getTrackCount(TrackType.TRACK, includingInvisibles);
            tracksCount += mTracksFiles.get(i).getTrackCount(TrackType.ROUTE, includingInvisibles);
        }

        return tracksCount;
    }

    /**
     * Get number of all tracks of given type.
     *
     * @param trackType Track type
     * @return Tracks count
     */
    public int getTracksCount(TrackType trackType) {
        // Invisible tracks are counted too.
        return getTracksCount(trackType, true);
    }

    /**
     * Get number of all tracks of given type.
     *
     * @param trackType             Track type
     * @param includingInvisibles   Including invisible tracks flag
     * @return Tracks count
     */
    public int getTracksCount(TrackType trackType, boolean includingInvisibles) {
        int tracksCount = 0;

        for (int i = 0; i < mTracksFiles.size(); i++) {
            tracksCount += mTracksFiles.get(i).getTrackCount(trackType, includingInvisibles);
        }

        return tracksCount;
    }

    /**
     * Get number of all tracks stored in given tracks file.
     *
     * @param tracksFileIndex Tracks file index
     * @return Tracks count
     */
    public int getTracksCount(int tracksFileIndex) {
        // Invisible tracks are counted too.
        return getTracksCount(tracksFileIndex, true);
    }

    /**
     * Get number of all tracks stored in given tracks file.
     *
     * @param tracksFileIndex       Tracks file index
     * @param includingInvisibles   Including invisible tracks flag
     * @return Tracks count
     */
    public int getTracksCount(int tracksFileIndex, boolean includingInvisibles) {
        int tracksCount = 0;

        // An unknown key gives 0; otherwise tracks and routes are summed over the group's files,
        // stopping at the next group start.
        Integer tracksFilesIndicesIndex = mTracksFilesIndices.get(tracksFileIndex);
        if (tracksFilesIndicesIndex != null) {
            for (int i = tracksFilesIndicesIndex; i < mTracksFiles.size() && (i == tracksFilesIndicesIndex || !mTracksFilesIndices.containsValue(i)); i++) {
                tracksCount += mTracksFiles.get(i).getTrackCount(TrackType.TRACK, includingInvisibles);
                tracksCount += mTracksFiles.get(i).getTrackCount(TrackType.ROUTE, includingInvisibles);
            }
        }

        return tracksCount;
    }

    /**
     * Get tracks file for given file path.
     *
     * @param filePath File path
     * @return tracks file, null if file not found
     */
    public TracksFile getTracksFileForFilePath(String filePath) {
        // Exact string comparison; the first match in list order is returned.
        for (int i = 0; i < mTracksFiles.size(); i++) {
            if (mTracksFiles.get(i).mFilePath.equals(filePath)) {
                return mTracksFiles.get(i);
            }
        }

        return null;
    }

    /**
     * Get tracks file by global track index.
     *
     * @param trackIndex Global track index
     * @return Tracks file
     */
    @Nullable
    public TracksFile getTracksFileForTrack(GlobalTracksFilesIndex trackIndex) {
        // Same group walk as getTrack, but returns the file that holds the addressed track.
        Integer tracksFilesIndicesIndex = trackIndex != null ? mTracksFilesIndices.get(trackIndex.mTracksFileIndex) : null;
        if (tracksFilesIndicesIndex != null) {
            int trackIndexElementIndex = trackIndex.mElementIndex;

            for (int i = tracksFilesIndicesIndex; i < mTracksFiles.size() && (i == tracksFilesIndicesIndex || !mTracksFilesIndices.containsValue(i)); i++) {
                int tracksCount = mTracksFiles.get(i).mTracks.size();
                if (trackIndexElementIndex < tracksCount && trackIndexElementIndex >= 0) {
                    return mTracksFiles.get(i);
                } else {
                    trackIndexElementIndex -= tracksCount;
                }
            }
        }

        return null;
    }

    /**
     * Get tracks file containing given track.
     *
     * @param track Track
     * @return tracks file, null if track not found
     */
    @Nullable
    public TracksFile getTracksFileForTrack(Track track) {
        // Searches each file's track list with equals; the first file that contains the track
        // wins.
        for (int i = 0; i < mTracksFiles.size(); i++) {
            if (mTracksFiles.get(i).mTracks.contains(track)) {
                return mTracksFiles.get(i);
            }
        }

        return null;
    }

    /**
     * Get tracks file for given waypoint.
     *
     * @param waypointIndex Global waypoint index
     * @return tracks file, null if waypoint not found
     */
    @Nullable
    public TracksFile getTracksFileForWaypoint(GlobalTracksFilesIndex waypointIndex) {
        // Same group walk as getTrack, counting waypoints instead of tracks.
        Integer tracksFilesIndicesIndex = waypointIndex != null ? mTracksFilesIndices.get(waypointIndex.mTracksFileIndex) : null;
        if (tracksFilesIndicesIndex != null) {
            int waypointIndexElementIndex = waypointIndex.mElementIndex;

            for (int i = tracksFilesIndicesIndex; i < mTracksFiles.size() && (i == tracksFilesIndicesIndex || !mTracksFilesIndices.containsValue(i)); i++) {
                int waypointsCount = mTracksFiles.get(i).mWaypoints.size();
                if (waypointIndexElementIndex < waypointsCount && waypointIndexElementIndex >= 0) {
                    return mTracksFiles.get(i);
                } else {
                    waypointIndexElementIndex -= waypointsCount;
                }
            }
        }

        return null;
    }

    /**
     * Get tracks file containing given waypoint.
     *
     * @param waypoint Waypoint
     * @return tracks file, null if waypoint not found
     */
    @Nullable
    public TracksFile getTracksFileForWaypoint(Waypoint waypoint) {
        // Searches each file's waypoint list with equals; the first file that contains the
        // waypoint wins.
        for (int i = 0; i < mTracksFiles.size(); i++) {
            if (mTracksFiles.get(i).mWaypoints.contains(waypoint)) {
                return mTracksFiles.get(i);
            }
        }

        return null;
    }

    /**
     * Get waypoint by global waypoint index.
     *
     * @param waypointIndex Global waypoint index
     * @return Waypoint
     */
    @Nullable
    public Waypoint getWaypoint(GlobalTracksFilesIndex waypointIndex) {
        // Waypoint counterpart of getTrack: the element offset runs across the waypoints of all
        // files in the group. With files of 2 and 5 waypoints, element 3 returns waypoint 1 of the
        // second file.
        Integer tracksFilesIndicesIndex = waypointIndex != null ? mTracksFilesIndices.get(waypointIndex.mTracksFileIndex) : null;
        if (tracksFilesIndicesIndex != null) {
            int waypointIndexElementIndex = waypointIndex.mElementIndex;

            for (int i = tracksFilesIndicesIndex; i < mTracksFiles.size() && (i == tracksFilesIndicesIndex || !mTracksFilesIndices.containsValue(i)); i++) {
                ArrayList<Waypoint> tmpWaypoints = mTracksFiles.get(i).mWaypoints;

                int waypointsCount = tmpWaypoints.size();
                if (waypointIndexElementIndex < waypointsCount && waypointIndexElementIndex >= 0) {
                    return tmpWaypoints.get(waypointIndexElementIndex);
                } else {
                    waypointIndexElementIndex -= waypointsCount;
                }
            }
        }

        return null;
    }

    /**
     * Asks each file in list order; the first file reporting a waypoint for the marker id wins.
     */
    @Nullable
    public Waypoint getWaypointByMarkerId(int markerId) {
        for (int i = 0; i < mTracksFiles.size(); i++) {
            Waypoint waypoint = mTracksFiles.get(i).getWaypointByMarkerId(markerId);
            if (waypoint != null) {
                return waypoint;
            }
        }

        return null;
    }

    /**
     * Get global waypoint index of first waypoint.
     *
     * @return GlobalWaypointIndex
     */
    @Nullable
    public GlobalTracksFilesIndex getWaypointFirstIndex() {
        // Waypoints are counted without any visibility filter.
        if (getWaypointsCount() == 0) {
            return null;
        }

        // Same downward search as getTrackFirstIndex, using per-group waypoint counts.
        int firstWaypointFileIndex = getLastTracksFileIndex();
        GlobalTracksFilesIndex firstWaypointIndex = new GlobalTracksFilesIndex(firstWaypointFileIndex, 0);

        for (int tracksFilesIndex : mTracksFilesIndices.keySet()) {
            if (tracksFilesIndex < firstWaypointIndex.mTracksFileIndex && getWaypointsCount(tracksFilesIndex) > 0) {
                firstWaypointIndex.mTracksFileIndex = tracksFilesIndex;
            }
        }

        return firstWaypointIndex;
    }

    /**
     * Get global waypoint index for the waypoint.
     *
     * @param waypoint Waypoint
     * @return GlobalWaypointIndex
     */
    public GlobalTracksFilesIndex getWaypointIndex(Waypoint waypoint) {
        // The offset grows by each earlier file's waypoint count, so the result addresses the
        // waypoint across its whole group; a waypoint found in no group gives null.
        for (int tracksFileIndex : mTracksFilesIndices.keySet()) {
            Integer tracksFilesIndicesIndex = mTracksFilesIndices.get(tracksFileIndex);

            if (tracksFilesIndicesIndex != null) {
                GlobalTracksFilesIndex waypointIndex = new GlobalTracksFilesIndex(tracksFileIndex, 0);

                for (int i = tracksFilesIndicesIndex; i < mTracksFiles.size() && (i == tracksFilesIndicesIndex || !mTracksFilesIndices.containsValue(i)); i++) {
                    ArrayList<Waypoint> tmpWaypoints = mTracksFiles.get(i).mWaypoints;

                    int waypointIndexElementIndex = tmpWaypoints.indexOf(waypoint);

                    if (waypointIndexElementIndex > -1) {
                        waypointIndex.mElementIndex += waypointIndexElementIndex;
                        return waypointIndex;
                    }

                    waypointIndex.mElementIndex += mTracksFiles.get(i).mWaypoints.size();
                }
            }
        }

        return null;
    }

    /**
     * Get global waypoint index for the waypoint at given overall position.
     *
     * @param position Overall position in all waypoints
     * @return GlobalWaypointIndex
     */
    @Nullable
    public GlobalTracksFilesIndex getWaypointIndex(int position) {
        // Counts waypoints across the whole list in order, ignoring groups, then converts the
        // found waypoint through getWaypointIndex(Waypoint).
        if (position > -1) {
            for (int i = 0; i < mTracksFiles.size(); i++) {
                ArrayList<Waypoint> waypoints = mTracksFiles.get(i).mWaypoints;

                int waypointsCount = waypoints.size();
                if (position < waypointsCount) {
                    return getWaypointIndex(waypoints.get(position));
                }

                position -= waypointsCount;
            }
        }

        return null;
    }

    /**
     * Get global waypoint index of last waypoint.
     *
     * @return GlobalWaypointIndex
     */
    @Nullable
    public GlobalTracksFilesIndex getWaypointLastIndex() {
        if (getWaypointsCount() == 0) {
            return null;
        }

        // Same upward search as getTrackLastIndex, using per-group waypoint counts.
        int firstWaypointFileIndex = getFirstTracksFileIndex();
        GlobalTracksFilesIndex lastWaypointIndex = new GlobalTracksFilesIndex(firstWaypointFileIndex, 0);
        Integer tracksFilesIndicesIndex = mTracksFilesIndices.get(firstWaypointFileIndex);

        for (int tracksFilesIndex : mTracksFilesIndices.keySet()) {
            if (tracksFilesIndex > lastWaypointIndex.mTracksFileIndex && getWaypointsCount(tracksFilesIndex) > 0) {
                lastWaypointIndex.mTracksFileIndex = tracksFilesIndex;
                tracksFilesIndicesIndex = mTracksFilesIndices.get(tracksFilesIndex);
            }
        }

        if (tracksFilesIndicesIndex != null) {
            // Sums waypoints from the chosen group start to the end of the list, then steps back
            // one, so 4 waypoints give element index 3; a zero sum stays 0.
            for (int i = tracksFilesIndicesIndex; i < mTracksFiles.size(); i++) {
                lastWaypointIndex.mElementIndex += mTracksFiles.get(i).mWaypoints.size();
            }
            if (lastWaypointIndex.mElementIndex > 0) {
                lastWaypointIndex.mElementIndex--;
            }
        }

        return lastWaypointIndex;
    }

    /**
     * Get global waypoint index of the next waypoint.
     *
     * @param waypointIndex Waypoint index
     * @return GlobalWaypointIndex
     */
    @Nullable
    public GlobalTracksFilesIndex getWaypointNextIndex(GlobalTracksFilesIndex waypointIndex) {
        // Steps forward by one waypoint, moving to the next group with waypoints when the current
        // group ends.
        return getWaypointNextIndex(waypointIndex, 1);
    }

    /**
     * Get global waypoint index of the next visible waypoint.
     *
     * @param waypointIndex Waypoint index
     * @return GlobalWaypointIndex
     */
    @Nullable
    public GlobalTracksFilesIndex getWaypointNextIndexVisible(GlobalTracksFilesIndex waypointIndex) {
        // Skips hidden waypoints and the waypoints of files whose waypoints are hidden.
        return getWaypointNextIndexVisible(waypointIndex, 1);
    }

    /**
     * Get position of waypoint. Overall position in all waypoints.
     *
     * @param waypointIndex Waypoint index
     * @return Postion of waypoint
     */
    public int getWaypointPosition(GlobalTracksFilesIndex waypointIndex) {
        // Resolves the global index, then counts waypoints across the whole list until an equal
        // one is met; -1 when the index does not resolve.
        Waypoint indexWaypoint = getWaypoint(waypointIndex);

        if (indexWaypoint != null) {
            int trackPosition = 0;

            for (int j = 0; j < mTracksFiles.size(); j++) {
                ArrayList<Waypoint> waypoints = mTracksFiles.get(j).mWaypoints;

                for (int i = 0; i < waypoints.size(); i++) {
                    Waypoint waypoint = waypoints.get(i);

                    if (waypoint.equals(indexWaypoint)) {
                        return trackPosition;
                    }

                    trackPosition++;
                }
            }
        }

        return -1;
    }

    /**
     * Get global waypoint index of the previous waypoint.
     *
     * @param waypointIndex Waypoint index
     * @return GlobalWaypointIndex
     */
    @Nullable
    public GlobalTracksFilesIndex getWaypointPrevIndex(GlobalTracksFilesIndex waypointIndex) {
        // Steps backward; leaving a group lands on the last waypoint of the previous group that
        // has waypoints.
        return getWaypointNextIndex(waypointIndex, -1);
    }

    /**
     * Get global waypoint index of the previous visible waypoint.
     *
     * @param waypointIndex Waypoint index
     * @return GlobalWaypointIndex
     */
    @Nullable
    public GlobalTracksFilesIndex getWaypointPrevIndexVisible(GlobalTracksFilesIndex waypointIndex) {
        // Backward counterpart of getWaypointNextIndexVisible.
        return getWaypointNextIndexVisible(waypointIndex, -1);
    }

    /**
     * Get number of all waypoints.
     *
     * @return Number of all waypoints
     */
    public int getWaypointsCount() {
        // Every waypoint counts, whatever its visibility.
        int waypointsCount = 0;

        for (int i = 0; i < mTracksFiles.size(); i++) {
            waypointsCount += mTracksFiles.get(i).mWaypoints.size();
        }

        return waypointsCount;
    }

    /**
     * Get number of all waypoints stored in given tracks file.
     *
     * @param tracksFileIndex Tracks file index
     * @return Waypoints count
     */
    public int getWaypointsCount(int tracksFileIndex) {
        int waypointsCount = 0;

        // An unknown key gives 0; otherwise waypoints are summed over the group's files, stopping
        // at the next group start.
        Integer tracksFilesIndicesIndex = mTracksFilesIndices.get(tracksFileIndex);
        if (tracksFilesIndicesIndex != null) {
            for (int i = tracksFilesIndicesIndex; i < mTracksFiles.size() && (i == tracksFilesIndicesIndex || !mTracksFilesIndices.containsValue(i)); i++) {
                waypointsCount += mTracksFiles.get(i).mWaypoints.size();
            }
        }

        return waypointsCount;
    }

    public boolean hasData(int dataType) {
        // True as soon as one file has this data type; the format methods use it to tell real
        // zeros from missing data.
        for (TracksFile tf : mTracksFiles) {
            if (tf.hasData(dataType)) {
                return true;
            }
        }

        return false;
    }

    public boolean hasPreviews() {
        // True only when every file has previews, and true for an empty list.
        for (int i = 0; i < mTracksFiles.size(); i++) {
            if (!mTracksFiles.get(i).hasPreviews()) {
                return false;
            }
        }

        return true;
    }

    public boolean hasTimeData() {
        // True when any single file has time data, even if the others have none.
        for (TracksFile tf : mTracksFiles) {
            if (tf.hasTimeData()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Hide all marker info windows.
     *
     * @param mapWrapper Map wrapper
     */
    public void hideAllMarkerInfoWindows(@NonNull MapWrapper mapWrapper) {
        // Forwards to every file in the list.
        for (int i = 0; i < mTracksFiles.size(); i++) {
            mTracksFiles.get(i).hideAllMarkerInfoWindows(mapWrapper);
        }
    }

    /**
     * Check that at least one track file has modified data.
     *
     * @return  True if some track file tracks has been modified, false otherwise
     */
    public boolean isModified(int modifiedType, int modifiedSubtype) {
        // Stops at the first file reporting a change of the given type and subtype.
        for (int i = 0; i < mTracksFiles.size(); i++) {
            if (mTracksFiles.get(i).isModified(modifiedType, modifiedSubtype)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Results follow file order, and within a file tracks come before waypoints. Each hit is
     * stored as the global index that getTrackIndex or getWaypointIndex returns for it.
     */
    public SearchResultsFragment.SearchResults searchFulltext(String query, int matchMode, int mode, boolean ignoreCase) {
        SearchResultsFragment.SearchResults searchResults = new SearchResultsFragment.SearchResults();

        // A matchMode with neither flag set returns empty results without asking any file.
        if ((matchMode & TRACKS_FLAG) > 0 || (matchMode & WAYPOINTS_FLAG) > 0) {
            for (TracksFile tracksFile : mTracksFiles) {
                if ((matchMode & TRACKS_FLAG) > 0) {
                    ArrayList<Track> tracks = tracksFile.searchFulltextTracks(query, mode, ignoreCase);
                    for (Track track : tracks) {
                        searchResults.mTrackIdxs.add(getTrackIndex(track));
                    }
                }

                if ((matchMode & WAYPOINTS_FLAG) > 0) {
                    ArrayList<Waypoint> waypoints = tracksFile.searchFulltextWaypoints(query, mode, ignoreCase);
                    for (Waypoint waypoint : waypoints) {
                        searchResults.mWaypointIdxs.add(getWaypointIndex(waypoint));
                    }
                }
            }
        }

        return searchResults;
    }

    /**
     * Show tracks.
     *
     * @param selectedTrack Selected track
     */
    public void showTracks(@NonNull ContextThemeWrapper context, @NonNull MapWrapper mapWrapper, @Nullable Track selectedTrack, boolean show) {
        // Passes the show flag and the selected track, which may be null, to every file.
        for (int i = 0; i < mTracksFiles.size(); i++) {
            mTracksFiles.get(i).showTracks(context, mapWrapper, selectedTrack, show);
        }
    }

    /**
     * Show tracks.
     */
    public void showTracks(ContextThemeWrapper context, MapWrapper mapWrapper, boolean show) {
        // Shows or hides all tracks with no selected track.
        showTracks(context, mapWrapper, null, show);
    }

    /**
     * Show waypoints.
     */
    public void showWaypoints(@NonNull MapWrapper mapWrapper, boolean show) {
        // Forwards the show flag to every file.
        for (int i = 0; i < mTracksFiles.size(); i++) {
            mTracksFiles.get(i).showWaypoints(mapWrapper, show);
        }
    }

    /**
     * Update visibility of direction markers based on zoom level.
     */
    public void updateDirectionMarkersZoomVisibility(@NonNull MapWrapper mapWrapper) {
        for (TracksFile tracksFile : mTracksFiles) {
            ArrayList<Track> tracks = tracksFile.mTracks;

            for (Track track : tracks) {
                // While the map reports a drawing track, only the track whose global index equals
                // it is updated and every other track is skipped.
                if (mapWrapper.getDrawingTrack() != null && !mapWrapper.getDrawingTrack().equals(getTrackIndex(track))) {
                    continue;
                }

                // Tracks that are hidden, or that belong to a file with hidden tracks, are not
                // touched.
                if (tracksFile.mTracksVisible && track.mVisible) {
                    track.updateDirectionMarkersZoomVisibility(mapWrapper);
                }
            }
        }
    }

    /**
     * Get global index stored in marker id in front of the given separator.
     *
     * @param markerId Marker id
     * @param pattern  Separator
     * @return GlobalTrackIndex, null if marker id doesn't contain one.
     */
    private static GlobalTracksFilesIndex getMarkerIndex(String markerId, String pattern) {
        // The separator must follow at least one character: idx > 0 rejects ids that start with
        // it, and ids without it give -1. For "abc|def" only "abc" is parsed.
        if (markerId != null) {
            int idx = markerId.indexOf(pattern);
            if (idx > 0) {
                return GlobalTracksFilesIndex.fromString(markerId.substring(0, idx));
            }
        }

        return null;
    }

    /**
     * Get global track index of the previous/next track.
     *
     * @param trackIndex Track index
     * @param direction  Direction
     * @return GlobalTrackIndex
     */
    @Nullable
    private GlobalTracksFilesIndex getTrackNextIndex(GlobalTracksFilesIndex trackIndex, int direction) {
        GlobalTracksFilesIndex nextTrackIndex = null;
        if (trackIndex != null) {
            // The count is per group, so the element index moves past the group end only when the
            // group runs out.
            int tracksCount = getTracksCount(trackIndex.mTracksFileIndex);

            // Inside the group, the step just moves the element index by one.
            if (direction == 1 && trackIndex.mElementIndex + 1 < tracksCount) {
                return new GlobalTracksFilesIndex(trackIndex.mTracksFileIndex, trackIndex.mElementIndex + 1);
            }
            if (direction == -1 && trackIndex.mElementIndex - 1 >= 0) {
                return new GlobalTracksFilesIndex(trackIndex.mTracksFileIndex, trackIndex.mElementIndex - 1);
            }

            // Direction 0 gives null. Any other direction moves to a neighbouring group with
            // tracks, starting at element 0 going forward, or at count - 1, its last track, going
            // back.
            if (direction != 0) {
                Integer nextTracksFilesIndicesKey = getTrackNextTracksFileIndex(trackIndex.mTracksFileIndex, direction);
                if (nextTracksFilesIndicesKey != null) {
                    nextTrackIndex = new GlobalTracksFilesIndex(nextTracksFilesIndicesKey, direction == 1 ? 0 : getTracksCount(nextTracksFilesIndicesKey) - 1);
                }
            }
        }

        return nextTrackIndex;
    }

    /**
     * Get global track index of the previous/next visible track.
     *
     * @param trackIndex Track index
     * @param direction  Direction
     * @return GlobalTrackIndex
     */
    @Nullable
    private GlobalTracksFilesIndex getTrackNextIndexVisible(GlobalTracksFilesIndex trackIndex, int direction) {
        Track track;
        // Works on a copy so the caller's index is never changed; a null index fails here.
        GlobalTracksFilesIndex nextTrackIndex = new GlobalTracksFilesIndex(trackIndex.mTracksFileIndex, trackIndex.mElementIndex);

        do {
            // Each pass steps once more; running off either end makes getTrack return null, which
            // ends the search.
            nextTrackIndex = getTrackNextIndex(nextTrackIndex, direction);
            track = getTrack(nextTrackIndex);

            if (track == null) {
                return null;
            }
        } while (!getTracksFileForTrack(track).mTracksVisible || !track.mVisible);

        return nextTrackIndex;
    }

    /**
     * Get tracks file index for global track index.
     * Note direction -1 means get index of previous tracks file. But return value is index of the tracks file which contains
     * tracks, it doesn't have to be index of previous tracks file if there are no tracks for previous tracks file.
     * @param trackIndex Track index
     * @param direction Direction
     * @return Tracks file index
     */
    @Nullable
    private Integer getTrackNextTracksFileIndex(int trackIndex, int direction) {
        // The search starts one key beyond the current one. Forward example: with keys 0, 2 and 5
        // and current 0, the candidate 1 moves up to key 2. If group 2 has no tracks the candidate
        // becomes 3, then moves to key 5, which is returned if it has tracks.
        int i = trackIndex + direction;
        int trackIdx = i;

        ArrayList<Integer> sortedKeys = getTracksFilesIndicesSortedKeys();

        if (direction == 1) {
            for (int j = 0; j < sortedKeys.size(); j++) {
                int key = sortedKeys.get(j);
                // Keys below the candidate are passed over; a later key lifts the candidate up to
                // it.
                if (key >= trackIdx) {
                    if (key > trackIdx) {
                        trackIdx = key;
                    }

                    if (getTracksCount(trackIdx) > 0) {
                        return trackIdx;
                    } else {
                        trackIdx += direction;
                    }
                }
            }
        } else {
            // Going backward, keys are read from largest to smallest and the candidate moves down
            // the same way.
            for (int j = sortedKeys.size() - 1; j >= 0; j--) {
                int key = sortedKeys.get(j);
                if (key <= trackIdx) {
                    if (key < trackIdx) {
                        trackIdx = key;
                    }

                    if (getTracksCount(trackIdx) > 0) {
                        return trackIdx;
                    } else {
                        trackIdx += direction;
                    }
                }
            }
        }

        // No group in that direction has tracks.
        return null;
    }

    /**
     * HashMap keys come in no set order, so a sorted copy is built for the neighbour search.
     */
    private ArrayList<Integer> getTracksFilesIndicesSortedKeys() {
        ArrayList<Integer> sortedKeys = new ArrayList<>(mTracksFilesIndices.keySet());
        Collections.sort(sortedKeys);
        return sortedKeys;
    }

    /**
     * Get global waypoint index of the previous/next waypoint.
     *
     * @param waypointIndex Waypoint index
     * @param direction     Direction
     * @return GlobalWaypointIndex
     */
    @Nullable
    private GlobalTracksFilesIndex getWaypointNextIndex(GlobalTracksFilesIndex waypointIndex, int direction) {
        // Same stepping as getTrackNextIndex, using per-group waypoint counts.
        GlobalTracksFilesIndex nextTrackIndex = null;
        if (waypointIndex != null) {
            int waypointsCount = getWaypointsCount(waypointIndex.mTracksFileIndex);

            if (direction == 1 && waypointIndex.mElementIndex + 1 < waypointsCount) {
                return new GlobalTracksFilesIndex(waypointIndex.mTracksFileIndex, waypointIndex.mElementIndex + 1);
            }
            if (direction == -1 && waypointIndex.mElementIndex - 1 >= 0) {
                return new GlobalTracksFilesIndex(waypointIndex.mTracksFileIndex, waypointIndex.mElementIndex - 1);
            }

            if (direction != 0) {
                Integer nextWaypointsFilesIndicesKey = getWaypointNextTracksFileIndex(waypointIndex.mTracksFileIndex, direction);
                if (nextWaypointsFilesIndicesKey != null) {
                    nextTrackIndex = new GlobalTracksFilesIndex(nextWaypointsFilesIndicesKey, direction == 1 ? 0 : getWaypointsCount(nextWaypointsFilesIndicesKey) - 1);
                }
            }
        }

        return nextTrackIndex;
    }

    /**
     * Get global waypoint index of the previous/next visible waypoint.
     *
     * @param waypointIndex Waypoint index
     * @param direction     Direction
     * @return GlobalWaypointIndex
     */
    @Nullable
    private GlobalTracksFilesIndex getWaypointNextIndexVisible(GlobalTracksFilesIndex waypointIndex, int direction) {
        Waypoint waypoint;
        // Works on a copy so the caller's index is never changed; a null index fails here.
        GlobalTracksFilesIndex nextWaypointIndex = new GlobalTracksFilesIndex(waypointIndex.mTracksFileIndex, waypointIndex.mElementIndex);

        do {
            // Each pass steps once more; running off either end makes getWaypoint return null,
            // which ends the search.
            nextWaypointIndex = getWaypointNextIndex(nextWaypointIndex, direction);
            waypoint = getWaypoint(nextWaypointIndex);

            if (waypoint == null) {
                return null;
            }
        } while (!getTracksFileForWaypoint(waypoint).mWaypointsVisible || !waypoint.mVisible);

        return nextWaypointIndex;
    }

    /**
     * Get tracks file index for global waypoint index.
     * Note direction -1 means get index of previous tracks file. But return value is index of the tracks file which contains
     * waypoints, it doesn't have to be index of previous tracks file if there are no waypoints for previous tracks file.
     * @param waypointIndex Waypoint index
     * @param direction Direction
     * @return Tracks file index
     */
    @Nullable
    private Integer getWaypointNextTracksFileIndex(int waypointIndex, int direction) {
        // Same neighbour search as getTrackNextTracksFileIndex, but a group qualifies only when it
        // holds waypoints.
        int i = waypointIndex + direction;
        int waypointIdx = i;

        ArrayList<Integer> sortedKeys = getTracksFilesIndicesSortedKeys();

        if (direction == 1) {
            for (int j = 0; j < sortedKeys.size(); j++) {
                int key = sortedKeys.get(j);
                if (key >= waypointIdx) {
                    if (key > waypointIdx) {
                        waypointIdx = key;
                    }

                    if (getWaypointsCount(waypointIdx) > 0) {
                        return waypointIdx;
                    } else {
                        waypointIdx += direction;
                    }
                }
            }
        } else {
            for (int j = sortedKeys.size() - 1; j >= 0; j--) {
                int key = sortedKeys.get(j);
                if (key <= waypointIdx) {
                    if (key < waypointIdx) {
                        waypointIdx = key;
                    }

                    if (getWaypointsCount(waypointIdx) > 0) {
                        return waypointIdx;
                    } else {
                        waypointIdx += direction;
                    }
                }
            }
        }

        return null;
    }

    private Integer getFirstTracksFileIndex() {
        // Smallest key in the grouping map, or null when the map is empty; the callers first check
        // that tracks or waypoints exist.
        Integer firstTrackFileIndex = null;

        for (int tracksFileIndex : mTracksFilesIndices.keySet()) {
            if (firstTrackFileIndex == null || tracksFileIndex < firstTrackFileIndex) {
                firstTrackFileIndex = tracksFileIndex;
            }
        }

        return firstTrackFileIndex;
    }

    private Integer getLastTracksFileIndex() {
        // Largest key in the grouping map, or null when the map is empty.
        Integer trackFileIndex = null;

        for (int tracksFileIndex : mTracksFilesIndices.keySet()) {
            if (trackFileIndex == null || tracksFileIndex > trackFileIndex) {
                trackFileIndex = tracksFileIndex;
            }
        }

        return trackFileIndex;
    }
}
