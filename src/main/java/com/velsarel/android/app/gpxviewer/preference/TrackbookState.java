/*
 * Keeps a local mirror of the tracks and waypoints stored on a remote trackbook service, persists
 * it, and pushes, pulls and deletes items over HTTP. Per-item server metadata (ids, update stamps,
 * routing data) is held in arrays that are matched by position to the Track and Waypoint lists of
 * a single cached TracksFile. loadState and saveState move that metadata and the sync time between
 * SharedPreferences and memory, and the tracks file is cached separately. synchronize downloads
 * everything, compares update stamps, and rebuilds or keeps each item before saving. The upload
 * and delete methods find an item's server id through the same positional index, so the lists and
 * arrays must stay aligned.
 */
package com.velsarel.android.app.gpxviewer.preference;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.ContextThemeWrapper;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.activity.MainBaseActivity;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.enumeration.TrackCustomColorType;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TrackPoint;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.util.Connectivity;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.worker.UrlInputStreamThread;
import com.velsarel.android.app.gpxviewer.wrapper.MapWrapper;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import unnamed.FragmentTransactionHelper;
import androidx.preference.PreferenceManager;

/**
 * Singleton reached through getInstance. It owns the parsed server metadata, the container with
 * the one trackbook TracksFile, and the time of the last completed synchronization.
 */
public class TrackbookState {

    /**
     * Endpoints for the service. Every request posts a hand-built JSON body with the stored JWT
     * token through UrlInputStreamThread.
     */
    public static final String TRACKBOOK_GET_ALL_URL = "https://api.gpx-cloud.example/public/get-all";
    public static final String TRACKBOOK_UPDATE_TRACK_URL = "https://api.gpx-cloud.example/public/update-track";
    public static final String TRACKBOOK_UPDATE_WAYPOINT_URL = "https://api.gpx-cloud.example/public/update-waypoint";
    public static final String TRACKBOOK_UPDATE_PURCHASE_TOKEN_URL = "https://api.gpx-cloud.example/public/update-purchase-token";
    public static final String TRACKBOOK_DELETE_TRACK_URL = "https://api.gpx-cloud.example/public/delete-track";
    public static final String TRACKBOOK_DELETE_WAYPOINT_URL = "https://api.gpx-cloud.example/public/delete-waypoint";
    public static final String TRACKBOOK_DELETE_ACCOUNT_URL = "https://api.gpx-cloud.example/public/delete-user";
    /** The Trackbook server's base address (README "Outside services"); null = the addresses above as written. */
    public static String sTrackbookServer = null;

    public static String trackbookUrl(String url) {
        return sTrackbookServer == null ? url : sTrackbookServer + url.substring(url.indexOf("/public/"));
    }

    /**
     * Key put into mTracksFilesIndices by createNewTracksFiles, mapped there to position 0.
     */
    public static final int GLOBAL_TRACKS_FILES_INDEX = 1;

    /**
     * Color sent on upload when a track has no custom color (mCustomColor is NONE).
     */
    private static final String DEFAULT_TRACKBOOK_TRACK_COLOR = "#26B096";

    /**
     * Item keys are built by appending the array index, for example TRACKBOOK_TRACK_DATA3 for the
     * fourth track, and each *_COUNT key tells loadState how many indices to read.
     */
    private static final String TRACKBOOK_TRACK_DATA = "TRACKBOOK_TRACK_DATA";
    private static final String TRACKBOOK_TRACK_DATA_COUNT = "TRACKBOOK_TRACK_DATA_COUNT";
    private static final String TRACKBOOK_WAYPOINT_DATA = "TRACKBOOK_WAYPOINT_DATA";
    private static final String TRACKBOOK_WAYPOINT_DATA_COUNT = "TRACKBOOK_WAYPOINT_DATA_COUNT";
    /**
     * Key for mLastSynchronizationTime, stored as epoch milliseconds.
     */
    private static final String LAST_SYNCHRONIZATION_TIME = "LAST_SYNCHRONIZATION_TIME";

    /**
     * Lazily created by getInstance and reset to null by destroyInstance, with no locking.
     */
    private static TrackbookState mInstance = null;

    private SharedPreferences mPreferences;

    /**
     * Server metadata for each trackbook track, where entry i describes the Track at index i of
     * getTracksFile().mTracks. This positional link is how uploads, deletes and edits find an
     * item's server id.
     */
    private TrackbookAPI.Track[] mTrackbookTrackData;
    /**
     * Waypoint counterpart of mTrackbookTrackData, matched by index to getTracksFile().mWaypoints.
     */
    private TrackbookAPI.Waypoint[] mTrackbookWaypointData;
    /**
     * Container whose element 0 is the trackbook TracksFile. setTracksFile always leaves exactly
     * one file in it.
     */
    private TracksFiles mTracksFiles;

    /**
     * Epoch milliseconds of the last successful synchronize. It stays 0 until one completes, and
     * clearState resets it to 0.
     */
    public long mLastSynchronizationTime;

    /**
     * Starts from empty metadata and a fresh container, then loadState fills both from preferences
     * and the file cache. The empty arrays stay in place when nothing is stored.
     */
    public TrackbookState() {
        mPreferences = null;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
        mTrackbookTrackData = new TrackbookAPI.Track[0];
        mTrackbookWaypointData = new TrackbookAPI.Waypoint[0];
        mLastSynchronizationTime = 0;
        mTracksFiles = createNewTracksFiles();

        loadState();
    }

    /**
     * Rebuilds the metadata arrays from the indexed JSON entries in preferences and then reloads
     * the cached tracks file. It is synchronized with saveState so that a load cannot interleave
     * with a save on this instance.
     */
    public synchronized void loadState() {
        Gson gson = new GsonBuilder().create();

        // With no stored count, or a count of 0, the arrays keep their current values instead of
        // being emptied.
        int count = mPreferences.getInt(TRACKBOOK_TRACK_DATA_COUNT, 0);
        String json;
        if (count > 0) {
            ArrayList<TrackbookAPI.Track> list = new ArrayList<>();

            for (int i = 0; i < count; i++) {
                // A missing index is skipped, so the rebuilt array can be shorter than count.
                // Later entries then shift down and no longer line up with the tracks list
                // positions.
                json = mPreferences.getString(TRACKBOOK_TRACK_DATA + i, null);
                if (json != null) {
                    // Each entry is a Gson object stored by saveState. Entries past count are
                    // never read, so stale keys left from a longer earlier save are ignored.
                    TrackbookAPI.Track item = gson.fromJson(json, new TypeToken<TrackbookAPI.Track>() {}.getType());
                    list.add(item);
                }
            }

            mTrackbookTrackData = list.toArray(new TrackbookAPI.Track[list.size()]);
        }

        count = mPreferences.getInt(TRACKBOOK_WAYPOINT_DATA_COUNT, 0);
        if (count > 0) {
            ArrayList<TrackbookAPI.Waypoint> list = new ArrayList<>();

            for (int i = 0; i < count; i++) {
                json = mPreferences.getString(TRACKBOOK_WAYPOINT_DATA + i, null);
                if (json != null) {
                    TrackbookAPI.Waypoint item = gson.fromJson(json, new TypeToken<TrackbookAPI.Waypoint>() {}.getType());
                    list.add(item);
                }
            }

            mTrackbookWaypointData = list.toArray(new TrackbookAPI.Waypoint[list.size()]);
        }

        // Falls back to the field's current value, which is 0 right after construction.
        mLastSynchronizationTime = mPreferences.getLong(LAST_SYNCHRONIZATION_TIME, mLastSynchronizationTime);

        // Replaces element 0 of mTracksFiles with a file loaded from the cache under the fixed
        // name.
        loadTracksFile();
    }

    /**
     * Writes each metadata entry under its index key with the matching count, then the sync time,
     * then the tracks file cache. It writes count rather than deleting old keys, and loadState
     * reads only up to count, which is what lets a shorter array overwrite a longer one.
     */
    public synchronized void saveState() {
        SharedPreferences.Editor editor = mPreferences.edit();
        Gson gson = new GsonBuilder().create();

        String json;
        for (int i = 0; i < mTrackbookTrackData.length; i++) {
            json = gson.toJson(mTrackbookTrackData[i]);
            editor.putString(TRACKBOOK_TRACK_DATA + i, json);
        }
        // The count is written after the entries so that loadState always finds a count for the
        // entries just written.
        editor.putInt(TRACKBOOK_TRACK_DATA_COUNT, mTrackbookTrackData.length);

        for (int i = 0; i < mTrackbookWaypointData.length; i++) {
            json = gson.toJson(mTrackbookWaypointData[i]);
            editor.putString(TRACKBOOK_WAYPOINT_DATA + i, json);
        }
        editor.putInt(TRACKBOOK_WAYPOINT_DATA_COUNT, mTrackbookWaypointData.length);

        editor.putLong(LAST_SYNCHRONIZATION_TIME, mLastSynchronizationTime);

        // The tracks file goes to its own cache, separate from the preferences that hold the
        // metadata, so both must be saved for a reload to stay aligned.
        getTracksFile().saveToCache(MainApplication.getAppContext());

        // apply updates preferences in memory at once and writes to disk in the background, so
        // this call returns before the disk write finishes.
        editor.apply();
    }

