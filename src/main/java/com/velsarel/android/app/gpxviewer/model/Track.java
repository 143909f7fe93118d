/*
 * Holds one track's metadata, its track points, its summary statistics, its cached graph and
 * preview images, and the integer handles of the map objects drawn for it. Direction and distance
 * markers are built step by step along the track's length, so a later call can pick up where an
 * earlier one stopped. mLastDirectionMarkerDistance and mLastDistanceMarkerDistance record the
 * last distance reached. Every marker is added hidden and saved as the index that MapWrapper
 * returns. Per-graph unit, language and axis settings are private fields that other code writes
 * through static setters.
 */
package com.velsarel.android.app.gpxviewer.model;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.enumeration.TrackCustomColorType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackGraphXAxis;
import com.velsarel.android.app.gpxviewer.enumeration.TrackType;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.MapMarker;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.wrapper.MapWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.MarkerOptionsWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.MarkerWrapper;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Track extends TrackBase implements TracksFileElement {
    /**
     * Index of each kind of per-point data, from 0 to 7. DATA_COUNT (8) is the number of kinds and
     * DATA_NONE (-1) means no kind.
     */
    public static final int DATA_ELEVATION = 0;
    public static final int DATA_SPEED = 1;
    public static final int DATA_ELEVATION_CHANGE = 2;
    public static final int DATA_SPEED_CHANGE = 3;
    public static final int DATA_CADENCE = 4;
    public static final int DATA_HEART_RATE = 5;
    public static final int DATA_POWER = 6;
    public static final int DATA_TEMPERATURE = 7;
    public static final int DATA_COUNT = 8;
    public static final int DATA_NONE = -1;
    /**
     * One bit per DATA index, so kinds can be combined with OR. MASK_DATA_TIME uses bit DATA_COUNT
     * (value 256), which lies above every data bit and so never overlaps one.
     */
    public static final int MASK_DATA_ELEVATION = 1 << DATA_ELEVATION;
    public static final int MASK_DATA_SPEED = 1 << DATA_SPEED;
    public static final int MASK_DATA_ELEVATION_CHANGE = 1 << DATA_ELEVATION_CHANGE;
    public static final int MASK_DATA_SPEED_CHANGE = 1 << DATA_SPEED_CHANGE;
    public static final int MASK_DATA_CADENCE = 1 << DATA_CADENCE;
    public static final int MASK_DATA_HEART_RATE = 1 << DATA_HEART_RATE;
    public static final int MASK_DATA_POWER = 1 << DATA_POWER;
    public static final int MASK_DATA_TEMPERATURE = 1 << DATA_TEMPERATURE;
    public static final int MASK_DATA_TIME = 1 << DATA_COUNT;
    private static final int GRAPH_DATA_CACHE_FILE_VERSION = 100522;
    private static final int PANORAMIO_PHOTOS_COUNT = 8;
    private static final String GRAPH_ELEVATION_SPEED_NAME = "GRAPH_ELEVATION_SPEED";
    private static final String GRAPH_ELEVATION_CHANGE_SPEED_CHANGE_NAME = "GRAPH_ELEVATION_CHANGE_SPEED_CHANGE";
    private static final String GRAPH_CADENCE_HEARTRATE_NAME = "GRAPH_CADENCE_HEARTRATE";
    private static final String GRAPH_POWER_TEMPERATURE_NAME = "GRAPH_POWER_TEMPERATURE";
    private static final String GRAPH_DATA_POSTFIX = "_DATA";
    private static final String PREVIEW_NAME = "PREVIEW";
    /**
     * Z order puts start and end markers above distance markers, and distance markers above
     * direction arrows.
     */
    private static final float ZINDEX_DIRECTION_MARKER = 1f;
    private static final float ZINDEX_DISTANCE_MARKER = 2f;
    private static final float ZINDEX_START_END_MARKERS = 3f;
    public boolean mMetadataModified = false;
    public boolean mDataModified = false;
    public String mName = "";
    public String mDesc = "";
    public String mCmt = "";
    public String mSrc = "";
    public ArrayList<String> mLinks = null;
    public String mNumber = "";
    public String mType = "";
    public float mLength = 0f;
    public float mElevationGain = 0f;
    public float mElevationLoss = 0f;
    /**
     * Minimums start at Float.MAX_VALUE and maximums at -Float.MAX_VALUE (or 0 for quantities that
     * are not negative), so the first real sample replaces them. A track with no samples keeps
     * these extreme values.
     */
    public float mElevationMin = Float.MAX_VALUE;
    public float mElevationMax = -Float.MAX_VALUE;
    public float mElevationDifference = 0f;
    public float mLengthElevationFlat = 0f;
    public float mLengthElevationGain = 0f;
    public float mLengthElevationLoss = 0f;
    public float mSpeedAvg = 0f;
    public float mSpeedMovementAvg = 0f;
    public float mSpeedMin = Float.MAX_VALUE;
    public float mSpeedMax = 0f;
    public float mElevationChangeMin = Float.MAX_VALUE;
    public float mElevationChangeMax = -Float.MAX_VALUE;
    public float mSpeedChangeMin = Float.MAX_VALUE;
    public float mSpeedChangeMax = -Float.MAX_VALUE;
    public float mCadenceAvg = 0f;
    public float mCadenceMin = Float.MAX_VALUE;
    public float mCadenceMax = 0f;
    public float mHeartRateAvg = 0f;
    public float mHeartRateMin = Float.MAX_VALUE;
    public float mHeartRateMax = 0f;
    public float mPowerAvg = 0f;
    public float mPowerMin = Float.MAX_VALUE;
    public float mPowerMax = 0f;
    public float mTemperatureAvg = 0f;
    public float mTemperatureMin = Float.MAX_VALUE;
    public float mTemperatureMax = -Float.MAX_VALUE;

    public float mDuration = 0f;
    public float mDurationMovement = 0f;
    public long mStartTimeMillis = 0;
    public TrackCustomColorType mCustomColor = TrackCustomColorType.NONE;
    public int mColor = 0;
    public ArrayList<TrackPoint> mTrackPoints = null;
    public ArrayList<Integer> mSegments = null;
    public LatLng mSouthwest = null;
    public LatLng mNortheast = null;
    public TrackType mTrackType = TrackType.TRACK;
    public ByteArrayOutputStream mGraphElevationSpeed = null;
    public ByteArrayOutputStream mGraphElevationChangeSpeedChange = null;
    public ByteArrayOutputStream mGraphCadenceHeartrate = null;
    public ByteArrayOutputStream mGraphPowerTemperature = null;
    public ByteArrayOutputStream mPreview = null;
    public ArrayList<Integer> mPolylines = null;
    public ArrayList<Integer> mPolylinesOutlines = null;
    public ArrayList<Integer> mDataPolylines = null;
    /**
     * Marker lists hold the int indices returned by MapWrapper.addMarker, not marker objects. They
     * are created lazily as synchronized lists.
     */
    public List<Integer> mDirectionMarkers = null;
    public List<Integer> mDistanceMarkers = null;
    /**
     * -1 means that marker has not been added.
     */
    public int mStartMarker = -1;
    public int mStartBaseMarker = -1;
    public int mEndMarker = -1;
    public int mEndBaseMarker = -1;
    /**
     * Starts at 0, which is neither Color.WHITE nor Color.BLACK, so the first
     * generateDirectionMarkers call always sees a color change and clears.
     */
    public int mDirectionMarkersColor = 0; // Color of the direction markers currently on the map
    /**
     * Distance in meters of the last step taken by each marker loop. It is updated even for steps
     * that added no marker.
     */
    public float mLastDirectionMarkerDistance = 0f;
    public float mLastDistanceMarkerDistance = 0f;
    public boolean mTrackPostprocessed = false;
    public int mDataSmoothed = 0;
    public boolean mVisible = true;
    /**
     * -1 and "" mean not yet set. Only the static setters below write the unit fields.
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
    private TrackGraphXAxis mGraphElevationSpeedXAxis = TrackGraphXAxis.DISTANCE;
    private TrackGraphXAxis mGraphElevationChangeSpeedChangeXAxis = TrackGraphXAxis.DISTANCE;
    private TrackGraphXAxis mGraphCadenceHeartrateXAxis = TrackGraphXAxis.DISTANCE;
    private TrackGraphXAxis mGraphPowerTemperatureXAxis = TrackGraphXAxis.DISTANCE;
    private int mPreviewColor = -1;

    /**
     * Stores the given references as they are, so the links list is shared with the caller. Points
     * and segments start empty.
     */
    public Track(String name, String cmt, String desc, String src, ArrayList<String> links, String number, String type) {
        mName = name;
        mCmt = cmt;
        mDesc = desc;
        mSrc = src;
        mLinks = links;
        mNumber = number;
        mType = type;
        mTrackPoints = new ArrayList<TrackPoint>();
        mSegments = new ArrayList<Integer>();
    }

    /**
     * Deep copy, each point cloned. If any clone is refused, the partial list is dropped and null
     * is returned. A null list throws NullPointerException from the for-each.
     */
    public static ArrayList<TrackPoint> copyTrackPoints(ArrayList<TrackPoint> trackpoints) {
        try {
            ArrayList<TrackPoint> result = new ArrayList<TrackPoint>();
            for (TrackPoint trackPoint : trackpoints) {
                result.add((TrackPoint)trackPoint.clone());
            }
            return result;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * Shallow copy is enough because Integer values are immutable, so the new list is independent
     * of the old one.
     */
    public static ArrayList<Integer> copySegments(ArrayList<Integer> segments) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        result.addAll(segments);
        return result;
    }

    /**
     * Write the caller's value straight into the given track's private field, with no check on the
     * value.
     */
    public static void setDistanceUnitsElevationSpeed(Track track, int distanceUnits) {
        track.mDistanceUnitsElevationSpeed = distanceUnits;
    }

    public static void setDistanceUnitsElevationChangeSpeedChange(Track track, int distanceUnits) {
        track.mDistanceUnitsElevationChangeSpeedChange = distanceUnits;
    }

    public static void setDistanceUnitsCadenceHeartrate(Track track, int distanceUnits) {
        track.mDistanceUnitsCadenceHeartrate = distanceUnits;
    }

    public static void setDistanceUnitsPowerTemperature(Track track, int distanceUnits) {
        track.mDistanceUnitsPowerTemperature = distanceUnits;
    }

    public static void setElevationUnits(Track track, int elevationUnits) {
        track.mElevationUnits = elevationUnits;
    }

    public static void setElevationChangeUnits(Track track, int elevationUnits) {
        track.mElevationChangeUnits = elevationUnits;
    }

    public static void setGraphCadenceHeartrateXAxis(Track track, TrackGraphXAxis trackGraphXAxis) {
        track.mGraphCadenceHeartrateXAxis = trackGraphXAxis;
    }

    /**
     * Does nothing when there is no file or no path. The result of delete is ignored, so an image
     * that is not cached causes no error.
     */
    private void deleteGraphFromCache(TracksFile tracksFile, String graphIdentifier) {
        if (tracksFile == null) return;
        String filename = getGraphOrPreviewCachePath(tracksFile, graphIdentifier);
        if (filename != null) {
            new File(filename).delete();
        }
    }

    /**
     * Adds arrows every 500 m from prevTotalLength to the track's end. Each arrow points along the
     * segment it sits on. Passing mLastDirectionMarkerDistance resumes after the last arrow made.
     */
    private void generateDirectionMarkers(MapWrapper mapWrapper, GlobalTracksFilesIndex indexer, float prevTotalLength) {
        int currentMarkersColor = computeDirectionMarkersColor(indexer);
        // Markers color has changed, these are wrong and needs to be deleted
        if (mDirectionMarkersColor != currentMarkersColor) {
            clearDirectionMarkers(mapWrapper);
            mDirectionMarkersColor = currentMarkersColor;
        }

        if (mDirectionMarkers == null) {
            mDirectionMarkers = Collections.synchronizedList(new ArrayList<Integer>());
        }

        float total = prevTotalLength;
        // The prefix add skips prevTotalLength itself. For example, prevTotalLength 0 and mLength
        // 1800 give arrows at 500, 1000 and 1500, and 2000 ends the loop. The 1.0E7 cap stops the
        // loop at 10,000 km whatever the length.
        while ((total += 500.0f) < mLength && total < 1.0E7f) {
                ArrayList<TrackPoint> trackPointsTwo = getPrevNextTrackPointsByDistanceFromStart(total);
                // A heading needs the points on both sides of the position. With fewer than two,
                // this step adds no arrow but still advances.
                if(trackPointsTwo.size() > 1) {
                    TrackPoint prev = trackPointsTwo.get(0);
                    TrackPoint next = trackPointsTwo.get(1);

                    LatLng latLng = getLatLngByDistanceFromStart(total, true);
                    MarkerOptionsWrapper mOpt = new MarkerOptionsWrapper();
                    mOpt.setPosition(latLng);
                    mOpt.setRotation(Util.heading(prev.mLatLng, next.mLatLng) - 90f);
                    mOpt.setAnchor(0.5f, 0.5f);
                    //If the marker is flat against the map, it rotates and tilts along with the map.
                    mOpt.setFlat(true);
                    mOpt.setZIndex(ZINDEX_DIRECTION_MARKER);
                    // Created hidden, because this method never makes markers visible.
                    mOpt.setVisible(false);
                    mOpt.setIcon(MapMarker.getDirectionMarkerBitmap(currentMarkersColor));

                    // If no bitmap is available, the marker is skipped and no index is stored.
                    if (mOpt.getIcon() != null) {
                        int index = mapWrapper.addMarker(mOpt);
                        mDirectionMarkers.add(index);
                        MarkerWrapper m = mapWrapper.getMarker(index);
                        if (m != null) {
                            // Puts the track's index string and "|" in front of the existing
                            // title, so the marker can be traced back to its track.
                            m.setTitle(indexer + "|" + m.getTitle());
                        }
                    }
                }
            mLastDirectionMarkerDistance = total;
        }
    }

    /**
     * Adds labeled markers at every mDistanceMarkersDistance meters after prevTotalLength. With
     * time data, each snippet gets the interpolated elapsed time and clock time. Passing
     * mLastDistanceMarkerDistance continues an earlier run.
     */
    private void generateDistanceMarkers(ContextThemeWrapper contextThemeWrapper, MapWrapper mapWrapper, float prevTotalLength) {
        if (mDistanceMarkers == null) {
            mDistanceMarkers = Collections.synchronizedList(new ArrayList<Integer>());
        }

        float total = prevTotalLength;
        // The step is read again on every iteration. For example, a step of 1000 with mLength 3500
        // gives markers at 1000, 2000 and 3000.
        while ((total += AppSettings.getInstance().mDistanceMarkersDistance) < mLength && total < 1.0E7f) {
            LatLng latLng = getLatLngByDistanceFromStart(total, true);
            // The title and icon show the distance in the user's current units, while total stays
            // in meters.
            float distance = Unit.convertMetersToCurrentDistanceUnits(total, 10000.0f);
            String distanceString = Unit.formatDistance(distance, 10000.0, true, true);
            String snippet = "";

            boolean hasTimeData = hasTimeData();
            if (hasTimeData) {
                ArrayList<TrackPoint> trackPointsTwo = getPrevNextTrackPointsByDistanceFromStart(total);
                if(trackPointsTwo.size() > 1) {
                    TrackPoint prev = trackPointsTwo.get(0);
                    TrackPoint next = trackPointsTwo.get(1);

                    // Linear position of total between its two neighboring points. For example,
                    // prev at 900 m and next at 1100 m with total 1000 give 0.5. If elapsed times
                    // are 300 s and 340 s, the duration is 320 s.
                    float interpolationFactor = (total - prev.mDistanceFromStart) /
                            (next.mDistanceFromStart - prev.mDistanceFromStart);

                    float duration = (next.mTimeFromStart - prev.mTimeFromStart) * interpolationFactor + prev.mTimeFromStart;
                    String durationString = "";
                    // A zero duration leaves the duration text empty.
                    if (duration != 0f)
                        durationString = Unit.formatDuration(duration);

                    // Absolute time is interpolated the same way. A zero result is treated as no
                    // timestamp, and then only the duration text is kept.
                    long timeMillis = (long) ((next.mTime - prev.mTime) * interpolationFactor) + prev.mTime;
                    if (timeMillis != 0)
                        snippet = durationString + (durationString.equals("") ? "" : "<br/>") + Unit.formatTime(contextThemeWrapper, timeMillis, latLng, true, true, true);
                    else
                        snippet = durationString;
                }
            }

            // Built whether or not time data exists, in which case the snippet stays empty.
            MarkerOptionsWrapper mOpt = new MarkerOptionsWrapper();
            mOpt.setTitle(distanceString);
            mOpt.setSnippet(snippet);
            mOpt.setPosition(latLng);
            mOpt.setAnchor(0.5f, 0.5f);
            mOpt.setZIndex(ZINDEX_DISTANCE_MARKER);
            mOpt.setVisible(false);
            mOpt.setIcon(MapMarker.getDistanceMarkerBitmap(String.format(Util.getFormatStringForDecimalFloat(distance, 1), distance)));
            if (mOpt.getIcon() != null) {
                int index = mapWrapper.addMarker(mOpt);
                mDistanceMarkers.add(index);
            }

            // Updated even when the icon was null, so a later call does not retry this distance.
            mLastDistanceMarkerDistance = total;
        }
    }

    /**
     * Picks arrow contrast from the track color. Tracks with luminance below 0.5 get white arrows,
     * and lighter tracks get black arrows.
     */
    private int computeDirectionMarkersColor(GlobalTracksFilesIndex indexer) {
        int color = getColor(indexer);
        return Util.color2luminance(color) < 0.5f ? Color.WHITE : Color.BLACK;
    }

}