    /**
     * Removes every stored key, empties the in-memory metadata, removes the cached file from the
     * map and the cache, and installs an empty tracks file. Unlike saveState it is not
     * synchronized.
     */
    public void clearState(Context context, MapWrapper map) {
        SharedPreferences.Editor editor = mPreferences.edit();

        // The old count is read from preferences, not from the in-memory arrays, so it still
        // covers every index key that saveState wrote last.
        int count = mPreferences.getInt(TRACKBOOK_TRACK_DATA_COUNT, 0);
        if (count > 0) {
            for (int i = 0; i < count; i++ ) {
                editor.remove(TRACKBOOK_TRACK_DATA + i);
            }
        }
        editor.remove(TRACKBOOK_TRACK_DATA_COUNT);

        count = mPreferences.getInt(TRACKBOOK_WAYPOINT_DATA_COUNT, 0);
        if (count > 0) {
            for (int i = 0; i < count; i++ ) {
                editor.remove(TRACKBOOK_WAYPOINT_DATA + i);
            }
        }
        editor.remove(TRACKBOOK_WAYPOINT_DATA_COUNT);

        editor.remove(LAST_SYNCHRONIZATION_TIME);

        // The in-memory state is reset together with the preference removals so that both agree
        // once apply runs.
        mTrackbookTrackData = new TrackbookAPI.Track[0];
        mTrackbookWaypointData = new TrackbookAPI.Waypoint[0];
        mLastSynchronizationTime = 0;

        TracksFile trackbookFile = getTracksFile();
        // Without a map the items cannot be cleared here, so each one is handed to the main
        // activity to clear later. With a map, clear(map) receives it.
        if (null == map) {
            for (Track track : trackbookFile.mTracks) {
                AppState.getInstance().mMainActivity.addTrackToClear(track);
            }
            for (Waypoint waypoint : trackbookFile.mWaypoints) {
                AppState.getInstance().mMainActivity.addWaypointToClear(waypoint);
            }
        }

        // The old file is removed from the cache before the new empty file replaces it, so
        // loadTracksFile will not bring it back.
        trackbookFile.clear(map);
        trackbookFile.removeFromCache(MainApplication.getAppContext());
        // Element 0 must exist because getTracksFile reads it, so an empty file with the same
        // fixed name takes the place of the old one.
        setTracksFile(new TracksFile("trackbook-tracks-file"));

        // Preferences are committed last, after the in-memory and cache changes above.
        editor.apply();
    }

    /**
     * Runs the download in the background and returns at once. The result arrives only through the
     * callbacks.
     */
    public void synchronizeAsync(final Activity activity, final SimpleCallback onSuccessCallback, final SimpleCallback onFailureCallback) {
        synchronize(true, activity, onSuccessCallback, onFailureCallback);
    }

    /**
     * Runs the same download but blocks the caller until the worker thread ends.
     */
    public void synchronize(final Activity activity, final SimpleCallback onSuccessCallback, final SimpleCallback onFailureCallback) {
        synchronize(false, activity, onSuccessCallback, onFailureCallback);
    }

    /**
     * Downloads every track and waypoint, merges them with the local copies by server id and
     * update stamp, rebuilds items that are newer online, replaces the trackbook file's contents
     * and then saves the whole state. When runInThread is false it joins the worker thread before
     * returning.
     */
    private void synchronize(boolean runInThread, final Activity activity, final SimpleCallback onSuccessCallback, final SimpleCallback onFailureCallback) {
        // When not logged in it returns without calling either callback, so a caller waiting on a
        // callback gets none.
        if (!AppSettings.getInstance().isLoggedInTrackbook()) {
            return;
        } else if (!Connectivity.isConnected(activity)) {
            if (null != onFailureCallback) {
                onFailureCallback.call();
            }
            return;
        }

        // A map exists only for a MainBaseActivity. Without one, map cleanup is handed to the main
        // activity in AppState instead.
        final MapWrapper map = (activity instanceof MainBaseActivity) ? ((MainBaseActivity) activity).getMapWrapper() : null;

        final Locale currentLocale = AppSettings.getInstance().getLocale();
        // Language tag for the request, for example language "en" with country "US" gives "en-US",
        // and an empty country gives just "en".
        String lang = currentLocale.getLanguage() + (((currentLocale.getCountry() != null) && (!currentLocale.getCountry().equals(""))) ? ("-" + currentLocale.getCountry()) : (""));
        // The body is built by string concatenation, so the app name and language are inserted
        // without JSON escaping.
        String requestBody = "{\"agent\":\"" + activity.getString(R.string.app_name) + "\"," +
                            "\"lng\":\"" + lang + "\"" +
                            "}";

        UrlInputStreamThread uploadThread = new UrlInputStreamThread(trackbookUrl(TRACKBOOK_GET_ALL_URL), "", "", AppSettings.getInstance().mTrackbookJwtToken, requestBody);
        // Runs after the response stream is available. The whole merge happens inside this
        // callback, before saveState.
        uploadThread.setOnSuccessCallback(new UrlInputStreamThread.OnSuccessThreadListener() {
            @Override
            public void onSuccess(InputStream inputStream) {
                final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

                // The file whose lists are replaced in place at the end of the merge. It is looked
                // up after the response arrives, not when the request starts.
                TracksFile localFile = getTracksFileOf(TrackbookState.this);
                if (localFile == null) {
                    if (null != onFailureCallback) {
                        onFailureCallback.call();
                    }

                    return;
                }

                Gson gson = new GsonBuilder().create();
                // Gson reads the response stream directly into GetAll. The loops below need both
                // arrays to be present in the parsed result.
                TrackbookAPI.GetAll getAll = gson.fromJson(inputStreamReader, new TypeToken<TrackbookAPI.GetAll>() {}.getType());

                // Lists that become the new contents of the trackbook file. Kept local items and
                // items rebuilt from the online data are both added here.
                ArrayList<Track> tracksToProcess = new ArrayList<>();
                ArrayList<Waypoint> waypointsToProcess = new ArrayList<>();
                // Metadata of the items above, in the same order, stored after the merge.
                ArrayList<TrackbookAPI.Track> trackDataToProcess = new ArrayList<>();
                ArrayList<TrackbookAPI.Waypoint> waypointDataToProcess = new ArrayList<>();
                // Local items whose online version is newer. Their map resources are released
                // later on the UI thread, and only when a map exists.
                final ArrayList<Track> tracksToClear = new ArrayList<>();
                final ArrayList<Waypoint> waypointsToClear = new ArrayList<>();

                TrackbookAPI.Track onlineTrack;
                TrackbookAPI.Track trackbookTrack;
                Track gtrack;

                // Each online track is either matched to a local one with the same id or rebuilt
                // from its encoded data.
                for (int i = 0; i < getAll.mTracks.length; i++) {
                    onlineTrack = getAll.mTracks[i];

                    // Built up front, but discarded when the local copy turns out to be kept.
                    gtrack = new Track(onlineTrack.mName, onlineTrack.mDesc);

                    boolean localTrackKept = false;

                    // Linear search by server id, stopping at the first match. The match index j
                    // is also used as the index into the local tracks list because both are kept
                    // aligned.
                    for (int j = 0; j < getTrackbookTrackData(TrackbookState.this).length; j++) {
                        trackbookTrack = getTrackbookTrackData(TrackbookState.this)[j];
                        if (trackbookTrack.mId == onlineTrack.mId) {
                            // Both stamps are parsed to milliseconds so they can be compared. For
                            // example, local 12:00 against online 11:00 keeps the local track and
                            // flags it as modified, equal stamps keep it without a flag, and
                            // online 13:00 rebuilds it.
                            long localTrackUpdated = Unit.parseDateTimeMillis(trackbookTrack.mUpdatedAt);
                            long onlineTrackUpdated = Unit.parseDateTimeMillis(onlineTrack.mUpdatedAt);

                            // The metadata array can be longer than the tracks list. In that case
                            // no local track is touched and the online track is rebuilt.
                            if (j < localFile.mTracks.size()) {
                                Track localTrack = localFile.mTracks.get(j);
                                if (localTrackUpdated >= onlineTrackUpdated) {
                                    // A strictly newer local stamp means the local track has edits
                                    // the server lacks, so both modified flags are set.
                                    if (localTrackUpdated != onlineTrackUpdated) {
                                        localTrack.mDataModified = true;
                                        localTrack.mMetadataModified = true;
                                    }

                                    // The local metadata keeps the local update stamp in the
                                    // metadata stored after the merge.
                                    tracksToProcess.add(localTrack);
                                    trackDataToProcess.add(trackbookTrack);
                                    localTrackKept = true;
                                } else {
                                    // With a map, the track is queued for clearing on the UI
                                    // thread. Without one, the main activity gets the track and is
                                    // told to redraw.
                                    if (null != map) {
                                        tracksToClear.add(localTrack);
                                    } else {
                                        AppState.getInstance().mMainActivity.addTrackToClear(localTrack);
                                        AppState.getInstance().mMainActivity.mRedrawTracks = true;
                                    }

                                    // The outdated local track's data, preview and graphs are
                                    // dropped. It is not added to tracksToProcess, so it leaves
                                    // the file, and a rebuilt one takes its place.
                                    localTrack.clearData();
                                    localTrack.clearPreview();
                                    localTrack.clearGraphs();
                                }
                            }

                            break;
                        }
                    }

                    // The local copy is at least as new, so it is not rebuilt from the online data
                    if (localTrackKept) {
                        continue;
                    }

                    gtrack.mCmt = onlineTrack.mCmt;
                    gtrack.mSrc = onlineTrack.mSrc;
                    gtrack.mNumber = onlineTrack.mNumber;
                    gtrack.mType = onlineTrack.mType;
                    // The online color string is converted with Util.argb2color and marked CUSTOM,
                    // so a later upload sends this color instead of the default.
                    gtrack.mColor = Util.argb2color(onlineTrack.mColor);
                    gtrack.mCustomColor = TrackCustomColorType.CUSTOM;

                    // Links arrive comma-separated. For example, "a, b" splits into "a" and " b",
                    // and the trim gives "a" and "b", the form that uploadToTrackbook joins again
                    // with ", ".
                    if (!onlineTrack.mLinks.equals("")) {
                        gtrack.mLinks = new ArrayList<>(Arrays.asList(onlineTrack.mLinks.split(",")));

                        for (int j = 0; j < gtrack.mLinks.size(); j++) {
                            gtrack.mLinks.set(j, gtrack.mLinks.get(j).trim());
                        }
                    }

                    // Each per-point series decoded below is used only when its length equals the
                    // number of decoded positions. Otherwise its values stay 0 for every point.
                    ArrayList<LatLng> trackPoints = Util.decodePolyline(onlineTrack.mTrackPoints);
                    ArrayList<Float> trackPointsEle = Util.decodeData(onlineTrack.mTrackPointsEle);
                    ArrayList<Float> trackPointsSpeed = Util.decodeData(onlineTrack.mTrackPointsSpeed);
                    ArrayList<Float> trackPointsCadence = Util.decodeData(onlineTrack.mTrackPointsCadence);
                    ArrayList<Float> trackPointsHeartRate = Util.decodeData(onlineTrack.mTrackPointsHeartRate);
                    ArrayList<Float> trackPointsPower = Util.decodeData(onlineTrack.mTrackPointsPower);
                    ArrayList<Float> trackPointsTemperature = Util.decodeData(onlineTrack.mTrackPointsTemperature);

                    // Stays null when there is no usable time data. Each point's timeFromStart
                    // then becomes -1.
                    ArrayList<Float> trackPointsTimeFromStart = null;

                    long startTimeMillis = 0;
                    // Expected format "startMillis,startIndex,encodedOffsets", matching what
                    // uploadToTrackbook writes. A value with fewer than three comma-separated
                    // parts is ignored.
                    if ((onlineTrack.mTrackPointsTime != null) && !onlineTrack.mTrackPointsTime.equals("")) {
                        String[] data = onlineTrack.mTrackPointsTime.split(",");
                        if (data.length >= 3) {
                            startTimeMillis = 0;
                            try {
                                // A value that cannot be parsed leaves startTimeMillis at 0, which
                                // turns off the absolute times and time differences below.
                                startTimeMillis = Long.parseLong(data[0]);
                            } catch (Exception e) {
                                // Empty
                            }

                            // A value that cannot be parsed leaves -1, so the padding loop below
                            // adds nothing.
                            int startTimePointIdx = -1;
                            try {
                                startTimePointIdx = Integer.parseInt(data[1]);
                            } catch (Exception e) {
                                // Empty
                            }

                            trackPointsTimeFromStart = Util.decodeData(data[2]);

                            // Inserts startTimePointIdx zeros in front of the decoded offsets. For
                            // example, index 2 with decoded [0, 5] gives [0, 0, 0, 5].
                            for (int j = 0; j < startTimePointIdx; j++) {
                                trackPointsTimeFromStart.add(0, 0.f);
                            }
                        }
                    }


                    TrackPoint lastTrackPoint;
                    TrackPoint tp;
                    float distance;
                    float elevation;
                    float elevationDiff;
                    float slopeAngle;
                    float timeFromStart = 0;
                    float timeFromStartDiff;
                    float speed;
                    float speedAcc;
                    float cadence;
                    float heartRate;
                    float power;
                    float temperature;
                    long timeMillis;

                    // Builds one TrackPoint per decoded position while accumulating the track's
                    // totals, ranges and sums. Each point reads the one added just before it.
                    for (int j = 0; j < trackPoints.size(); j++) {
                        // The previous point is the last one added so far, taken through
                        // ListHelper.getFromEnd(1, ...). The first point has none.
                        if (gtrack.mTrackPoints.size() > 0) {
                            lastTrackPoint = (TrackPoint) FragmentTransactionHelper.getFromEnd(1, gtrack.mTrackPoints);
                        } else {
                            lastTrackPoint = null;
                        }

                        // -1 marks a point with no offset, either because time data is missing or
                        // because the offsets list is shorter than the points list.
                        timeFromStart = (null != trackPointsTimeFromStart) && (trackPointsTimeFromStart.size() > j) ? (trackPointsTimeFromStart.get(j)) : (-1);

                        timeMillis = 0;
                        // For example, a start of 1000000 and an offset of 2.5 give 1002500. With
                        // no start time the point's time stays 0.
                        if (startTimeMillis > 0) {
                            timeMillis = startTimeMillis + (long)(timeFromStart * 1000);
                        }

                        tp = null;
                        distance = 0;
                        timeFromStartDiff = 0;
                        if (null != lastTrackPoint) {
                            if (startTimeMillis > 0) {
                                // Without a start time the difference stays 0, which also skips
                                // the acceleration step below.
                                timeFromStartDiff = timeFromStart - lastTrackPoint.mTimeFromStart;
                            }

                            tp = lastTrackPoint;
                            // Distance from the previous point only. The first point adds nothing.
                            distance += Util.distance(tp.mLatLng, trackPoints.get(j));
                            // mLength is cumulative and is stored on each point as its distance
                            // from the start.
                            gtrack.mLength += distance;
                        }

                        elevation = 0;
                        elevationDiff = 0;
                        slopeAngle = 0;
                        // Elevations are used only when the series has one value per point.
                        if (trackPoints.size() == trackPointsEle.size()) {
                            try {
                                elevation = trackPointsEle.get(j);
                                if (lastTrackPoint != null) {
                                    // The difference to the previous point goes into the gain
                                    // total when positive and into the loss total when negative.
                                    elevationDiff = elevation - lastTrackPoint.mElevation;
                                    if (elevationDiff > 0) {
                                        gtrack.mElevationGain += elevationDiff;
                                    }
                                    if (elevationDiff < 0) {
                                        gtrack.mElevationLoss += elevationDiff;
                                    }
                                }

                                // Slope in degrees from rise over distance. For example, 10 m up
                                // over 100 m gives atan(0.1), about 5.7 degrees. It stays 0 when
                                // either value is 0, which avoids dividing by zero.
                                if ((elevationDiff != 0) && (distance != 0)) {
                                    slopeAngle = (float) Math.toDegrees(Math.atan((float) (elevationDiff / (float) (distance))));
                                }

                                if ((elevationDiff != 0) && (distance != 0)) {
                                    slopeAngle = (float) Math.toDegrees(Math.atan((float) (elevationDiff / (float) (distance))));
                                }

                                // The segment length is put in one of three classes. No elevation
                                // change, or a slope within plus or minus
                                // mTrackElevationChangeFlat degrees, counts as flat, for example a
                                // 5.7 degree slope against a 2 degree limit counts as gain.
                                if (elevationDiff == 0) {
                                    gtrack.mLengthElevationFlat += distance;
                                } else if (slopeAngle > AppSettings.getInstance().mTrackElevationChangeFlat) {
                                    gtrack.mLengthElevationGain += distance;
                                } else if (slopeAngle < -AppSettings.getInstance().mTrackElevationChangeFlat) {
                                    gtrack.mLengthElevationLoss += distance;
                                } else {
                                    gtrack.mLengthElevationFlat += distance;
                                }

                                // A zero elevation is left out of the min, max and slope ranges,
                                // so points without real elevation do not pull the minimum down to
                                // 0.
                                if (elevation != 0) {
                                    if (elevation > gtrack.mElevationMax) {
                                        gtrack.mElevationMax = elevation;
                                    }
                                    if (elevation < gtrack.mElevationMin) {
                                        gtrack.mElevationMin = elevation;
                                    }
                                    if (slopeAngle > gtrack.mElevationChangeMax) {
                                        gtrack.mElevationChangeMax = slopeAngle;
                                    }
                                    if (slopeAngle < gtrack.mElevationChangeMin) {
                                        gtrack.mElevationChangeMin = slopeAngle;
                                    }
                                }
                            } catch (Exception e) {
                                elevation = 0;
                                slopeAngle = 0;
                            }
                        }

                        // Speed follows the same rule as elevation: the series is used only when
                        // it has one value per point, and zero values are left out of the ranges.
                        speed = 0;
                        speedAcc = 0;
                        if (trackPoints.size() == trackPointsSpeed.size()) {
                            try {
                                speed = trackPointsSpeed.get(j);
                                if (speed != 0) {
                                    // Acceleration needs a previous point and a positive time
                                    // step. Otherwise it stays 0.
                                    if ((null != lastTrackPoint) && (timeFromStartDiff > 0)) {
                                        speedAcc = (speed - lastTrackPoint.mSpeed) / timeFromStartDiff;
                                        // Acceleration is capped at 100 per second of time step,
                                        // and the speed is rebuilt from the cap. For example, a
                                        // previous speed of 5, a new speed of 400 and a step of 2
                                        // give 197.5, which is capped, so the speed becomes 5 +
                                        // 100 × 2 = 205.
                                        float SPEED_ACCELERATION_MAX = 100;
                                        if (speedAcc > SPEED_ACCELERATION_MAX) {
                                            speedAcc = SPEED_ACCELERATION_MAX;
                                            speed = lastTrackPoint.mSpeed + (speedAcc * timeFromStartDiff);
                                        }
                                    }

                                    if (speed > gtrack.mSpeedMax) {
                                        gtrack.mSpeedMax = speed;
                                    }
                                    if (speed < gtrack.mSpeedMin) {
                                        gtrack.mSpeedMin = speed;
                                    }

                                    if (speedAcc > gtrack.mSpeedChangeMax) {
                                        gtrack.mSpeedChangeMax = speedAcc;
                                    }
                                    if (speedAcc < gtrack.mSpeedChangeMin) {
                                        gtrack.mSpeedChangeMin = speedAcc;
                                    }
                                }
                            } catch (Exception e) {
                                speed = 0;
                            }
                        }

                        // Cadence, heart rate, power and temperature are handled the same way: the
                        // series must match the point count, zero values are skipped, and nonzero
                        // values update min, max and a running sum.
                        cadence = 0;
                        if (trackPoints.size() == trackPointsCadence.size()) {
                            try {
                                cadence = trackPointsCadence.get(j);
                                if (cadence != 0) {
                                    if (cadence > gtrack.mCadenceMax) {
                                        gtrack.mCadenceMax = cadence;
                                    }
                                    if (cadence < gtrack.mCadenceMin) {
                                        gtrack.mCadenceMin = cadence;
                                    }
                                    // Only the sum is built here. Nothing in this loop divides it
                                    // by a count.
                                    gtrack.mCadenceAvg += cadence;
                                }
                            } catch (Exception ex) {
                                cadence = 0;
                            }
                        }
                        heartRate = 0;
                        if (trackPoints.size() == trackPointsHeartRate.size()) {
                            try {
                                heartRate = trackPointsHeartRate.get(j);
                                if (heartRate != 0) {
                                    if (heartRate > gtrack.mHeartRateMax) {
                                        gtrack.mHeartRateMax = heartRate;
                                    }
                                    if (heartRate < gtrack.mHeartRateMin) {
                                        gtrack.mHeartRateMin = heartRate;
                                    }
                                    gtrack.mHeartRateAvg += heartRate;
                                }
                            } catch (Exception ex) {
                                heartRate = 0;
                            }
                        }
                        power = 0;
                        if (trackPoints.size() == trackPointsPower.size()) {
                            try {
                                power = trackPointsPower.get(j);
                                if (power != 0) {
                                    if (power > gtrack.mPowerMax) {
                                        gtrack.mPowerMax = power;
                                    }
                                    if (power < gtrack.mPowerMin) {
                                        gtrack.mPowerMin = power;
                                    }
                                    gtrack.mPowerAvg += power;
                                }
                            } catch (Exception ex) {
                                power = 0;
                            }
                        }
                        temperature = 0;
                        if (trackPoints.size() == trackPointsTemperature.size()) {
                            try {
                                temperature = trackPointsTemperature.get(j);
                                if (temperature != 0) {
                                    if (temperature > gtrack.mTemperatureMax) {
                                        gtrack.mTemperatureMax = temperature;
                                    }
                                    if (temperature < gtrack.mTemperatureMin) {
                                        gtrack.mTemperatureMin = temperature;
                                    }
                                    gtrack.mTemperatureAvg += temperature;
                                }
                            } catch (Exception ex) {
                                temperature = 0;
                            }
                        }

                        // The point stores the running total mLength and this point's time offset,
                        // so later points can compute distance and time differences from it.
                        gtrack.mTrackPoints.add(new TrackPoint(
                                trackPoints.get(j),
                                elevation,
                                timeMillis,
                                speed,
                                slopeAngle,
                                0,
                                cadence,
                                heartRate,
                                power,
                                temperature,
                                gtrack.mLength,
                                timeFromStart
                        ));
                    }

                    // Tracks with fewer than two points are dropped. The rest are post-processed
                    // and added to the new contents.
                    if (gtrack.mTrackPoints.size() > 1) {
                        gtrack.postProcessTrack(false);
                        tracksToProcess.add(gtrack);
                        trackDataToProcess.add(onlineTrack);
                    }
                }

                // The waypoint pass mirrors the track pass: match by id, keep the local copy when
                // it is at least as new, otherwise clear it and rebuild from the online data.
                TrackbookAPI.Waypoint onlineWaypoint;
                TrackbookAPI.Waypoint trackbookWaypoint;

                for (int i = 0; i < getAll.mWaypoints.length; i++) {
                    onlineWaypoint = getAll.mWaypoints[i];

                    Waypoint wptrack = new Waypoint();

                    boolean localWaypointKept = false;

                    // As with tracks, the metadata index j is also the index into the local
                    // waypoints list.
                    for (int j = 0; j < getTrackbookWaypointData(TrackbookState.this).length; j++) {
                        trackbookWaypoint = getTrackbookWaypointData(TrackbookState.this)[j];
                        if (trackbookWaypoint.mId == onlineWaypoint.mId) {
                            long localWaypointUpdated = Unit.parseDateTimeMillis(trackbookWaypoint.mUpdatedAt);
                            long onlineWaypointUpdated = Unit.parseDateTimeMillis(onlineWaypoint.mUpdatedAt);

                            if (j < localFile.mWaypoints.size()) {
                                Waypoint localWaypoint = localFile.mWaypoints.get(j);
                                if (localWaypointUpdated >= onlineWaypointUpdated) {
                                    if (localWaypointUpdated != onlineWaypointUpdated) {
                                        localWaypoint.mDataModified = true;
                                        localWaypoint.mMetadataModified = true;
                                    }

                                    // Keeps the local update stamp in the metadata that is stored
                                    // after the merge.
                                    waypointsToProcess.add(localWaypoint);
                                    waypointDataToProcess.add(trackbookWaypoint);
                                    localWaypointKept = true;
                                } else {
                                    // Unlike tracks, the data is cleared before the waypoint is
                                    // queued for map cleanup.
                                    localWaypoint.clearData();

                                    if (null != map) {
                                        waypointsToClear.add(localWaypoint);
                                    } else {
                                        AppState.getInstance().mMainActivity.addWaypointToClear(localWaypoint);
                                        AppState.getInstance().mMainActivity.mRedrawTracks = true;
                                    }
                                }
                            }

                            break;
                        }
                    }

                    // The local copy is at least as new, so it is not rebuilt from the online data
                    if (localWaypointKept) {
                        continue;
                    }

                    wptrack.mName = onlineWaypoint.mName;
                    wptrack.mDesc = onlineWaypoint.mDesc;
                    wptrack.mCmt = onlineWaypoint.mCmt;
                    wptrack.mSrc = onlineWaypoint.mSrc;
                    wptrack.mType = onlineWaypoint.mType;
                    wptrack.mSymbol = onlineWaypoint.mIcon;

                    // The elevation arrives as text. A missing or unreadable value leaves 0.
                    float elev = 0;
                    try {
                        elev = Float.parseFloat(onlineWaypoint.mEle);
                    } catch (Exception ex) {
                        // Empty
                    }

                    wptrack.mElevation = elev;
                    // The online local time is parsed into milliseconds for the waypoint's time.
                    wptrack.mTime = Unit.parseDateTimeMillis(onlineWaypoint.mLocalTime);

                    if (!onlineWaypoint.mLinks.equals("")) {
                        wptrack.mLinks = new ArrayList<>(Arrays.asList(onlineWaypoint.mLinks.split(",")));

                        for (int j = 0; j < wptrack.mLinks.size(); j++) {
                            wptrack.mLinks.set(j, wptrack.mLinks.get(j).trim());
                        }
                    }

                    // The point is decoded like a track polyline and must give exactly one
                    // position. Anything else drops the waypoint from the new contents.
                    ArrayList<LatLng> waypointPoints = Util.decodePolyline(onlineWaypoint.mPoint);
                    if (waypointPoints.size() == 1) {
                        wptrack.mLatLng = waypointPoints.get(0);

                        waypointsToProcess.add(wptrack);
                        waypointDataToProcess.add(onlineWaypoint);
                    }
                }

                // Only the map cleanup is posted to the UI thread. The merge continues here
                // without waiting for it.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (Track track : tracksToClear) {
                            track.clearMapResources(map);
                        }
                        for (Waypoint waypoint : waypointsToClear) {
                            waypoint.clearMapResources(map);
                        }
                    }
                });

                // A temporary file with the same fixed name holds the old lists so that their
                // cached copy can be removed before the lists are replaced. saveState then writes
                // the new contents.
                TracksFile inactiveFile = new TracksFile("trackbook-tracks-file");
                inactiveFile.mTracks = localFile.mTracks;
                inactiveFile.mWaypoints = localFile.mWaypoints;
                inactiveFile.removeFromCache(activity);

                // localFile is element 0 of mTracksFiles, so replacing its lists in place makes
                // the result visible to every holder of the container.
                localFile.mName = "trackbook";
                localFile.mTracks = tracksToProcess;
                localFile.mWaypoints = waypointsToProcess;

                // The metadata of the kept and rebuilt items becomes the stored metadata. For kept
                // items it holds the local entries set during the merge.
                setTrackbookTrackData(TrackbookState.this, trackDataToProcess.toArray(new TrackbookAPI.Track[trackDataToProcess.size()]));
                setTrackbookWaypointData(TrackbookState.this, waypointDataToProcess.toArray(new TrackbookAPI.Waypoint[waypointDataToProcess.size()]));

                // The time is set only on this path, after a parsed response and a completed
                // merge.
                mLastSynchronizationTime = System.currentTimeMillis();

                // Persists the metadata, the sync time and the new file contents before the
                // success callback runs.
                TrackbookState.this.saveState();

                if (null != onSuccessCallback) {
                    onSuccessCallback.call();
                }
            }
        });

        // A failed request only calls the failure callback. The local state is left unchanged.
        uploadThread.setOnFailureCallback(new UrlInputStreamThread.OnFailureThreadListener() {
            @Override
            public void onFailure(InputStream inputStream) {
                if (null != onFailureCallback) {
                    onFailureCallback.call();
                }
            }
        });

        // The request always runs on its own thread. Synchronous mode only waits for it.
        uploadThread.start();

        // join waits for the worker thread to end. An interrupt while waiting is swallowed, and
        // the method then returns.
        if (!runInThread) {
            try {
                uploadThread.join();
            } catch (Exception ex) {
                // Empty
            }
        }
    }

    /**
     * Sends one track to the update endpoint, reusing its server id, routing, control points and
     * public flag when the track has metadata at its position in the file. Asynchronous mode
     * returns false at once and reports through the callbacks. Synchronous mode returns the result
     * of runSync.
     */
    private boolean uploadToTrackbook(boolean runInThread, final Activity activity, Track track, final SimpleCallback onSuccessCallback, final SimpleCallback onFailureCallback) {
        final MapWrapper map = (activity instanceof MainBaseActivity) ? ((MainBaseActivity) activity).getMapWrapper() : null;

        final Locale currentLocale = AppSettings.getInstance().getLocale();
        String lang = currentLocale.getLanguage() + (((currentLocale.getCountry() != null) && (!currentLocale.getCountry().equals(""))) ? ("-" + currentLocale.getCountry()) : (""));

        // Defaults for a track with no metadata entry. The id is sent as "-1".
        int id = -1;
        String routing = "none";
        String controlPoints = "";
        String pub = "false";

        TracksFile trackbookFile = getTracksFile();
        int index;
        TrackbookAPI.Track trackbookTrack;
        if (trackbookFile != null) {
            index = trackbookFile.mTracks.indexOf(track);
            // The metadata is found by the track's position in the trackbook file. A track from
            // any other list gets indexOf -1 and keeps the defaults.
            if ((index > -1) && (index < mTrackbookTrackData.length)) {
                trackbookTrack = mTrackbookTrackData[index];

                id = trackbookTrack.mId;
                routing = trackbookTrack.mRouting;
                controlPoints = trackbookTrack.mControlPoints;
                pub = trackbookTrack.mPub;
            }
        }

        // Links are joined with ", ", which the download path splits on "," and trims again.
        String links = "";
        String stringPoints;
        for (int i = 0; i < track.mLinks.size(); i++) {
            stringPoints = track.mLinks.get(i);
            links += stringPoints;
            if (i < (track.mLinks.size() - 1)) {
                links += ", ";
            }
        }

        ArrayList<LatLng> trackPoints = new ArrayList<>();
        for (int i = 0; i < track.mTrackPoints.size(); i++) {
            trackPoints.add(track.mTrackPoints.get(i).mLatLng);
        }
        // The encoded positions go inside a JSON string, so backslashes are doubled to keep them
        // literal characters.
        String trackPointsEnc = Util.encodePolyline(trackPoints).replace("\\", "\\\\");

        String trackPointsEle = "";
        // Each per-point series is sent only when the matching hasData check passes. Otherwise an
        // empty string is sent, and on download that series is ignored because its length does not
        // match the point count.
        if (track.hasData(0)) {
            ArrayList<Float> data = new ArrayList<>();
            for (int i = 0; i < track.mTrackPoints.size(); i++) {
                data.add(track.mTrackPoints.get(i).mElevation);
            }
            trackPointsEle = Util.encodeData(data);
        }

        String trackPointsTime = "";
        if (track.hasTimeData() && (null != track.getStartTimePoint())) {
            ArrayList<Float> data = new ArrayList<>();
            for (int i = 0; i < track.mTrackPoints.size(); i++) {
                data.add(track.mTrackPoints.get(i).mTimeFromStart);
            }
            // Written as "startTime,startIndex,encodedOffsets", the three-part form that
            // synchronize splits and parses.
            trackPointsTime = track.getStartTimePoint().mTime + "," + track.getStartTimePointIdx() + "," + Util.encodeData(data);
        }

        String trackPointsSpeed = "";
        if (track.hasData(1)) {
            ArrayList<Float> data = new ArrayList<>();
            for (int i = 0; i < track.mTrackPoints.size(); i++) {
                data.add(track.mTrackPoints.get(i).mSpeed);
            }
            trackPointsSpeed = Util.encodeData(data);
        }

        String trackPointsCadence = "";
        if (track.hasData(4)) {
            ArrayList<Float> data = new ArrayList<>();
            for (int i = 0; i < track.mTrackPoints.size(); i++) {
                data.add(track.mTrackPoints.get(i).mCadence);
            }
            trackPointsCadence = Util.encodeData(data);
        }

        String trackPointsHeartRate = "";
        if (track.hasData(5)) {
            ArrayList<Float> data = new ArrayList<>();
            for (int i = 0; i < track.mTrackPoints.size(); i++) {
                data.add(track.mTrackPoints.get(i).mHeartRate);
            }
            trackPointsHeartRate = Util.encodeData(data);
        }

        String trackPointsPower = "";
        if (track.hasData(6)) {
            ArrayList<Float> data = new ArrayList<>();
            for (int i = 0; i < track.mTrackPoints.size(); i++) {
                data.add(track.mTrackPoints.get(i).mPower);
            }
            trackPointsPower = Util.encodeData(data);
        }

        String trackPointsTemperature = "";
        if (track.hasData(7)) {
            ArrayList<Float> data = new ArrayList<>();
            for (int i = 0; i < track.mTrackPoints.size(); i++) {
                data.add(track.mTrackPoints.get(i).mTemperature);
            }
            trackPointsTemperature = Util.encodeData(data);
        }

        // A track without a custom color is sent with DEFAULT_TRACKBOOK_TRACK_COLOR instead of its
        // own color.
        String color = (track.mCustomColor != TrackCustomColorType.NONE) ? (Util.color2rgb(track.mColor)) : (DEFAULT_TRACKBOOK_TRACK_COLOR);

        // Newlines are stripped from the text fields because the body is plain concatenation and a
        // raw newline is not allowed inside a JSON string.
        String requestBody = "{\"id\":\"" + id + "\"," +
                "\"name\":\"" + escapeJson(track.mName.replace("\n", "")) + "\"," +
                "\"desc\":\"" + escapeJson(track.mDesc.replace("\n", "")) + "\"," +
                "\"cmt\":\"" + escapeJson(track.mCmt.replace("\n", "")) + "\"," +
                "\"src\":\"" + escapeJson(track.mSrc.replace("\n", "")) + "\"," +
                "\"number\":\"" + escapeJson(track.mNumber.replace("\n", "")) + "\"," +
                "\"type\":\"" + escapeJson(track.mType.replace("\n", "")) + "\"," +
                "\"links\":\"" + escapeJson(links) + "\"," +
                "\"controlPoints\":\"" + controlPoints + "\"," +
                "\"trackPoints\":\"" + trackPointsEnc + "\"," +
                "\"trackPointsEle\":\"" + trackPointsEle + "\"," +
                "\"trackPointsTime\":\"" + trackPointsTime + "\"," +
                "\"trackPointsSpeed\":\"" + trackPointsSpeed + "\"," +
                "\"trackPointsCadence\":\"" + trackPointsCadence + "\"," +
                "\"trackPointsHeartRate\":\"" + trackPointsHeartRate + "\"," +
                "\"trackPointsPower\":\"" + trackPointsPower + "\"," +
                "\"trackPointsTemperature\":\"" + trackPointsTemperature + "\"," +
                "\"color\":\"" + color + "\"," +
                "\"routing\":\"" + routing + "\"," +
                "\"pub\":\"" + pub + "\"," +
                "\"agent\":\"" + activity.getString(R.string.app_name) + "\"," +
                "\"lng\":\"" + lang + "\"" +
                "}";

        UrlInputStreamThread uploadThread = new UrlInputStreamThread(trackbookUrl(TRACKBOOK_UPDATE_TRACK_URL), "", "", AppSettings.getInstance().mTrackbookJwtToken, requestBody);

        // Asynchronous mode uses callbacks and always returns false. The real outcome reaches only
        // the callbacks.
        if (runInThread) {
            uploadThread.setOnSuccessCallback(new UrlInputStreamThread.OnSuccessThreadListener() {
                @Override
                public void onSuccess(InputStream inputStream) {
                    // Without a map, the main activity is flagged to redraw tracks after the
                    // upload.
                    if (null == map) {
                        AppState.getInstance().mMainActivity.mRedrawTracks = true;
                    }

                    if (null != onSuccessCallback) {
                        onSuccessCallback.call();
                    }
                }
            });

            uploadThread.setOnFailureCallback(new UrlInputStreamThread.OnFailureThreadListener() {
                @Override
                public void onFailure(InputStream inputStream) {
                    if (null != onFailureCallback) {
                        onFailureCallback.call();
                    }
                }
            });

            uploadThread.start();

            return false;
        } else {
            // runSync performs the request on the calling thread and returns whether it succeeded.
            // The redraw flag is set only on success.
            boolean result = uploadThread.runSync();
            if (result) {
                if (null == map) {
                    AppState.getInstance().mMainActivity.mRedrawTracks = true;
                }

                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Blocking upload with no callbacks. It returns true only when the request succeeded.
     */
    public boolean uploadToTrackbook(Activity activity, Track track) {
        return uploadToTrackbook(false, activity, track, null, null);
    }

    /**
     * Non-blocking upload. It returns false immediately, and the outcome goes to the callbacks.
     */
    public boolean uploadToTrackbookAsync(final Activity activity, Track track, final SimpleCallback onSuccessCallback, final SimpleCallback onFailureCallback) {
        return uploadToTrackbook(true, activity, track, onSuccessCallback, onFailureCallback);
    }

    /**
     * Marks the track's metadata as updated now and stores only that one entry. This makes the
     * local stamp newer than the server's, so the next synchronize keeps the local track and flags
     * it as modified. Tracks without metadata are ignored.
     */
    public void onEditTrack(ContextThemeWrapper context, Track track) {
        TracksFile trackbookFile = getTracksFile();
        int index;
        if (trackbookFile != null) {
            index = trackbookFile.mTracks.indexOf(track);
            if ((index > -1) && (index < mTrackbookTrackData.length)) {
                mTrackbookTrackData[index].mUpdatedAt = Unit.dateTimeMillisToString(System.currentTimeMillis());

                // Only this index key is rewritten. The count key is unchanged because the array
                // length does not change.
                SharedPreferences.Editor editor = mPreferences.edit();
                String json = new GsonBuilder().create().toJson(mTrackbookTrackData[index]);
                editor.putString(TRACKBOOK_TRACK_DATA + index, json);
                editor.apply();
            }
        }
    }

    /**
     * Asks the server to delete the track, and on success releases its map resources or hands it
     * to the main activity. Nothing happens when the track has no metadata or its id is below 0.
     * The local file and metadata arrays are not changed here.
     */
    public void deleteFromTrackbook(boolean runInThread, final Activity activity, final Track track, final SimpleCallback onSuccessCallback, final SimpleCallback onFailureCallback) {
        final MapWrapper map = (activity instanceof MainBaseActivity) ? ((MainBaseActivity) activity).getMapWrapper() : null;

        TracksFile trackbookFile = getTracksFile();
        int index;
        if (trackbookFile != null) {
            index = trackbookFile.mTracks.indexOf(track);
            if ((index > -1) && (index < mTrackbookTrackData.length)) {
                final Locale currentLocale = AppSettings.getInstance().getLocale();
                String lang = currentLocale.getLanguage() + (((currentLocale.getCountry() != null) && (!currentLocale.getCountry().equals(""))) ? ("-" + currentLocale.getCountry()) : (""));

                int id = mTrackbookTrackData[index].mId;
                // Tracks without a server id are never sent.
                if (id > -1) {
                    String requestBody = "{\"id\":\"" + id + "\"," +
                            "\"agent\":\"" + activity.getString(R.string.app_name) + "\"," +
                            "\"lng\":\"" + lang + "\"" +
                            "}";

                    UrlInputStreamThread uploadThread = new UrlInputStreamThread(trackbookUrl(TRACKBOOK_DELETE_TRACK_URL), "", "", AppSettings.getInstance().mTrackbookJwtToken, requestBody);
                    uploadThread.setOnSuccessCallback(new UrlInputStreamThread.OnSuccessThreadListener() {
                        @Override
                        public void onSuccess(InputStream inputStream) {
                            // With a map the resources are released directly in the callback.
                            // Without one, the main activity clears them later.
                            if (null != map) {
                                track.clearMapResources(map);
                            } else {
                                AppState.getInstance().mMainActivity.addTrackToClear(track);
                            }

                            if (null != onSuccessCallback) {
                                onSuccessCallback.call();
                            }
                        }
                    });

                    uploadThread.setOnFailureCallback(new UrlInputStreamThread.OnFailureThreadListener() {
                        @Override
                        public void onFailure(InputStream inputStream) {
                            if (null != onFailureCallback) {
                                onFailureCallback.call();
                            }
                        }
                    });

                    uploadThread.start();

                    // As in synchronize, blocking mode joins the worker thread and ignores an
                    // interrupt.
                    if (!runInThread) {
                        try {
                            uploadThread.join();
                        } catch (InterruptedException e) {
                            // Empty
                        }
                    }
                }
            }
        }
    }

    /**
     * Non-blocking track delete. It returns at once.
     */
    public void deleteFromTrackbookAsync(Activity activity, Track track, final SimpleCallback onSuccessCallback, final SimpleCallback onFailureCallback) {
        deleteFromTrackbook(true, activity, track, onSuccessCallback, onFailureCallback);
    }

    /**
     * Blocking track delete. It waits for the worker thread to end.
     */
    public void deleteFromTrackbook(Activity activity, Track track, final SimpleCallback onSuccessCallback, final SimpleCallback onFailureCallback) {
        deleteFromTrackbook(false, activity, track, onSuccessCallback, onFailureCallback);
    }

    /**
     * Waypoint version of the delete. It needs a metadata entry at the waypoint's position and an
     * id of 0 or more. On success the waypoint's map resources are released or queued.
     */
    public void deleteFromTrackbook(boolean runInThread, final Activity activity, final Waypoint waypoint, final SimpleCallback onSuccessCallback, final SimpleCallback onFailureCallback) {
        final MapWrapper map = (activity instanceof MainBaseActivity) ? ((MainBaseActivity) activity).getMapWrapper() : null;

        TracksFile trackbookFile = getTracksFile();
        int index;
        if (trackbookFile != null) {
            index = trackbookFile.mWaypoints.indexOf(waypoint);
            if ((index > -1) && (index < mTrackbookWaypointData.length)) {
                final Locale currentLocale = AppSettings.getInstance().getLocale();
                String lang = currentLocale.getLanguage() + (((currentLocale.getCountry() != null) && (!currentLocale.getCountry().equals(""))) ? ("-" + currentLocale.getCountry()) : (""));

                int id = mTrackbookWaypointData[index].mId;
                if (id > -1) {
                    String requestBody = "{\"id\":\"" + id + "\"," +
                            "\"agent\":\"" + activity.getString(R.string.app_name) + "\"," +
                            "\"lng\":\"" + lang + "\"" +
                            "}";

                    UrlInputStreamThread uploadThread = new UrlInputStreamThread(trackbookUrl(TRACKBOOK_DELETE_WAYPOINT_URL), "", "", AppSettings.getInstance().mTrackbookJwtToken, requestBody);
                    uploadThread.setOnSuccessCallback(new UrlInputStreamThread.OnSuccessThreadListener() {
                        @Override
                        public void onSuccess(InputStream inputStream) {
                            if (null != map) {
                                waypoint.clearMapResources(map);
                            } else {
                                AppState.getInstance().mMainActivity.addWaypointToClear(waypoint);
                            }

                            if (null != onSuccessCallback) {
                                onSuccessCallback.call();
                            }
                        }
                    });

                    uploadThread.setOnFailureCallback(new UrlInputStreamThread.OnFailureThreadListener() {
                        @Override
                        public void onFailure(InputStream inputStream) {
                            if (null != onFailureCallback) {
                                onFailureCallback.call();
                            }
                        }
                    });

                    uploadThread.start();

                    if (!runInThread) {
                        try {
                            uploadThread.join();
                        } catch (InterruptedException e) {
                            // Empty
                        }
                    }
                }
            }
        }
    }

    /**
     * Non-blocking waypoint delete.
     */
    public void deleteFromTrackbookAsync(Activity activity, Waypoint waypoint, final SimpleCallback onSuccessCallback, final SimpleCallback onFailureCallback) {
        deleteFromTrackbook(true, activity, waypoint, onSuccessCallback, onFailureCallback);
    }

    /**
     * Blocking waypoint delete.
     */
    public void deleteFromTrackbook(Activity activity, Waypoint waypoint, final SimpleCallback onSuccessCallback, final SimpleCallback onFailureCallback) {
        deleteFromTrackbook(false, activity, waypoint, onSuccessCallback, onFailureCallback);
    }

    /**
     * Sends one waypoint to the update endpoint. Only the server id comes from stored metadata, so
     * an unmatched waypoint is sent with id -1. The return value follows the same rules as the
     * track upload.
     */
    private boolean uploadToTrackbook(boolean runInThread, final Activity activity, Waypoint waypoint, final SimpleCallback onSuccessCallback, final SimpleCallback onFailureCallback) {
        final MapWrapper map = (activity instanceof MainBaseActivity) ? ((MainBaseActivity) activity).getMapWrapper() : null;

        final Locale currentLocale = AppSettings.getInstance().getLocale();
        String lang = currentLocale.getLanguage() + (((currentLocale.getCountry() != null) && (!currentLocale.getCountry().equals(""))) ? ("-" + currentLocale.getCountry()) : (""));

        int id = -1;

        TracksFile trackbookFile = getTracksFile();
        int index;
        TrackbookAPI.Waypoint trackbookWaypoint;
        if (trackbookFile != null) {
            index = trackbookFile.mWaypoints.indexOf(waypoint);
            if ((index > -1) && (index < mTrackbookWaypointData.length)) {
                trackbookWaypoint = mTrackbookWaypointData[index];

                id = trackbookWaypoint.mId;
            }
        }

        String links = "";
        String stringPoints;
        for (int i = 0; i < waypoint.mLinks.size(); i++) {
            stringPoints = waypoint.mLinks.get(i);
            links += stringPoints;
            if (i < (waypoint.mLinks.size() - 1)) {
                links += ", ";
            }
        }

        // A waypoint is sent as a one-point polyline, the form that synchronize decodes and checks
        // for exactly one position.
        ArrayList<LatLng> trackPoints = new ArrayList<>();
        trackPoints.add(waypoint.mLatLng);
        String trackPointsEnc = Util.encodePolyline(trackPoints).replace("\\", "\\\\");

        // Elevation goes as the float's text and time as a formatted date. synchronize parses both
        // back from the mEle and mLocalTime fields.
        String requestBody = "{\"id\":\"" + id + "\"," +
                "\"name\":\"" + escapeJson(waypoint.mName.replace("\n", "")) + "\"," +
                "\"desc\":\"" + escapeJson(waypoint.mDesc.replace("\n", "")) + "\"," +
                "\"cmt\":\"" + escapeJson(waypoint.mCmt.replace("\n", "")) + "\"," +
                "\"src\":\"" + escapeJson(waypoint.mSrc.replace("\n", "")) + "\"," +
                "\"type\":\"" + escapeJson(waypoint.mType.replace("\n", "")) + "\"," +
                "\"links\":\"" + escapeJson(links) + "\"," +
                "\"point\":\"" + trackPointsEnc + "\"," +
                "\"ele\":\"" + waypoint.mElevation + "\"," +
                "\"localTime\":\"" + Unit.dateTimeMillisToString(waypoint.mTime) + "\"," +
                "\"icon\":\"" + escapeJson(waypoint.mSymbol) + "\"," +
                "\"agent\":\"" + activity.getString(R.string.app_name) + "\"," +
                "\"lng\":\"" + lang + "\"" +
                "}";

        UrlInputStreamThread uploadThread = new UrlInputStreamThread(trackbookUrl(TRACKBOOK_UPDATE_WAYPOINT_URL), "", "", AppSettings.getInstance().mTrackbookJwtToken, requestBody);

        if (runInThread) {
            uploadThread.setOnSuccessCallback(new UrlInputStreamThread.OnSuccessThreadListener() {
                @Override
                public void onSuccess(InputStream inputStream) {
                    if (null == map) {
                        // Without a map, both markers and tracks are flagged to redraw after a
                        // successful upload.
                        AppState.getInstance().mMainActivity.mRedrawMarkers = true;
                        AppState.getInstance().mMainActivity.mRedrawTracks = true;
                    }

                    if (null != onSuccessCallback) {
                        onSuccessCallback.call();
                    }
                }
            });

            uploadThread.setOnFailureCallback(new UrlInputStreamThread.OnFailureThreadListener() {
                @Override
                public void onFailure(InputStream inputStream) {
                    if (null != onFailureCallback) {
                        onFailureCallback.call();
                    }
                }
            });

            uploadThread.start();

            return false;
        } else {
            boolean result = uploadThread.runSync();
            if (result) {
                if (null == map) {
                    AppState.getInstance().mMainActivity.mRedrawMarkers = true;
                    AppState.getInstance().mMainActivity.mRedrawTracks = true;
                }

                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Blocking waypoint upload. It returns true only when the request succeeded.
     */
    public boolean uploadToTrackbook(Activity activity, Waypoint waypoint) {
        return uploadToTrackbook(false, activity, waypoint, null, null);
    }

    /**
     * Non-blocking waypoint upload. It always returns false.
     */
    public boolean uploadToTrackbookAsync(final Activity activity, Waypoint waypoint, final SimpleCallback onSuccessCallback, final SimpleCallback onFailureCallback) {
        return uploadToTrackbook(true, activity, waypoint, onSuccessCallback, onFailureCallback);
    }

    /**
     * Waypoint version of onEditTrack. It stamps the current time on the matching metadata entry
     * and stores only that entry, so the next synchronize keeps the local copy.
     */
    public void onEditWaypoint(ContextThemeWrapper context, Waypoint waypoint) {
        TracksFile trackbookFile = getTracksFile();
        int index;
        if (trackbookFile != null) {
            index = trackbookFile.mWaypoints.indexOf(waypoint);
            if ((index > -1) && (index < mTrackbookWaypointData.length)) {
                mTrackbookWaypointData[index].mUpdatedAt = Unit.dateTimeMillisToString(System.currentTimeMillis());

                SharedPreferences.Editor editor = mPreferences.edit();
                String json = new GsonBuilder().create().toJson(mTrackbookWaypointData[index]);
                editor.putString(TRACKBOOK_WAYPOINT_DATA + index, json);
                editor.apply();
            }
        }
    }

    /**
     * A track counts as routable only when its metadata at the same position has non-empty control
     * points. Tracks without metadata return false.
     */
    public boolean isRoutableTrack(Track track) {
        TrackbookAPI.Track trackbookTrack;
        int index;
        TracksFile trackbookFile = getTracksFile();
        if (trackbookFile != null) {
            index = trackbookFile.mTracks.indexOf(track);
            if ((index > -1) && (index < mTrackbookTrackData.length)) {
                trackbookTrack = mTrackbookTrackData[index];

                return ((trackbookTrack.mControlPoints != null) && (!trackbookTrack.mControlPoints.equals("")));
            }
        }

        return false;
    }

    /**
     * Sends the purchase token on a background thread without callbacks, so the caller gets no
     * report of success or failure.
     */
    public void updatePurchaseToken(final Activity activity, String purchaseToken) {
        final Locale currentLocale = AppSettings.getInstance().getLocale();
        String lang = currentLocale.getLanguage() + (((currentLocale.getCountry() != null) && (!currentLocale.getCountry().equals(""))) ? ("-" + currentLocale.getCountry()) : (""));

        String requestBody = "{\"agent\":\"" + activity.getString(R.string.app_name) + "\"," +
                     "\"googlePurchaseToken\":\"" + purchaseToken + "\"," +
                     "\"lng\":\"" + lang + "\"" +
                     "}";

        UrlInputStreamThread uploadThread = new UrlInputStreamThread(trackbookUrl(TRACKBOOK_UPDATE_PURCHASE_TOKEN_URL), "", "", AppSettings.getInstance().mTrackbookJwtToken, requestBody);
        uploadThread.start();
    }

    /**
     * Fire-and-forget account delete. Local state is not cleared here, which clearState does
     * separately.
     */
    public void deleteAccount(final Activity activity) {
        final Locale currentLocale = AppSettings.getInstance().getLocale();
        String lang = currentLocale.getLanguage() + (((currentLocale.getCountry() != null) && (!currentLocale.getCountry().equals(""))) ? ("-" + currentLocale.getCountry()) : (""));

        String requestBody = "{\"agent\":\"" + activity.getString(R.string.app_name) + "\"," +
                "\"lng\":\"" + lang + "\"" +
                "}";

        UrlInputStreamThread uploadThread = new UrlInputStreamThread(trackbookUrl(TRACKBOOK_DELETE_ACCOUNT_URL), "", "", AppSettings.getInstance().mTrackbookJwtToken, requestBody);
        uploadThread.start();
    }

    /**
     * Static accessors that let the callbacks inside synchronize read and replace the metadata
     * arrays of a given instance.
     */
    public static TrackbookAPI.Track[] getTrackbookTrackData(TrackbookState trackbookState) {
        return trackbookState.mTrackbookTrackData;
    }

    public static TrackbookAPI.Waypoint[] getTrackbookWaypointData(TrackbookState trackbookState) {
        return trackbookState.mTrackbookWaypointData;
    }

    public static void setTrackbookTrackData(TrackbookState trackbookState, TrackbookAPI.Track[] data) {
        trackbookState.mTrackbookTrackData = data;
    }

    public static void setTrackbookWaypointData(TrackbookState trackbookState, TrackbookAPI.Waypoint[] data) {
        trackbookState.mTrackbookWaypointData = data;
    }

    /**
     * With false, and when tracks or waypoints cannot be shown, returns a new container whose
     * single file holds only the visible side: tracks first, else waypoints, else nothing.
     * Otherwise it returns the shared container itself, so changes to that result change this
     * state.
     */
    public TracksFiles getTracksFiles(boolean includeInactiveTrackbookFile) {
        if (!includeInactiveTrackbookFile && ((!canShowTracks()) || (!canShowWaypoints()))) {
            TracksFiles tracksFiles = createNewTracksFiles();
            TracksFile preparedTracksFile = new TracksFile("trackbook-tracks-file");

            TracksFile trackbookTracksFile = getTracksFile();
            // The new file shares the original lists rather than copying them, so changes to its
            // items change the stored items.
            if (canShowTracks()) {
                preparedTracksFile.mTracks = trackbookTracksFile.mTracks;
            } else if (canShowWaypoints()) {
                preparedTracksFile.mWaypoints = trackbookTracksFile.mWaypoints;
            }

            tracksFiles.mTracksFiles.add(preparedTracksFile);

            return tracksFiles;
        } else {
            return mTracksFiles;
        }
    }

    /**
     * Same as getTracksFiles(false), so results are filtered by the display settings.
     */
    public TracksFiles getTracksFiles() {
        return getTracksFiles(false);
    }

    /**
     * Reads position 0 without checking, so it relies on setTracksFile or the constructor having
     * put a file there.
     */
    private TracksFile getTracksFile() {
        return mTracksFiles.mTracksFiles.get(0);
    }

    /**
     * Replaces the whole container. Later calls to getTracksFile read element 0 of the new one.
     */
    public void setTracksFiles(TracksFiles tracksFiles) {
        mTracksFiles = tracksFiles;
    }

    /**
     * Clearing first guarantees that the container holds exactly this one file.
     */
    private void setTracksFile(TracksFile tracksFile) {
        mTracksFiles.mTracksFiles.clear();
        mTracksFiles.mTracksFiles.add(tracksFile);
    }

    /**
     * Loads the fixed-name file from the cache on the application context and makes it the only
     * file.
     */
    public void loadTracksFile() {
        TracksFile tracksFile = new TracksFile("trackbook-tracks-file");
        tracksFile.loadFromCache(MainApplication.getAppContext());

        setTracksFile(tracksFile);
    }

    public static TracksFile getTracksFileOf(TrackbookState trackbookState) {
        return trackbookState.getTracksFile();
    }

    /**
     * Counts from the trackbook file. The null check returns 0 in that case.
     */
    public int getTracksCount() {
        TracksFile tracksFile = getTracksFile();
        if (tracksFile != null) {
            return tracksFile.mTracks.size();
        }

        return 0;
    }

    public int getWaypointsCount() {
        TracksFile tracksFile = getTracksFile();
        if (tracksFile != null) {
            return tracksFile.mWaypoints.size();
        }

        return 0;
    }

    /**
     * All three must hold: logged in, the track display setting on, and at least one track in the
     * container.
     */
    public boolean canShowTracks() {
        return AppSettings.getInstance().isLoggedInTrackbook() && (AppSettings.getInstance().mTrackbookShowTracks) && (mTracksFiles.getTracksCount() > 0);
    }

    public boolean canShowWaypoints() {
        return AppSettings.getInstance().isLoggedInTrackbook() && (AppSettings.getInstance().mTrackbookShowWaypoints) && (mTracksFiles.getWaypointsCount() > 0);
    }

    /**
     * True only when tracks and waypoints can both be shown.
     */
    public boolean canShowTracksOrWaypoints() {
        return canShowTracks() && canShowWaypoints();
    }

    /**
     * Creates the instance on first call. Construction reads preferences and the cache on the
     * calling thread.
     */
    public static TrackbookState getInstance() {
        if (null != mInstance) {
            return mInstance;
        }

        return createInstance();
    }

    private static TrackbookState createInstance() {
        mInstance = new TrackbookState();

        return mInstance;
    }

    /**
     * Drops the reference. The next getInstance builds a new state from storage.
     */
    public static void destroyInstance() {
        mInstance = null;
    }

    /**
     * New container with GLOBAL_TRACKS_FILES_INDEX mapped to position 0 in mTracksFilesIndices.
     * Callers add the files themselves.
     */
    public static TracksFiles createNewTracksFiles() {
        TracksFiles tf = new TracksFiles();

        tf.mTracksFilesIndices.put(GLOBAL_TRACKS_FILES_INDEX, 0);

        return tf;
    }

    /**
     * Escapes backslashes and double quotes so the text stays literal inside a JSON string.
     */
    private static String escapeJson(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public static class TrackbookAPI {

        /**
         * Response of the get-all request. synchronize walks both arrays, and the entries of the
         * items it keeps or rebuilds become the stored metadata after the merge.
         */
        public static class GetAll {
            @SerializedName("tracks")
            public TrackbookAPI.Track[] mTracks;
            @SerializedName("waypoints")
            public TrackbookAPI.Waypoint[] mWaypoints;
        }

        /**
         * Holders for a response with only tracks or only waypoints, using the same item classes.
         */
        public static class GetTracks {
            @SerializedName("tracks")
            public TrackbookAPI.Track[] mTracks;
        }

        public static class GetWaypoints {
            @SerializedName("waypoints")
            public TrackbookAPI.Waypoint[] mWaypoints;
        }

        /**
         * One server track. Its scalar fields are metadata, and its point data arrives as encoded
         * strings that synchronize decodes into a Track.
         */
        public static class Track {
            @SerializedName("id")
            public int mId;
            @SerializedName("userId")
            public int mUserId;
            @SerializedName("uuid")
            public String mUuid;
            /**
             * Routing, control points and the public flag are sent back unchanged by
             * uploadToTrackbook. A non-empty control points value makes isRoutableTrack true.
             */
            @SerializedName("routing")
            public String mRouting;
            @SerializedName("controlPoints")
            public String mControlPoints;
            @SerializedName("pub")
            public String mPub;
            /**
             * Timestamp text parsed with Unit.parseDateTimeMillis. synchronize compares it to
             * decide which copy wins, and the edit methods set it to the current time.
             */
            @SerializedName("updatedAt")
            public String mUpdatedAt;
            @SerializedName("name")
            public String mName;
            @SerializedName("desc")
            public String mDesc;
            @SerializedName("cmt")
            public String mCmt;
            @SerializedName("src")
            public String mSrc;
            @SerializedName("number")
            public String mNumber;
            @SerializedName("type")
            public String mType;
            /**
             * Comma-separated link list, split and trimmed on download and joined with ", " on
             * upload.
             */
            @SerializedName("links")
            public String mLinks;
            /**
             * Encoded positions, decoded with Util.decodePolyline. The series fields below are
             * decoded with Util.decodeData and must have one value per position to be used.
             */
            @SerializedName("trackPoints")
            public String mTrackPoints;
            @SerializedName("trackPointsEle")
            public String mTrackPointsEle;
            /**
             * Three comma-separated parts: start time in milliseconds, start index, and encoded
             * offsets from the start.
             */
            @SerializedName("trackPointsTime")
            public String mTrackPointsTime;
            @SerializedName("trackPointsSpeed")
            public String mTrackPointsSpeed;
            @SerializedName("trackPointsCadence")
            public String mTrackPointsCadence;
            @SerializedName("trackPointsHeartRate")
            public String mTrackPointsHeartRate;
            @SerializedName("trackPointsPower")
            public String mTrackPointsPower;
            @SerializedName("trackPointsTemperature")
            public String mTrackPointsTemperature;
            /**
             * Color text converted with Util.argb2color on download. Uploads send Util.color2rgb
             * output or the default color.
             */
            @SerializedName("color")
            public String mColor;
        }

        /**
         * One server waypoint. Elevation and time arrive as text, and the position arrives as a
         * one-point polyline.
         */
        public static class Waypoint {
            @SerializedName("id")
            public int mId;
            @SerializedName("userId")
            public int mUserId;
            @SerializedName("uuid")
            public String mUuid;
            @SerializedName("updatedAt")
            public String mUpdatedAt;
            @SerializedName("name")
            public String mName;
            @SerializedName("desc")
            public String mDesc;
            @SerializedName("cmt")
            public String mCmt;
            @SerializedName("src")
            public String mSrc;
            @SerializedName("type")
            public String mType;
            @SerializedName("links")
            public String mLinks;
            /**
             * Elevation as text. Parse errors fall back to 0 in synchronize.
             */
            @SerializedName("ele")
            public String mEle;
            @SerializedName("localTime")
            public String mLocalTime;
            /**
             * Encoded position. It must decode to exactly one point or the waypoint is dropped.
             */
            @SerializedName("point")
            public String mPoint;
            @SerializedName("icon")
            public String mIcon;
        }
    }

}
