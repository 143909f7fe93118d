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
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.TrackColorType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackCustomColorType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackGraphXAxis;
import com.velsarel.android.app.gpxviewer.enumeration.TrackType;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.DiskCache;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.MapMarker;
import com.velsarel.android.app.gpxviewer.util.Network;
import com.velsarel.android.app.gpxviewer.util.Text;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.wrapper.MapWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.MarkerOptionsWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.MarkerWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.PolylineWrapper;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import unnamed.FragmentTransactionHelper;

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

    public static void setLanguageElevationSpeed(Track track, String language) {
        track.mLanguageElevationSpeed = language;
    }

    public static void setLanguageElevationChangeSpeedChange(Track track, String language) {
        track.mLanguageElevationChangeSpeedChange = language;
    }

    public static void setLanguageCadenceHeartrate(Track track, String language) {
        track.mLanguageCadenceHeartrate = language;
    }

    public static void setLanguagePowerTemperature(Track track, String language) {
        track.mLanguagePowerTemperature = language;
    }

    public static void setSpeedUnits(Track track, int speedUnits) {
        track.mSpeedUnits = speedUnits;
    }

    public static void setTemperatureUnits(Track track, int temperatureUnits) {
        track.mTemperatureUnits = temperatureUnits;
    }

    public static void setGraphElevationSpeedXAxis(Track track, TrackGraphXAxis trackGraphXAxis) {
        track.mGraphElevationSpeedXAxis = trackGraphXAxis;
    }

    public static void setGraphPowerTemperatureXAxis(Track track, TrackGraphXAxis trackGraphXAxis) {
        track.mGraphPowerTemperatureXAxis = trackGraphXAxis;
    }

    /**
     * Static entry to the private loadGraphDataFromCache, used by the cache-loading callbacks.
     */
    public static boolean loadGraphData(Track track, TracksFile tracksFile, String graphType, LoadGraphDataCallback<DataInputStream> loadGraphDataCallback) {
        return track.loadGraphDataFromCache(tracksFile, graphType, loadGraphDataCallback);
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

    /**
     * Draws the graph of the track data into a bitmap created and saved by the given callbacks.<br>
     * An existing graph is cleared first.<br>
     */
    private void generateGraph(android.graphics.Point size, final ContextThemeWrapper context, final DataGenerateGraphCallbacks callbacks) {
        // The previous graph is cleared before a new bitmap is requested.
        if (callbacks.getGraph() != null) {
            callbacks.clearGraph();
        }

        // Generate Graph Bitmap scaled down
        size = new android.graphics.Point(size);
        // Works on a copy so the caller's Point is not changed; integer math scales 800x400 to
        // 600x300.
        size.x = (size.x * 3) / 4;
        size.y = (size.y * 3) / 4;

        // If no bitmap can be created, nothing is drawn and saveBitmap is never called.
        Bitmap bitmap = callbacks.createBitmap(size);
        if (bitmap == null) {
            return;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // canvas theme - define scalable Text Size for Graph
        final float TEXT_SIZE = width / 44.0f;
        // All sizes scale with the bitmap width. For 600x300: text size 13.6, OFFSET about 11.3,
        // frame x from 60 to 540, frame y from about 24.9 to 270, which leaves a title row above
        // the frame.
        float OFFSET = width / 53.0f;

        // border lines Offsets
        float LEFT_LINE_OFFSET = width * 0.10f;
        float RIGHT_LINE_OFFSET = width - LEFT_LINE_OFFSET;
        float TOP_LINE_OFFSET = TEXT_SIZE + OFFSET;
        float BOTTOM_LINE_OFFSET = height - height * 0.10f;

        // canvas
        Canvas canvas = new Canvas(bitmap);

        // canvas paint
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(TEXT_SIZE);

        // Erase old Bitmap - transparent rectangle
        paint.setAlpha(0);
        paint.setColor(Color.TRANSPARENT);
        // Fills the whole bitmap with a fully transparent colour before anything else is drawn.
        canvas.drawRect(0, 0, width, height, paint);

        // One theme colour is used for the title, the frame and the x axis values.
        int labelTextColor = AppSettings.getInstance().getColor(R.attr.default_text_primary);

        // x axis texts
        String labelText;
        // A time or duration title needs both the setting and time data; otherwise the length
        // title is used, with the unit suited to mLength.
        if (AppSettings.getInstance().mTrackGraphXAxis == TrackGraphXAxis.TIME && hasTimeData()) {
            labelText = context.getString(R.string.graph_label_time);

        } else if (AppSettings.getInstance().mTrackGraphXAxis == TrackGraphXAxis.DURATION && hasTimeData()) {
            labelText = context.getString(R.string.graph_label_duration);

        } else {
            Unit unit = Unit.getInstance();
            // Formats the length title with the short distance unit that Unit picks for mLength.
            labelText = String.format(context.getString(R.string.graph_label_length), unit.getCurrentDistanceUnitsShort(mLength));
        }


        float labelWidth = paint.measureText(labelText);

        // Draw Length, Time or Duration Label
        paint.setColor(labelTextColor);
        // The title is centred; the series labels below are placed against its left and right
        // edges.
        float labelX = width * 0.5f - labelWidth * 0.5f;
        canvas.drawText(labelText, labelX, paint.getTextSize(), paint);

        if (callbacks.hasFirstData()) {

            // First data label left of the x axis label
            String firstDataLabel = callbacks.getFirstDataLabel(context);
            float firstDataLabelWidth = paint.measureText(firstDataLabel);

            // Draw first data label
            paint.setColor(callbacks.getFirstDataColorLoss());
            // Right-aligns the first series label so that it ends OFFSET pixels left of the title.
            canvas.drawText(firstDataLabel, labelX - firstDataLabelWidth - OFFSET, paint.getTextSize(), paint);
        }

        if (callbacks.hasSecondData()) {

            // Second data label right of the x axis label
            String secondDataLabel = callbacks.getSecondDataLabel(context);

            // Draw second data label
            paint.setColor(callbacks.getSecondDataColorLoss());
            // The second series label starts OFFSET pixels after the right edge of the title.
            canvas.drawText(secondDataLabel, labelX + labelWidth + OFFSET, paint.getTextSize(), paint);
        }


        // draw frame (left, right, bottom lines)
        paint.setColor(labelTextColor);
        // Only the left, right and bottom edges are drawn; the top of the frame stays open.
        canvas.drawLine(LEFT_LINE_OFFSET, TOP_LINE_OFFSET, LEFT_LINE_OFFSET, BOTTOM_LINE_OFFSET, paint);    // left line
        canvas.drawLine(RIGHT_LINE_OFFSET, TOP_LINE_OFFSET, RIGHT_LINE_OFFSET, BOTTOM_LINE_OFFSET, paint);  // right line
        canvas.drawLine(LEFT_LINE_OFFSET, BOTTOM_LINE_OFFSET, RIGHT_LINE_OFFSET, BOTTOM_LINE_OFFSET, paint);    // bottom line


        // Variable for x axis marker positions
        float lengthInterval = 0.0f;
        float lengthIntervalUnit = 0.0f;
        float intervalPosition = 0.0f;
        String labelTextX = "";

        // The same test as the title. It decides whether the grid and both series are placed by
        // time or by distance, and it is reused in the drawing loops to skip points that have no
        // time.
        boolean timeTrackPointsExists = TrackGraphXAxis.isTime(AppSettings.getInstance().mTrackGraphXAxis) && hasTimeData();

        if (timeTrackPointsExists) {

            // Without a start time point no vertical grid or time labels are drawn, but the series
            // below are still placed by time.
            if (getStartTimePoint() != null) {

                // A TIME axis in 12-hour format gets 6 steps instead of 8; for a 3600 s track that
                // gives 600 s steps instead of 450 s.
                int timeIntervalPartsOnX = 8;

                if (AppSettings.getInstance().mTrackGraphXAxis == TrackGraphXAxis.TIME && !AppSettings.getInstance().mHour24Format) {
                    timeIntervalPartsOnX = 6; // 12h interval
                }

                // Seconds per grid step; each label shows i times this value.
                final float timeInterval = mDuration / timeIntervalPartsOnX;
                float timePointPositionOnX;
                // Pixels between grid lines, for example (540 - 60) / 8 = 60.
                final float INTER_DISTANCE_LINES = (RIGHT_LINE_OFFSET - LEFT_LINE_OFFSET) / timeIntervalPartsOnX;

                // Draws only the parts - 1 inner lines, because the frame edges mark the start and
                // the end.
                for (int i = 1; i < timeIntervalPartsOnX; i++) {
                    // time lines - Calculate marker x positions
                    timePointPositionOnX = i * INTER_DISTANCE_LINES + LEFT_LINE_OFFSET;

                    // Make Grid Marker Lines in Color Gray
                    paint.setColor(Color.GRAY);

                    // draw time lines
                    canvas.drawLine(timePointPositionOnX, TOP_LINE_OFFSET, timePointPositionOnX, BOTTOM_LINE_OFFSET, paint);

                    // paint size value - time or duration
                    paint.setColor(labelTextColor);

                    // Get partial time interval label
                    intervalPosition = i * timeInterval;

                    // Prepare label - time or duration
                    String intervalPositionStr;
                    // TIME labels show clock time: with a step of 450 s, the third line adds
                    // 1350000 ms to mStartTimeMillis. The position at that time is also passed to
                    // formatTime.
                    if (AppSettings.getInstance().mTrackGraphXAxis == TrackGraphXAxis.TIME) {

                        // Get equivalent position by time
                        LatLng trackPointTimeLatLng = getLatLngByTimeFromStart(intervalPosition);
                        // Milliseconds since first TrackPoint
                        long timeMillisFromFirstPoint = (long) (1000 * intervalPosition);
                        long equivalentTimeMillisFromEpoch = mStartTimeMillis + timeMillisFromFirstPoint;

                        intervalPositionStr = Unit.formatTime(context, equivalentTimeMillisFromEpoch, trackPointTimeLatLng, false, true, false);

                    } else {
                        // DURATION labels show the elapsed seconds at the line.
                        intervalPositionStr = Unit.formatDuration(intervalPosition, false);
                    }

                    // Label middle under time lines
                    float labelTextWidth = paint.measureText(intervalPositionStr);
                    // Each label is centred on its grid line, with its baseline one text height
                    // plus 6 px below the bottom edge.
                    canvas.drawText(intervalPositionStr, timePointPositionOnX - labelTextWidth * 0.5f, paint.getTextSize() + BOTTOM_LINE_OFFSET + 6, paint);
                }
            }
        } else {
            final float ELEVATION_INTERVAL_PARTS = 8.0f;

            // lengthInterval is in the current display unit and sets the decimals;
            // lengthIntervalUnit is in mLength's unit. formatDistance receives both.
            lengthInterval = getLengthCurrentDistanceUnit() / ELEVATION_INTERVAL_PARTS;
            lengthIntervalUnit = mLength / ELEVATION_INTERVAL_PARTS;

            final float INTER_DISTANCE_LINES = (RIGHT_LINE_OFFSET - LEFT_LINE_OFFSET) / ELEVATION_INTERVAL_PARTS;

            float lengthPositionOnX;
            String labelTextUnitX = "";

            // Formatting text value by interval
            if (lengthInterval < 0.01f) {
                labelTextUnitX = "%.3f";
            } else if (lengthInterval < 0.1f) {
                labelTextUnitX = "%.2f";
            } else if (lengthInterval < 1) {
                labelTextUnitX = "%.1f";
            } else {
                labelTextUnitX = "%.0f";
            }

            // The float bound 8.0f still limits i to 1 through 7.
            for (int i = 1; i < ELEVATION_INTERVAL_PARTS; i++) {
                // Calculate marker x positions
                lengthPositionOnX = i * INTER_DISTANCE_LINES + LEFT_LINE_OFFSET;

                // Make Grid Marker Lines in Color Gray
                paint.setColor(Color.GRAY);

                // draw length lines
                canvas.drawLine(lengthPositionOnX, TOP_LINE_OFFSET, lengthPositionOnX, BOTTOM_LINE_OFFSET, paint);

                paint.setColor(labelTextColor);

                // The value at line i is i times the step; with a step of 2.5 the labels run 2.5,
                // 5, 7.5 and so on.
                labelTextX = Unit.formatDistance(i * lengthInterval, i * lengthIntervalUnit, false, labelTextUnitX);

                // Label middle under length lines
                float labelTextWidth = paint.measureText(labelTextX);
                canvas.drawText(labelTextX, lengthPositionOnX - labelTextWidth * 0.5f, paint.getTextSize() + BOTTOM_LINE_OFFSET + 6, paint);
            }
        }


        // y axis texts marker positions

        float dimensionPositionOnY = 0;

        // The plot height is split into four bands, which needs three inner horizontal lines.
        final float DATA_INTERVAL_PARTS = 4.0f;

        // For a frame from about 24.9 to 270 each band is about 61.3 px high.
        final float INTER_DATA_LINES = (BOTTOM_LINE_OFFSET - TOP_LINE_OFFSET) / DATA_INTERVAL_PARTS;

        // horizontal grid lines
        for (int i = 1; i < DATA_INTERVAL_PARTS; i++) {
            paint.setColor(Color.GRAY);
            // Lines are counted upward from the bottom edge, because canvas y grows downward.
            dimensionPositionOnY = BOTTOM_LINE_OFFSET - i * INTER_DATA_LINES;
            canvas.drawLine(LEFT_LINE_OFFSET, dimensionPositionOnY, RIGHT_LINE_OFFSET, dimensionPositionOnY, paint);
        }

        float dimensionInterval = 0;
        float dimensionValue = 0;

        String labelTextUnitY = "";
        String labelTextY;

        // first data Y axis label
        if (callbacks.hasFirstData()) {

            // First series values are centred in the left margin, at x 30 for a 60 px margin.
            float firstDataLabelOffset = LEFT_LINE_OFFSET / 2.0f;

            paint.setColor(callbacks.getFirstDataColorLoss());

            // Labels use the true variant of the callbacks' min, max and difference; the plotted
            // line below uses the false variant.
            dimensionInterval = callbacks.getFirstDataDifference(true) / DATA_INTERVAL_PARTS;

            if (dimensionInterval < 0.01f) {
                labelTextUnitY = "%.3f";
            } else if (dimensionInterval < 0.1f) {
                labelTextUnitY = "%.2f";
            } else if (dimensionInterval < 1) {
                labelTextUnitY = "%.1f";
            } else {
                labelTextUnitY = "%.0f";
            }

            // If there is no difference for example elevation Y axis label like 1 1 1 1 1
            if (dimensionInterval == 0) {
                labelTextUnitY = "%.1f";
            }

            float firstDataMin = callbacks.getFirstDataMin(true);
            float firstDataMax = callbacks.getFirstDataMax(true);

            // Min Value under the bottom line
            dimensionValue = firstDataMin;

            // formatFirstData to Label text bottom left
            labelTextY = callbacks.formatFirstData(dimensionValue, false, labelTextUnitY);

            // Label left under center
            float firstDataLabelWidth = paint.measureText(labelTextY);

            // Moving the baseline down half a text height roughly centres the text on the bottom
            // edge.
            canvas.drawText(labelTextY, firstDataLabelOffset - firstDataLabelWidth / 2.0f, paint.getTextSize() / 2.0f + BOTTOM_LINE_OFFSET, paint);

            // Max Value over the top line
            dimensionValue = firstDataMax;

            // formatFirstData to Label text top left
            labelTextY = callbacks.formatFirstData(dimensionValue, false, labelTextUnitY);

            // Label left above center
            firstDataLabelWidth = paint.measureText(labelTextY);

            // The maximum is centred on the frame's top edge in the same way.
            canvas.drawText(labelTextY, firstDataLabelOffset - firstDataLabelWidth / 2.0f, paint.getTextSize() / 2.0f + TOP_LINE_OFFSET, paint);

            // values at the grid lines

            for (int i = 1; i < DATA_INTERVAL_PARTS; i++) {
                paint.setColor(callbacks.getFirstDataColorLoss());

                // first data value on y position
                dimensionValue = dimensionInterval * i + firstDataMin;

                labelTextY = callbacks.formatFirstData(dimensionValue, false, labelTextUnitY);

                // calculate y axis marker position for left data label
                dimensionPositionOnY = BOTTOM_LINE_OFFSET - i * INTER_DATA_LINES;

                // draw first data label for center of line
                float labelTextWidth = paint.measureText(labelTextY);
                canvas.drawText(labelTextY, firstDataLabelOffset - labelTextWidth / 2.0f, paint.getTextSize() / 2.0f + dimensionPositionOnY, paint);
            }
        }

        // second data Y axis label
        if (callbacks.hasSecondData()) {

            // x position of the second data labels, right of the frame
            float secondDataLabelOffset = (width - RIGHT_LINE_OFFSET) / 2.0f + RIGHT_LINE_OFFSET;
            paint.setColor(callbacks.getSecondDataColorLoss());

            dimensionInterval = callbacks.getSecondDataDifference(true) / DATA_INTERVAL_PARTS;

            // Reset because the first series branch may already have set this format.
            labelTextUnitY = "";

            if (dimensionInterval < 0.01f) {
                labelTextUnitY = "%.3f";
            } else if (dimensionInterval < 0.1f) {
                labelTextUnitY = "%.2f";
            } else if (dimensionInterval < 1) {
                labelTextUnitY = "%.1f";
            } else {
                labelTextUnitY = "%.0f";
            }

            // If there is no difference for example elevation Y axis label like 1 1 1 1 1
            if (dimensionInterval == 0) {
                labelTextUnitY = "%.1f";
            }

            float secondDataMin = callbacks.getSecondDataMin(true);
            float secondDataMax = callbacks.getSecondDataMax(true);

            // Min Value under the bottom line
            dimensionValue = secondDataMin;

            // formatSecondData to Label text bottom right
            labelTextY = callbacks.formatSecondData(dimensionValue, false, labelTextUnitY);

            // Label right under center
            float labelTextWidth = paint.measureText(labelTextY);

            canvas.drawText(labelTextY, secondDataLabelOffset - labelTextWidth / 2.0f, paint.getTextSize() / 2.0f + BOTTOM_LINE_OFFSET, paint);

            // Max Value over the top line
            dimensionValue = secondDataMax;

            // formatSecondData to Label text top right
            labelTextY = callbacks.formatSecondData(dimensionValue, false, labelTextUnitY);

            // Label right above center
            labelTextWidth = paint.measureText(labelTextY);

            canvas.drawText(labelTextY, secondDataLabelOffset - labelTextWidth / 2.0f, paint.getTextSize() / 2.0f + TOP_LINE_OFFSET, paint);

            // values at the grid lines
            for (int i = 1; i < DATA_INTERVAL_PARTS; i++) {
                paint.setColor(callbacks.getSecondDataColorLoss());

                // second data value on y position
                dimensionValue = dimensionInterval * i + secondDataMin;

                labelTextY = callbacks.formatSecondData(dimensionValue, false, labelTextUnitY);

                // calculate y axis marker position for right data label
                dimensionPositionOnY = BOTTOM_LINE_OFFSET - i * INTER_DATA_LINES;

                // draw second data label for center of line
                labelTextWidth = paint.measureText(labelTextY);
                canvas.drawText(labelTextY, secondDataLabelOffset - labelTextWidth / 2.0f, paint.getTextSize() / 2.0f + dimensionPositionOnY, paint);
            }
        }

        // Pixels per unit of the x axis (duration or length)
        float elevationDistanceRatioX = 0.0f;

        if (TrackGraphXAxis.isTime(AppSettings.getInstance().mTrackGraphXAxis) && hasTimeData()) {
            // Pixels per second or per length unit, for example 480 px / 3600 s ≈ 0.133 px per
            // second.
            elevationDistanceRatioX = (RIGHT_LINE_OFFSET - LEFT_LINE_OFFSET) / mDuration;
        } else {

            elevationDistanceRatioX = (RIGHT_LINE_OFFSET - LEFT_LINE_OFFSET) / mLength;
        }

        float elevationPositionOnX;
        float elevationPositionOnXOld;
        float dataValue;

        // paint second data under first
        if (callbacks.hasSecondData()) {
            paint.setColor(callbacks.getSecondDataColorLoss());  // color of second data value
            paint.setStrokeWidth(2);

            int secondDataColorGainSecond = callbacks.getSecondDataColorGain();
            int secondDataColorLossSecond = callbacks.getSecondDataColorLoss();

            // Pixels per data unit: a 245 px high frame and a range of 50 give 4.9 px per unit.
            float secondDataCoefficient = ((BOTTOM_LINE_OFFSET - TOP_LINE_OFFSET) / callbacks.getSecondDataDifference(false));

            float secondDataMin = callbacks.getSecondDataMin(false);

            // Second data
            float secondDataDimensionValue = callbacks.getSecondData(0) > secondDataMin ? callbacks.getSecondData(0) : secondDataMin;
            float secondDataDimensionValuePositionYOld = BOTTOM_LINE_OFFSET - (secondDataDimensionValue - secondDataMin) * secondDataCoefficient;

            // Equal minimum and maximum mean constant data, which is drawn as a flat line in the
            // middle.
            boolean diffSecondDataIsZero = callbacks.getSecondDataMin(false) == callbacks.getSecondDataMax(false);

            // Sum of reciprocal values, reset for each computed point
            float harmonicSum = 0.0f;

            // Position of the line start first point
            elevationPositionOnXOld = LEFT_LINE_OFFSET;

            for (int i = 1; i < mTrackPoints.size(); i++) {

                // The sum is reset after every point, so each harmonic value is the current
                // point's own value. A value of 0 makes the sum infinite and the result 0, which
                // lands on the bottom edge unless the minimum is 0 or lower.
                harmonicSum += (1 / callbacks.getSecondData(i));

                // Calculate current position y in pixels
                float secondDataDimensionValuePositionYNext;
                if (!diffSecondDataIsZero) {

                    float harmonicSecondData = 1 / harmonicSum;

                    harmonicSum = 0.0f;

                    secondDataDimensionValuePositionYNext = BOTTOM_LINE_OFFSET;
                    // Values below the minimum stay on the bottom edge.
                    if (harmonicSecondData >= secondDataMin) {
                        secondDataDimensionValuePositionYNext = BOTTOM_LINE_OFFSET - (harmonicSecondData - secondDataMin) * secondDataCoefficient;
                    }
                } else {
                    // Constant data is drawn in the middle
                    secondDataDimensionValuePositionYNext = (TOP_LINE_OFFSET + BOTTOM_LINE_OFFSET) / 2.0f;
                }

                // A point with no positive time from start is skipped after its y has been
                // computed. The previous end point is kept, so the next drawn segment starts from
                // the last point that was placed.
                if (timeTrackPointsExists) {
                    // Points without time from start are skipped
                    if (this.mTrackPoints.get(i).mTimeFromStart <= 0) {
                        continue;
                    }

                    float secondDataTimeFromFirstPoint = this.mTrackPoints.get(i).mTimeFromStart;
                    elevationPositionOnX = secondDataTimeFromFirstPoint * elevationDistanceRatioX + LEFT_LINE_OFFSET;
                } else {

                    float secondDataDistanceFromFirstPoint = this.mTrackPoints.get(i).mDistanceFromStart;
                    elevationPositionOnX = secondDataDistanceFromFirstPoint * elevationDistanceRatioX + LEFT_LINE_OFFSET;
                }

                // Set paint color
                if (secondDataDimensionValuePositionYOld < secondDataDimensionValuePositionYNext) {
                    paint.setColor(secondDataColorGainSecond);
                } else {
                    paint.setColor(secondDataColorLossSecond);
                }

                // Draw second data line between two points if it lies inside the bitmap
                if (elevationPositionOnXOld >= 0 && elevationPositionOnXOld <= width &&
                        secondDataDimensionValuePositionYOld >= 0 && secondDataDimensionValuePositionYOld <= height &&
                        elevationPositionOnX >= 0 && elevationPositionOnX <= width &&
                        secondDataDimensionValuePositionYNext >= 0 && secondDataDimensionValuePositionYNext <= height) {


                    canvas.drawLine(elevationPositionOnXOld, secondDataDimensionValuePositionYOld, elevationPositionOnX, secondDataDimensionValuePositionYNext, paint);

                }
                // The previous point moves on even when a segment was not drawn, so later segments
                // start from this point.
                elevationPositionOnXOld = elevationPositionOnX;
                secondDataDimensionValuePositionYOld = secondDataDimensionValuePositionYNext;
            }
        }

        float elevationDimensionValuePositionYOld;
        float elevationDimensionValuePositionYNext;


        // Draw First Data of the track
        if (callbacks.hasFirstData()) {

            // draw first data line
            paint.setColor(callbacks.getFirstDataColorLoss());
            // The first series has a thicker stroke than the second (2.5 against 2).
            paint.setStrokeWidth(2.5f);

            int firstDataColorGain = callbacks.getFirstDataColorGain();
            int firstDataColorLoss = callbacks.getFirstDataColorLoss();

            // Same scaling as the second series: frame height divided by the range used for
            // plotting.
            float firstDataCoefficient = ((BOTTOM_LINE_OFFSET - TOP_LINE_OFFSET) / callbacks.getFirstDataDifference(false));

            float firstDataMinValue = callbacks.getFirstDataMin(false);

            // First point
            dataValue = callbacks.getFirstData(0) > firstDataMinValue ? callbacks.getFirstData(0) : firstDataMinValue;
            elevationDimensionValuePositionYOld = BOTTOM_LINE_OFFSET - (dataValue - firstDataMinValue) * firstDataCoefficient;

            boolean diffFirstDataIsZero = callbacks.getFirstDataMin(false) == callbacks.getFirstDataMax(false);

            // Sum of reciprocal values, reset for each computed point
            float harmonicValue = 0.0f;

            // Position of the line start first point
            elevationPositionOnXOld = LEFT_LINE_OFFSET;

            // Draw all first data lines
            for (int i = 1; i < mTrackPoints.size(); i++) {

                // Reset after each point like the second series, so the drawn value is the point's
                // own value; a value of 0 yields 0.
                harmonicValue += (1 / callbacks.getFirstData(i));

                // Calculate current position y in pixels
                if (!diffFirstDataIsZero) {

                    float harmonicFirstDataValue = 1 / harmonicValue;

                    harmonicValue = 0.0f;

                    // Don't paint line under view
                    elevationDimensionValuePositionYNext = BOTTOM_LINE_OFFSET;

                    if (harmonicFirstDataValue >= firstDataMinValue) {
                        elevationDimensionValuePositionYNext = BOTTOM_LINE_OFFSET - (harmonicFirstDataValue - firstDataMinValue) * firstDataCoefficient;
                    }

                } else {
                    // Constant data is drawn in the middle
                    elevationDimensionValuePositionYNext = (TOP_LINE_OFFSET + BOTTOM_LINE_OFFSET) / 2.0f;
                }


                // Points placed by time skip those without positive time, and the previous end
                // point is kept.
                if (timeTrackPointsExists) {
                    // Points without time from start are skipped
                    if (this.mTrackPoints.get(i).mTimeFromStart <= 0) {
                        continue;
                    }

                    float firstDataTimeFromFirstPoint = this.mTrackPoints.get(i).mTimeFromStart;
                    elevationPositionOnX = firstDataTimeFromFirstPoint * elevationDistanceRatioX + LEFT_LINE_OFFSET;
                } else {

                    float firstDataDistanceFromFirstPoint = this.mTrackPoints.get(i).mDistanceFromStart;
                    elevationPositionOnX = firstDataDistanceFromFirstPoint * elevationDistanceRatioX + LEFT_LINE_OFFSET;
                }

                // Set paint color
                if (elevationDimensionValuePositionYOld < elevationDimensionValuePositionYNext) {
                    paint.setColor(firstDataColorGain);
                } else {
                    paint.setColor(firstDataColorLoss);
                }

                // Draw first data line between two points if it lies inside the bitmap
                if (elevationPositionOnXOld >= 0 && elevationPositionOnXOld <= width &&
                        elevationDimensionValuePositionYOld >= 0 && elevationDimensionValuePositionYOld <= height &&
                        elevationPositionOnX >= 0 && elevationPositionOnX <= width &&
                        elevationDimensionValuePositionYNext >= 0 && elevationDimensionValuePositionYNext <= height) {

                    // Drawn only when both ends lie inside the bitmap.
                    canvas.drawLine(elevationPositionOnXOld, elevationDimensionValuePositionYOld, elevationPositionOnX, elevationDimensionValuePositionYNext, paint);
                }

                elevationPositionOnXOld = elevationPositionOnX;
                elevationDimensionValuePositionYOld = elevationDimensionValuePositionYNext;
            }
        }

        // Update of new Rebuilt graph
        callbacks.saveBitmap(bitmap);
    }

    private int getColor(TracksFile tracks, GlobalTracksFilesIndex tracksFileIndex) {
        // Order of precedence: the inherited colour when shouldUseSuperColor allows it, then
        // mColor for a CUSTOM colour or for a FILE colour with the setting on, otherwise the
        // palette colour at this track's element index.
        if (shouldUseSuperColor(tracks)) {
            return super.getColor(tracksFileIndex);
        }

        boolean useFileColor = AppSettings.getInstance().mTrackCustomColor &&
                mCustomColor == TrackCustomColorType.FILE;

        if (useFileColor || mCustomColor == TrackCustomColorType.CUSTOM) {
            return mColor;
        }

        // The palette is indexed by the element index, so tracks in one file get different
        // colours.
        return  AppSettings.getInstance().getTrackColor(TrackColorType.TRACK_ROUTE, tracksFileIndex.mElementIndex);
    }

    public static boolean getDirectionMarkersZoomVisibility(MapWrapper map) {
        CameraPosition cp = map.getCameraPosition();

        // Markers show only from zoom 11 up; with no camera position the result is false.
        return cp != null && cp.zoom >= 11;
    }

    /**
     * Returns the image cache path for the given suffix.
     * Returns null if the suffix is empty or the track has no index in the file.
     */
    private String getGraphOrPreviewCachePath(TracksFile tracks, String suffix) {
        // Returns null before touching the disk when the track has no index in the file or the
        // suffix is empty; a null suffix throws here.
        GlobalTracksFilesIndex tracksFileIndex = tracks.getTracksFileIndex(this);
        if (tracksFileIndex == null || suffix.equals("")) {
            return null;
        }

        Context context = MainApplication.getAppContext();
        // The images cache directory is requested with the true flag.
        String cacheDir = DiskCache.getImagesCacheDir(context, true);

        // The path is built as the cache directory, then a separator, then a hex name.
        StringBuilder builder = FragmentTransactionHelper.newStringBuilder(cacheDir);
        builder.append(File.separator);

        // The key joins the file path, the element index and the suffix with no separator:
        // "a.gpx", 3 and "_graph" give "a.gpx3_graph".
        String key = tracks.mFilePath + tracksFileIndex.mElementIndex + suffix;
        // Hex.encodeHex turns the hashed key bytes into hex characters, so the file name has only
        // hex digits.
        builder.append(new String(Hex.encodeHex(DigestUtils.sha256(key))));

        return builder.toString();
    }

    private ArrayList<TrackPoint> getPrevNextTrackPointsByDistanceFromStart(float distanceFromStart) {
        ArrayList<TrackPoint> prevNextPoints = new ArrayList<>();

        // An empty track yields an empty list, and callers must handle that.
        if (mTrackPoints.size() > 0) {

            int startIndex = 0;
            // The search keeps start at a point not past the target (or index 0) and end at a
            // point past it (or the last index), so distances must ascend.
            int endIndex = mTrackPoints.size() - 1;

            int index = 0;

            // Binary search
            while (true) {
                // Example with distances 0, 10, 20, 30 and target 15: index 1 moves start to 1,
                // index 2 moves end to 2, and the loop stops with points 1 and 2.
                index = (startIndex + endIndex) / 2;

                if (mTrackPoints.get(index).mDistanceFromStart > distanceFromStart) {
                    endIndex = index;
                } else {
                    startIndex = index;
                }

                // Stops when start and end are neighbours. A target past the last point returns
                // the last two points; a target before the first returns points 0 and 1.
                if (startIndex == endIndex - 1) {
                    break;
                }
            }

            // Always returns exactly two points, previous first and next second.
            prevNextPoints.add(mTrackPoints.get(startIndex));
            prevNextPoints.add(mTrackPoints.get(endIndex));
        }

        return prevNextPoints;
    }

    private ArrayList<TrackPoint> getPrevNextTrackPointsByTimeFromStart(float timeFromStart) {

        ArrayList<TrackPoint> prevNextPoints = new ArrayList<>();

        // Same search as by distance, keyed on mTimeFromStart, so times must ascend.
        if (mTrackPoints.size() > 0) {

            int startIndex = 0;
            int endIndex = mTrackPoints.size() - 1;

            int index = 0;

            // Binary search
            while (true) {
                index = (startIndex + endIndex) / 2;

                // A point whose time equals the target moves start, so an exact match is returned
                // as the previous point.
                if (mTrackPoints.get(index).mTimeFromStart > timeFromStart) {
                    endIndex = index;
                } else {
                    startIndex = index;
                }

                if (startIndex == endIndex - 1) {
                    break;
                }
            }

            // Returns the bracketing pair, previous first; an empty track gives an empty list.
            prevNextPoints.add(mTrackPoints.get(startIndex));
            prevNextPoints.add(mTrackPoints.get(endIndex));
        }

        return prevNextPoints;
    }

    /**
     * Returns the TrackPoints of the segment with the given index, optionally with one more TrackPoint after its end.
     */
    public static List<TrackPoint> getSegmentTrackPoints(List<TrackPoint> trackPoints, List<Integer> segmentIndexes, int segmentIndex, boolean oneMorePoint) {
        // A negative segment index returns an empty list.
        if (segmentIndex >= 0) {
            int trackPointsStart = segmentIndexes.get(segmentIndex);
            // segmentIndexes holds the first point index of each segment, and a segment ends where
            // the next one starts. For [0, 5, 9] and 12 points, segment 1 is points 5 to 8 and
            // segment 2 is points 9 to 11.
            int trackPointsEnd = segmentIndex < segmentIndexes.size() - 1 ? segmentIndexes.get(segmentIndex + 1) : trackPoints.size();

            // The extra point is the first point of the next segment and is added only if one
            // exists: segment 1 becomes points 5 to 9, while the last segment stays unchanged.
            if (oneMorePoint && trackPointsEnd < trackPoints.size()) {
                trackPointsEnd++;
            }

            try {
                // subList returns a view on trackPoints, not a copy.
                return trackPoints.subList(trackPointsStart, trackPointsEnd);

            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                // Indexes that do not fit the point list return an empty list instead of throwing.
                return new ArrayList<>();
            }

        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Returns the graph label of the Track Data with the given index and its current unit.
     * Returns null if the index of data is not recognized.
     */
    public static String getTrackDataGraphLabel(ContextThemeWrapper context, int trackDataIndex) {
        // Indexes 0 to 7 each pair a label resource with the matching current short unit.
        switch (trackDataIndex) {
            case 0:
                return String.format(context.getString(R.string.graph_label_elevation), Unit.getInstance().getCurrentElevationUnitsShort());
            case 1:
                return String.format(context.getString(R.string.graph_label_speed), Unit.getInstance().getCurrentSpeedUnitsShort());
            case 2:
                return String.format(context.getString(R.string.graph_label_elevation_change), Unit.getInstance().getCurrentElevationChangeUnitsShort());
            case 3:
                return String.format(context.getString(R.string.graph_label_speed_change), Unit.getInstance().getCurrentSpeedChangeUnitsShort());
            case 4:
                return String.format(context.getString(R.string.graph_label_cadence), Unit.getInstance().getCurrentCadenceUnitsShort());
            case 5:
                return String.format(context.getString(R.string.graph_label_heartrate), Unit.getInstance().getCurrentHeartrateUnitsShort());
            case 6:
                return String.format(context.getString(R.string.graph_label_power), Unit.getInstance().getCurrentPowerUnitsShort());
            case 7:
                return String.format(context.getString(R.string.graph_label_temperature), Unit.getInstance().getCurrentTemperatureUnitsShort());
        }

        return null;
    }

    /**
     * Returns the name of the Track Data.
     * If the index of data is {@code -1} then returns the last name of the array.
     */
    public static String getTrackDataName(ContextThemeWrapper context, int trackDataIndex) {
        String[] stringArray = context.getResources().getStringArray(R.array.track_data);
        // -1 selects the last entry; any other index outside the array throws
        // ArrayIndexOutOfBoundsException.
        int index = trackDataIndex == -1 ? stringArray.length - 1 : trackDataIndex;
        return stringArray[index];
    }

    /**
     * Returns the name of the {@link TrackGraphXAxis}
     */
    public static String getTrackGraphXAxisName(ContextThemeWrapper context, TrackGraphXAxis graphXAxis) {
        String[] stringArray = context.getResources().getStringArray(R.array.track_graph_x_axis);
        // The enum's ordinal indexes the resource array, so both must list the axes in the same
        // order.
        return stringArray[graphXAxis.ordinal()];
    }

    public static void setGraphElevationChangeSpeedChangeWithSpeed(Track track, boolean value) {
        // Static setters write private graph settings of the given track.
        track.mGraphElevationChangeSpeedChangeWithSpeed = value;
    }

    public static void setGraphElevationChangeSpeedChangeXAxis(Track track, TrackGraphXAxis value) {
        track.mGraphElevationChangeSpeedChangeXAxis = value;
    }

    public static void setGraphElevationSpeedWithSpeed(Track track, boolean value) {
        track.mGraphElevationSpeedWithSpeed = value;
    }

    /**
     * Reads a settings record from the open cache stream; its return value becomes the result of
     * loadGraphDataFromCache, so returning false marks the cache as not usable.
     */
    public interface LoadGraphDataCallback<T> {
        boolean call(T input);
    }

    /**
     * Writes a settings record after the format number; an IOException thrown here is caught by
     * saveGraphDataToCache, which then deletes the cache file.
     */
    public interface SaveGraphDataCallback<T> {
        void call(T output) throws IOException;
    }

    /**
     * Adds two hooks to the read, size and write access: a reset called once before smoothing, and
     * a per-point hook that gets each new smoothed value and the one before it, which is NaN for
     * the first point.
     */
    private interface DataCallbacks extends AccessDataCallbacks {
        void init();
        void recalculateDataMinMax(float value, float prevValue);
    }

    /**
     * Opens the zipped settings record for graphType, reads the leading format number and, when it
     * is no greater than the number saveGraphDataToCache writes, lets the callback read the rest.
     * Every exception is swallowed, so the result is false for a missing path, a missing or
     * unreadable file, a newer format or a rejecting callback.
     */
    private boolean loadGraphDataFromCache(
            TracksFile parentTracksFile,
            String graphType,
            LoadGraphDataCallback<DataInputStream> loadGraphDataCallback) {
        boolean res = false;
        // Settings records are stored under the graph name with a _DATA suffix, e.g.
        // GRAPH_ELEVATION_SPEED_DATA, so they never share a path with the image stored under the
        // plain name.
        String cachePath = getGraphOrPreviewCachePath(parentTracksFile, graphType + "_DATA");
        if (cachePath != null) {
            ZipFile zFile = null;
            DataInputStream isApp = null;
            try {
                zFile = new ZipFile(cachePath);
                // A null stream leaves res false.
                BufferedInputStream in = FileSystem.getBufferedInputStreamFromZipFile(zFile);
                if (in != null) {
                    isApp = new DataInputStream(in);
                    int iVer = isApp.readInt();
                    // cache written by a newer version is ignored
                    if (iVer <= 100522) {
                        // The callback continues just after the format number, so it must read
                        // fields in the order and types the save lambdas in saveGraphToCache wrote
                        // them.
                        res = loadGraphDataCallback.call(isApp);
                    }
                }
            }
            catch (Exception ignored) {
            }
            finally {
                // The data stream is closed before the zip file it reads from.
                if (isApp != null) {
                    try {
                        isApp.close();
                    }
                    catch (IOException ignored) {
                    }
                }
                if (zFile != null) {
                    try {
                        zFile.close();
                    }
                    catch (Exception ignored) {
                    }
                }
            }
        }
        return res;
    }

    /**
     * Decodes the cached image at the path for fileName and passes it to the callback only when
     * decoding yields a stream; a missing path or failed decode leaves the caller's graph
     * untouched.
     */
    private void loadGraphFromCache(
            TracksFile parentTracksFile,
            String fileName,
            SimpleCallbackParam<ByteArrayOutputStream> loadGraphCallback) {
        String cachePath = getGraphOrPreviewCachePath(parentTracksFile, fileName);
        if (cachePath != null) {
            ByteArrayOutputStream graph = FileSystem.decodeImageFile(cachePath);
            if (graph != null)
                loadGraphCallback.call(graph);
        }
    }

    /**
     * Writes the format number and the callback's fields to a plain temporary file (path plus
     * tmp), then compresses that into a second file (path plus tmpc). The cache file itself is
     * only ever created by renaming that finished compressed file.
     */
    private void saveGraphDataToCache(
            TracksFile parentTracksFile,
            String graphType,
            SaveGraphDataCallback<DataOutputStream> saveGraphDataCallback) {
        String cachePath = getGraphOrPreviewCachePath(parentTracksFile, graphType + "_DATA");
        if (cachePath != null) {
            File cacheFile = new File(cachePath);
            File tempCacheFile = new File(cachePath.concat("tmp"));
            File cacheFileCompres = new File(cachePath.concat("tmpc"));
            DataOutputStream osApp = null;
            try {
                osApp = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempCacheFile, false)));

                // Format number checked by loadGraphDataFromCache; records carrying a larger
                // number are rejected on load.
                osApp.writeInt(100522);
                saveGraphDataCallback.call(osApp);

                // Closing flushes the buffered stream so compressFile sees the complete file;
                // setting it to null stops the catch block from closing it a second time.
                osApp.close();
                osApp = null;

                // The old cache file is deleted first because File.renameTo is not guaranteed to
                // replace an existing file; if compression returns null, the old cache file is
                // kept.
                if (FileSystem.compressFile(MainApplication.getAppContext(), tempCacheFile, cacheFileCompres) != null) {
                    cacheFile.delete();
                    cacheFileCompres.renameTo(cacheFile);
                }
                tempCacheFile.delete();
            }
            catch (Exception ignored) {
                // On any failure the stream is closed and any existing cache file is deleted, so
                // no settings record remains for this graph type.
                if (osApp != null) {
                    try {
                        osApp.close();
                    }
                    catch (IOException ignored2) {
                    }
                }
                if (cacheFile.exists())
                    cacheFile.delete();
            }
        }
    }

    /**
     * Picks the graph stream for one of four known names and writes the settings that shaped that
     * graph as its record. It then re-encodes the stream as a PNG at the graph's own cache path.
     * An unknown name leaves graph null, so nothing at all is written.
     */
    private void saveGraphToCache(
            TracksFile parentTracksFile,
            String fileName) {
        ByteArrayOutputStream graph = null;

        String graphType = "";

        if (fileName.equals("GRAPH_ELEVATION_SPEED")) {
            graph = mGraphElevationSpeed;
            graphType = "GRAPH_ELEVATION_SPEED";

            // Fields are the distance units ordinal, language, elevation units ordinal, speed
            // units ordinal, speed-in-graph flag and X axis ordinal. A load callback must
            // therefore call readInt, readUTF, readInt, readInt, readBoolean, readInt in that
            // order.
            saveGraphDataToCache(parentTracksFile, graphType, osApp -> {
                osApp.writeInt(AppSettings.getInstance().mDistanceUnits.ordinal());
                osApp.writeUTF(AppSettings.getInstance().mLanguage);
                osApp.writeInt(AppSettings.getInstance().mElevationUnits.ordinal());
                osApp.writeInt(AppSettings.getInstance().mSpeedUnits.ordinal());
                osApp.writeBoolean(AppSettings.getInstance().mSpeedInGraph);
                osApp.writeInt(AppSettings.getInstance().mTrackGraphXAxis.ordinal());
            });
        }
        else if (fileName.equals("GRAPH_ELEVATION_CHANGE_SPEED_CHANGE")) {
            graph = mGraphElevationChangeSpeedChange;
            graphType = "GRAPH_ELEVATION_CHANGE_SPEED_CHANGE";

            // Same layout as the elevation/speed record, but with elevation change units in third
            // place and no speed units.
            saveGraphDataToCache(parentTracksFile, graphType, osApp -> {
                osApp.writeInt(AppSettings.getInstance().mDistanceUnits.ordinal());
                osApp.writeUTF(AppSettings.getInstance().mLanguage);
                osApp.writeInt(AppSettings.getInstance().mElevationChangeUnits.ordinal());
                osApp.writeBoolean(AppSettings.getInstance().mSpeedInGraph);
                osApp.writeInt(AppSettings.getInstance().mTrackGraphXAxis.ordinal());
            });
        }
        else if (fileName.equals("GRAPH_CADENCE_HEARTRATE")) {
            graph = mGraphCadenceHeartrate;
            graphType = "GRAPH_CADENCE_HEARTRATE";

            // Shortest record: distance units ordinal, language and X axis ordinal.
            saveGraphDataToCache(parentTracksFile, graphType, osApp -> {
                osApp.writeInt(AppSettings.getInstance().mDistanceUnits.ordinal());
                osApp.writeUTF(AppSettings.getInstance().mLanguage);
                osApp.writeInt(AppSettings.getInstance().mTrackGraphXAxis.ordinal());
            });
        }
        else if (fileName.equals("GRAPH_POWER_TEMPERATURE")) {
            graph = mGraphPowerTemperature;
            graphType = "GRAPH_POWER_TEMPERATURE";

            // The temperature units ordinal sits between the language and the X axis ordinal.
            saveGraphDataToCache(parentTracksFile, graphType, osApp -> {
                osApp.writeInt(AppSettings.getInstance().mDistanceUnits.ordinal());
                osApp.writeUTF(AppSettings.getInstance().mLanguage);
                osApp.writeInt(AppSettings.getInstance().mTemperatureUnits.ordinal());
                osApp.writeInt(AppSettings.getInstance().mTrackGraphXAxis.ordinal());
            });
        }

        // The settings record above does not depend on this check; the image is only written when
        // there is both a parent file and a graph stream.
        if (parentTracksFile != null && graph != null) {
            String cachePath = getGraphOrPreviewCachePath(parentTracksFile, fileName);
            if (cachePath != null) {
                // The stored bytes are decoded into a Bitmap and saved as PNG, then recycled to
                // release the pixel memory at once; bytes that fail to decode write nothing.
                Bitmap bm = BitmapFactory.decodeStream(new ByteArrayInputStream(graph.toByteArray()));
                if (bm != null) {
                    FileSystem.saveBitmapToFile(bm, cachePath, Bitmap.CompressFormat.PNG);
                    bm.recycle();
                }
            }
        }
    }

    /**
     * Smooths each point's mCadence and rebuilds mCadenceMin and mCadenceMax from the smoothed
     * values.
     */
    private void smoothCadence(int iRadius) {
        // The copy keeps every window reading raw values, since setData overwrites points that the
        // following windows still cover.
        ArrayList<Float> lData = new ArrayList<>();
        for (int i = 0; i < mTrackPoints.size(); i++)
            lData.add(mTrackPoints.get(i).mCadence);

        smoothDataGauss(iRadius, new DataCallbacks() {
            @Override
            public float getData(int index) {
                return lData.get(index);
            }

            @Override
            public int getDataSize() {
                return mTrackPoints.size();
            }

            @Override
            public void setData(int index, float value) {
                mTrackPoints.get(index).mCadence = value;
            }

            @Override
            public void init() {
                mCadenceMin = Float.MAX_VALUE;
                mCadenceMax = 0;
            }

            @Override
            public void recalculateDataMinMax(float value, float prevValue) {
                // The minimum accepts any value, zeros included, while the maximum starts at 0 and
                // only positive values raise it, so an all-zero series ends with both bounds at 0.
                if (value < mCadenceMin)
                    mCadenceMin = value;
                if (value > 0 && value > mCadenceMax)
                    mCadenceMax = value;
            }
        });
    }

    // Smooths the data with a Gaussian kernel of the given radius.
    private void smoothDataGauss(int iRadius, DataCallbacks callbacks) {
        // A radius below 1 returns before init, so the statistics fields keep their previous
        // values.
        if (iRadius < 1)
            return;

        // Shrinks the window to fit short series by taking the largest odd count not above the
        // size, then halving it. For example, 4 points with radius 5 give 3/2 = 1, and 7 points
        // give 7/2 = 3. Series of 2 or fewer points return untouched.
        if (callbacks.getDataSize() > 2
        && callbacks.getDataSize() < (iRadius * 2 + 1)) {
            iRadius = (callbacks.getDataSize() % 2 == 0) ? (callbacks.getDataSize() - 1) : callbacks.getDataSize();
            iRadius = iRadius / 2;
        }
        else if (callbacks.getDataSize() <= 2)
            return;

        // The reset comes only after the early returns, so statistics are cleared only when
        // smoothing actually runs.
        callbacks.init();

        int iGaussCount = iRadius * 2 + 1;
        // Integer division: a count of 5 gives sigma 1, while a count of 3 gives 0, which the
        // check below replaces with 3.
        float sigma = iGaussCount / 4;
        if (!(sigma > 0))
            sigma = iGaussCount;

        float[] gaussKernel = Util.computeGauss1D(iGaussCount, sigma);
        // NaN for the first point makes any difference taken with it NaN, so the gain and loss
        // tests in smoothElevation skip that point.
        float prevValue = Float.NaN;
        for (int t = 0; t < mTrackPoints.size(); t++) {
            float sum = 0;
            float sumOfWeights = 0;
            // Indexes outside the series are left out of both sums, so windows near the ends are
            // normalised only by the weights that fell inside.
            for (int i = -iRadius; i <= iRadius; i++) {
                int index = t + i;
                if (index >= 0 && index < mTrackPoints.size()) {
                    float curValue = callbacks.getData(index);
                    float currentWeight = gaussKernel[i + iRadius];
                    sum += curValue * currentWeight;
                    sumOfWeights += currentWeight;
                }
            }

            // Dividing by the summed weights makes the result a weighted average even where the
            // kernel is cut off at the ends.
            float value = sum / sumOfWeights;
            callbacks.setData(t, value);
            callbacks.recalculateDataMinMax(value, prevValue);
            prevValue = value;
        }
    }

    /**
     * Smooths elevations, then recomputes gain, loss, minimum, maximum and their difference from
     * the smoothed series.
     */
    private void smoothElevation(int iRadius) {
        // Snapshot read by getData, for the same reason as in smoothCadence.
        ArrayList<Float> lData = new ArrayList<>();
        for (int i = 0; i < mTrackPoints.size(); i++)
            lData.add(mTrackPoints.get(i).mElevation);

        smoothDataGauss(iRadius, new DataCallbacks() {
            @Override
            public float getData(int index) {
                return lData.get(index);
            }

            @Override
            public int getDataSize() {
                return mTrackPoints.size();
            }

            @Override
            public void setData(int index, float value) {
                mTrackPoints.get(index).mElevation = value;
            }

            @Override
            public void init() {
                mElevationGain = 0;
                mElevationLoss = 0;
                mElevationMin = Float.MAX_VALUE;
                mElevationMax = -Float.MAX_VALUE;
                mElevationDifference = 0;
            }

            @Override
            public void recalculateDataMinMax(float value, float prevValue) {
                float diff = value - prevValue;
                // Gain adds rises and loss adds falls as negative numbers, so mElevationLoss is
                // zero or below. For example, 100, 105, 102 gives a gain of 5 and a loss of -3.
                if (diff > 0)
                    mElevationGain += diff;
                if (diff < 0)
                    mElevationLoss += diff;
                if (value < mElevationMin)
                    mElevationMin = value;
                if (value > mElevationMax)
                    mElevationMax = value;
            }
        });
        // Runs even when smoothing returned early, in which case it uses the minimum and maximum
        // left over from before.
        mElevationDifference = mElevationMax - mElevationMin;
    }

    /**
     * Smooths per-point elevation change; both bounds start at the float extremes, so negative
     * changes can set either one.
     */
    private void smoothElevationChange(int iRadius) {
        ArrayList<Float> lData = new ArrayList<>();
        for (int i = 0; i < mTrackPoints.size(); i++)
            lData.add(mTrackPoints.get(i).mElevationChange);

        smoothDataGauss(iRadius, new DataCallbacks() {
            @Override
            public float getData(int index) {
                return lData.get(index);
            }

            @Override
            public int getDataSize() {
                return mTrackPoints.size();
            }

            @Override
            public void setData(int index, float value) {
                mTrackPoints.get(index).mElevationChange = value;
            }

            @Override
            public void init() {
                mElevationChangeMin = Float.MAX_VALUE;
                mElevationChangeMax = -Float.MAX_VALUE;
            }

            @Override
            public void recalculateDataMinMax(float value, float prevValue) {
                if (value < mElevationChangeMin)
                    mElevationChangeMin = value;
                if (value > mElevationChangeMax)
                    mElevationChangeMax = value;
            }
        });
    }

    /**
     * Smooths heart rate; the bounds follow the same rule as cadence, where only positive values
     * can raise the maximum.
     */
    private void smoothHeartRate(int iRadius) {
        ArrayList<Float> lData = new ArrayList<>();
        for (int i = 0; i < mTrackPoints.size(); i++)
            lData.add(mTrackPoints.get(i).mHeartRate);

        smoothDataGauss(iRadius, new DataCallbacks() {
            @Override
            public float getData(int index) {
                return lData.get(index);
            }

            @Override
            public int getDataSize() {
                return mTrackPoints.size();
            }

            @Override
            public void setData(int index, float value) {
                mTrackPoints.get(index).mHeartRate = value;
            }

            @Override
            public void init() {
                mHeartRateMin = Float.MAX_VALUE;
                mHeartRateMax = 0;
            }

            @Override
            public void recalculateDataMinMax(float value, float prevValue) {
                if (value < mHeartRateMin)
                    mHeartRateMin = value;
                if (value > 0 && value > mHeartRateMax)
                    mHeartRateMax = value;
            }
        });
    }

    /**
     * Smooths power with the same bound rules as cadence and heart rate.
     */
    private void smoothPower(int iRadius) {
        ArrayList<Float> lData = new ArrayList<>();
        for (int i = 0; i < mTrackPoints.size(); i++)
            lData.add(mTrackPoints.get(i).mPower);

        smoothDataGauss(iRadius, new DataCallbacks() {
            @Override
            public float getData(int index) {
                return lData.get(index);
            }

            @Override
            public int getDataSize() {
                return mTrackPoints.size();
            }

            @Override
            public void setData(int index, float value) {
                mTrackPoints.get(index).mPower = value;
            }

            @Override
            public void init() {
                mPowerMin = Float.MAX_VALUE;
                mPowerMax = 0;
            }

            @Override
            public void recalculateDataMinMax(float value, float prevValue) {
                if (value < mPowerMin)
                    mPowerMin = value;
                if (value > 0 && value > mPowerMax)
                    mPowerMax = value;
            }
        });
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

        track.mLinks = new ArrayList<>();
        track.mLinks.addAll(mLinks);

        track.mTrackPoints = new ArrayList<>();
        track.mTrackPoints.addAll(mTrackPoints);

        track.mSegments = new ArrayList<>();
        track.mSegments.addAll(mSegments);
    }

    /**
     * Rebuilds, in a fixed order, each of the four graphs whose reload check returns true, then
     * passes each to saveGraphToCache under its own key. screenSize sets the bitmap size, and
     * context is handed to generateGraph. Graphs whose check is false are left exactly as they
     * are.
     */
    public void generateGraphs(TracksFile tracksFile, android.graphics.Point screenSize, ContextThemeWrapper context) {

        // Elevation is series 0 and speed is series 1. Speed only takes part when
        // AppSettings.mSpeedInGraph is on.
        if (graphElevationSpeedNeedsReload()) {
            generateGraph(screenSize, context, new DataGenerateGraphCallbacks() {
                @Override
                public ByteArrayOutputStream getGraph() {
                    return mGraphElevationSpeed;
                }

                @Override
                public Bitmap createBitmap(android.graphics.Point screenSize) {
                    // && binds tighter than ||, so null is returned for fewer than two points, or
                    // when elevation is absent and speed cannot be shown. With one point the
                    // result is null; with elevation data present and 500 points a bitmap is made
                    // even if the speed setting is off.
                    if (mTrackPoints.size() < 2 || !hasData(0) &&
                            (!AppSettings.getInstance().mSpeedInGraph || !hasData(1))) {
                        // Before returning null, the with-speed setting is stored as false for
                        // this track.
                        setGraphElevationSpeedWithSpeed(Track.this, false);
                        return null;
                    }
                    else {
                        // The longer screen side is used. For a 1080 by 2340 screen, height is
                        // 2340 and width is (int)(2340 / 2.6) = 900.
                        int height = (screenSize.y > screenSize.x) ? screenSize.y : screenSize.x;
                        int width = (int) (height / 2.6);
                        // Bitmap.createBitmap takes width first, so the longer side becomes the
                        // bitmap width. The 2340 by 900 example gives a landscape strip whatever
                        // the screen orientation.
                        Bitmap bitmap = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
                        // On a null bitmap, the with-speed setting is cleared and the x axis
                        // forced to DISTANCE, and null is still returned.
                        if (bitmap == null) {
                            setGraphElevationSpeedWithSpeed(Track.this, false);
                            setGraphElevationSpeedXAxis(Track.this, TrackGraphXAxis.DISTANCE);
                        }
                        return bitmap;
                    }
                }

                @Override
                public void saveBitmap(Bitmap bitmap) {
                    // A fresh stream replaces any earlier one. PNG is lossless, so the quality
                    // argument of 100 does not change the bytes.
                    // Published only when complete: the info screen reads it on the UI thread.
                    final ByteArrayOutputStream graph = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, graph);
                    mGraphElevationSpeed = graph;

                    // Stores, against this track, the distance units, language, elevation and
                    // speed units, speed toggle and x axis that were current when the image was
                    // encoded.
                    setDistanceUnitsElevationSpeed(Track.this, AppSettings.getInstance().mDistanceUnits.ordinal());
                    setLanguageElevationSpeed(Track.this, AppSettings.getInstance().mLanguage);
                    setElevationUnits(Track.this, AppSettings.getInstance().mElevationUnits.ordinal());
                    setSpeedUnits(Track.this, AppSettings.getInstance().mSpeedUnits.ordinal());
                    setGraphElevationSpeedWithSpeed(Track.this, AppSettings.getInstance().mSpeedInGraph);
                    setGraphElevationSpeedXAxis(Track.this, AppSettings.getInstance().mTrackGraphXAxis);
                }

                @Override
                public void clearGraph() {
                    // Any exception from close is swallowed. This includes the
                    // NullPointerException thrown when the field is already null, so the field
                    // ends null either way.
                    try { mGraphElevationSpeed.close(); } catch (Exception e) { }
                    mGraphElevationSpeed = null;
                }

                @Override
                public float getFirstData(int index) {
                    // index is a position in mTrackPoints. A value at or beyond size() throws
                    // IndexOutOfBoundsException from ArrayList.get.
                    return mTrackPoints.get(index).mElevation;
                }

                @Override
                public float getSecondData(int index) {
                    return mTrackPoints.get(index).mSpeed;
                }

                @Override
                public boolean hasFirstData() {
                    return hasData(0);
                }

                @Override
                public boolean hasSecondData() {
                    // Speed is offered as a second series only when the setting is on and
                    // hasData(1) is true, the same test createBitmap applies.
                    return AppSettings.getInstance().mSpeedInGraph && hasData(1);
                }

                @Override
                public String getFirstDataLabel(ContextThemeWrapper context) {
                    return getTrackDataGraphLabel(context, 0);
                }

                @Override
                public String getSecondDataLabel(ContextThemeWrapper context) {
                    return getTrackDataGraphLabel(context, 1);
                }

                @Override
                public int getFirstDataColorGain() {
                    // Elevation has separate colours for gain and loss. Speed returns one colour
                    // from both methods, so its curve colour never changes with direction.
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_elevation_gain);
                }

                @Override
                public int getFirstDataColorLoss() {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_elevation_loss);
                }

                @Override
                public int getSecondDataColorGain() {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_speed);
                }

                @Override
                public int getSecondDataColorLoss() {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_speed);
                }

                @Override
                public float getFirstDataMin(boolean reComputeMinMax) {
                    // With reComputeMinMax false, the cached field is returned unchanged, so a
                    // field still at Float.MAX_VALUE reaches the caller as is.
                    return reComputeMinMax ? getDataMin(0) : mElevationMin;
                }

                @Override
                public float getSecondDataMin(boolean reComputeMinMax) {
                    return reComputeMinMax ? getDataMin(1) : mSpeedMin;
                }

                @Override
                public float getFirstDataMax(boolean reComputeMinMax) {
                    return reComputeMinMax ? getDataMax(0) : mElevationMax;
                }

                @Override
                public float getSecondDataMax(boolean reComputeMinMax) {
                    return reComputeMinMax ? getDataMax(1) : mSpeedMax;
                }

                @Override
                public float getFirstDataDifference(boolean reComputeMinMax) {
                    // Elevation uses mElevationDifference and getElevationDifference, where every
                    // other series here uses max minus min.
                    return reComputeMinMax ? getElevationDifference() : mElevationDifference;
                }

                @Override
                public float getSecondDataDifference(boolean reComputeMinMax) {
                    // For cached speeds of 2.0 min and 12.5 max, the difference is 10.5. With no
                    // stored speeds it is 0 - Float.MAX_VALUE.
                    return reComputeMinMax ? getDataMax(1) - getDataMin(1) : mSpeedMax - mSpeedMin;
                }

                @Override
                public String formatFirstData(float data, boolean addUnitShort, String def) {
                    return Unit.formatElevation(data, addUnitShort, def);
                }

                @Override
                public String formatSecondData(float data, boolean addUnitShort, String def) {
                    return Unit.formatSpeed(data, addUnitShort, def);
                }

            });
            saveGraphToCache(tracksFile, "GRAPH_ELEVATION_SPEED");
        }

        // This graph follows the same flow for elevation change and speed change, indices 2 and 3.
        // Speed change is again gated by mSpeedInGraph.
        if (graphElevationChangeSpeedChangeNeedsReload()) {
            generateGraph(screenSize, context, new DataGenerateGraphCallbacks() {
                @Override
                public ByteArrayOutputStream getGraph() {
                    return mGraphElevationChangeSpeedChange;
                }

                @Override
                public Bitmap createBitmap(android.graphics.Point screenSize) {
                    // Same precedence as the elevation graph: null for fewer than two points, or
                    // when elevation change is absent and speed change cannot be shown.
                    if (mTrackPoints.size() < 2 || !hasData(2) &&
                            (!AppSettings.getInstance().mSpeedInGraph || !hasData(3))) {
                        setGraphElevationChangeSpeedChangeWithSpeed(Track.this, false);
                        return null;
                    }
                    else {
                        int height = (screenSize.y > screenSize.x) ? screenSize.y : screenSize.x;
                        int width = (int) (height / 2.6);
                        Bitmap bitmap = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
                        // A null bitmap resets this graph's with-speed setting and x axis, and
                        // null is returned.
                        if (bitmap == null) {
                            setGraphElevationChangeSpeedChangeWithSpeed(Track.this, false);
                            setGraphElevationChangeSpeedChangeXAxis(Track.this, TrackGraphXAxis.DISTANCE);
                        }
                        return bitmap;
                    }
                }

                @Override
                public void saveBitmap(Bitmap bitmap) {
                    // Published only when complete: the info screen reads it on the UI thread.
                    final ByteArrayOutputStream graph = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, graph);
                    mGraphElevationChangeSpeedChange = graph;

                    // Records elevation change units but no speed units, even though the second
                    // series is formatted with Unit.formatSpeed.
                    setDistanceUnitsElevationChangeSpeedChange(Track.this, AppSettings.getInstance().mDistanceUnits.ordinal());
                    setLanguageElevationChangeSpeedChange(Track.this, AppSettings.getInstance().mLanguage);
                    setElevationChangeUnits(Track.this, AppSettings.getInstance().mElevationChangeUnits.ordinal());
                    setGraphElevationChangeSpeedChangeWithSpeed(Track.this, AppSettings.getInstance().mSpeedInGraph);
                    setGraphElevationChangeSpeedChangeXAxis(Track.this, AppSettings.getInstance().mTrackGraphXAxis);
                }

                @Override
                public void clearGraph() {
                    try { mGraphElevationChangeSpeedChange.close(); } catch (Exception e) { }
                    mGraphElevationChangeSpeedChange = null;
                }

                @Override
                public float getFirstData(int index) {
                    // Values come from each point's stored elevation change, not from differences
                    // computed here.
                    return mTrackPoints.get(index).mElevationChange;
                }

                @Override
                public float getSecondData(int index) {
                    return mTrackPoints.get(index).mSpeedChange;
                }

                @Override
                public boolean hasFirstData() {
                    return hasData(2);
                }

                @Override
                public boolean hasSecondData() {
                    return AppSettings.getInstance().mSpeedInGraph && hasData(3);
                }

                @Override
                public String getFirstDataLabel(ContextThemeWrapper context) {
                    return getTrackDataGraphLabel(context, 2);
                }

                @Override
                public String getSecondDataLabel(ContextThemeWrapper context) {
                    return getTrackDataGraphLabel(context, 3);
                }

                @Override
                public int getFirstDataColorGain() {
                    // Elevation change has distinct gain and loss colours. Speed change below uses
                    // one colour for both.
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_elevation_change_gain);
                }

                @Override
                public int getFirstDataColorLoss() {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_elevation_change_loss);
                }

                @Override
                public int getSecondDataColorGain() {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_speed_change);
                }

                @Override
                public int getSecondDataColorLoss() {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_speed_change);
                }

                @Override
                public float getFirstDataMin(boolean reComputeMinMax) {
                    return reComputeMinMax ? getDataMin(2) : mElevationChangeMin;
                }

                @Override
                public float getSecondDataMin(boolean reComputeMinMax) {
                    return reComputeMinMax ? getDataMin(3) : mSpeedChangeMin;
                }

                @Override
                public float getFirstDataMax(boolean reComputeMinMax) {
                    return reComputeMinMax ? getDataMax(2) : mElevationChangeMax;
                }

                @Override
                public float getSecondDataMax(boolean reComputeMinMax) {
                    return reComputeMinMax ? getDataMax(3) : mSpeedChangeMax;
                }

                @Override
                public float getFirstDataDifference(boolean reComputeMinMax) {
                    // Max minus min: with cached bounds of -0.5 and 1.5, the difference is 2.0.
                    return reComputeMinMax ? getDataMax(2) - getDataMin(2) : mElevationChangeMax - mElevationChangeMin;
                }

                @Override
                public float getSecondDataDifference(boolean reComputeMinMax) {
                    return reComputeMinMax ? getDataMax(3) - getDataMin(3) : mSpeedChangeMax - mSpeedChangeMin;
                }

                @Override
                public String formatFirstData(float data, boolean addUnitShort, String def) {
                    // Both change series reuse the plain elevation and speed formatters.
                    return Unit.formatElevation(data, addUnitShort, def);
                }

                @Override
                public String formatSecondData(float data, boolean addUnitShort, String def) {
                    return Unit.formatSpeed(data, addUnitShort, def);
                }

            });
            saveGraphToCache(tracksFile, "GRAPH_ELEVATION_CHANGE_SPEED_CHANGE");
        }

        // This graph pairs cadence and heart rate, indices 4 and 5. Neither series depends on
        // mSpeedInGraph.
        if (graphCadenceHeartrateNeedsReload()) {
            generateGraph(screenSize, context, new DataGenerateGraphCallbacks() {
                @Override
                public ByteArrayOutputStream getGraph() {
                    return mGraphCadenceHeartrate;
                }

                @Override
                public Bitmap createBitmap(android.graphics.Point screenSize) {
                    // Returns null only for fewer than two points, or when both series lack data.
                    // There is no with-speed setting to reset for this graph.
                    if (mTrackPoints.size() < 2 || !hasData(4) && !hasData(5)) {
                        return null;
                    }
                    else {
                        int height = (screenSize.y > screenSize.x) ? screenSize.y : screenSize.x;
                        int width = (int) (height / 2.6);
                        Bitmap bitmap = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
                        if (bitmap == null) {
                            // On a null bitmap, only the x axis is reset to DISTANCE.
                            setGraphCadenceHeartrateXAxis(Track.this, TrackGraphXAxis.DISTANCE);
                        }
                        return bitmap;
                    }
                }

                @Override
                public void saveBitmap(Bitmap bitmap) {
                    // Published only when complete: the info screen reads it on the UI thread.
                    final ByteArrayOutputStream graph = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, graph);
                    mGraphCadenceHeartrate = graph;

                    // No unit ordinal is stored for this graph, only distance units, language and
                    // x axis.
                    setDistanceUnitsCadenceHeartrate(Track.this, AppSettings.getInstance().mDistanceUnits.ordinal());
                    setLanguageCadenceHeartrate(Track.this, AppSettings.getInstance().mLanguage);
                    setGraphCadenceHeartrateXAxis(Track.this, AppSettings.getInstance().mTrackGraphXAxis);
                }

                @Override
                public void clearGraph() {
                    try { mGraphCadenceHeartrate.close(); } catch (Exception e) { }
                    mGraphCadenceHeartrate = null;
                }

                @Override
                public float getFirstData(int index) {
                    return mTrackPoints.get(index).mCadence;
                }

                @Override
                public float getSecondData(int index) {
                    return mTrackPoints.get(index).mHeartRate;
                }

                @Override
                public boolean hasFirstData() {
                    return hasData(4);
                }

                @Override
                public boolean hasSecondData() {
                    // Heart rate is shown whenever hasData(5) is true, with no settings toggle.
                    return hasData(5);
                }

                @Override
                public String getFirstDataLabel(ContextThemeWrapper context) {
                    return getTrackDataGraphLabel(context, 4);
                }

                @Override
                public String getSecondDataLabel(ContextThemeWrapper context) {
                    return getTrackDataGraphLabel(context, 5);
                }

                @Override
                public int getFirstDataColorGain() {
                    // Cadence and heart rate each return a single colour for both gain and loss.
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_cadence);
                }

                @Override
                public int getFirstDataColorLoss() {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_cadence);
                }

                @Override
                public int getSecondDataColorGain() {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_heartrate);
                }

                @Override
                public int getSecondDataColorLoss() {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_heartrate);
                }

                @Override
                public float getFirstDataMin(boolean reComputeMinMax) {
                    return reComputeMinMax ? getDataMin(4) : mCadenceMin;
                }

                @Override
                public float getSecondDataMin(boolean reComputeMinMax) {
                    return reComputeMinMax ? getDataMin(5) : mHeartRateMin;
                }

                @Override
                public float getFirstDataMax(boolean reComputeMinMax) {
                    return reComputeMinMax ? getDataMax(4) : mCadenceMax;
                }

                @Override
                public float getSecondDataMax(boolean reComputeMinMax) {
                    return reComputeMinMax ? getDataMax(5) : mHeartRateMax;
                }

                @Override
                public float getFirstDataDifference(boolean reComputeMinMax) {
                    // With cached bounds of 60 and 95, the difference is 35. With no stored
                    // cadence it is 0 - Float.MAX_VALUE.
                    return reComputeMinMax ? getDataMax(4) - getDataMin(4) : mCadenceMax - mCadenceMin;
                }

                @Override
                public float getSecondDataDifference(boolean reComputeMinMax) {
                    return reComputeMinMax ? getDataMax(5) - getDataMin(5) : mHeartRateMax - mHeartRateMin;
                }

                @Override
                public String formatFirstData(float data, boolean addUnitShort, String def) {
                    return Unit.formatCadence(data, addUnitShort, def);
                }

                @Override
                public String formatSecondData(float data, boolean addUnitShort, String def) {
                    return Unit.formatHeartrate(data, addUnitShort, def);
                }

            });
            saveGraphToCache(tracksFile, "GRAPH_CADENCE_HEARTRATE");
        }

        // This graph pairs power and temperature, indices 6 and 7, and neither is gated by a
        // setting.
        if (graphPowerTemperatureNeedsReload()) {
            generateGraph(screenSize, context, new DataGenerateGraphCallbacks() {
                @Override
                public ByteArrayOutputStream getGraph() {
                    return mGraphPowerTemperature;
                }

                @Override
                public Bitmap createBitmap(android.graphics.Point screenSize) {
                    // Like cadence and heart rate, this graph is skipped only for fewer than two
                    // points or when both series are empty.
                    if (mTrackPoints.size() < 2 || !hasData(6) && !hasData(7)) {
                        return null;
                    }
                    else {
                        int height = (screenSize.y > screenSize.x) ? screenSize.y : screenSize.x;
                        int width = (int) (height / 2.6);
                        Bitmap bitmap = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
                        if (bitmap == null) {
                            // On a null bitmap, only the x axis is reset to DISTANCE.
                            setGraphPowerTemperatureXAxis(Track.this, TrackGraphXAxis.DISTANCE);
                        }
                        return bitmap;
                    }
                }

                @Override
                public void saveBitmap(Bitmap bitmap) {
                    // Published only when complete: the info screen reads it on the UI thread.
                    final ByteArrayOutputStream graph = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, graph);
                    mGraphPowerTemperature = graph;

                    setDistanceUnitsPowerTemperature(Track.this, AppSettings.getInstance().mDistanceUnits.ordinal());
                    setLanguagePowerTemperature(Track.this, AppSettings.getInstance().mLanguage);
                    // Temperature units are the only unit ordinal stored here; power has none.
                    setTemperatureUnits(Track.this, AppSettings.getInstance().mTemperatureUnits.ordinal());
                    setGraphPowerTemperatureXAxis(Track.this, AppSettings.getInstance().mTrackGraphXAxis);
                }

                @Override
                public void clearGraph() {
                    try { mGraphPowerTemperature.close(); } catch (Exception e) { }
                    mGraphPowerTemperature = null;
                }

                @Override
                public float getFirstData(int index) {
                    return mTrackPoints.get(index).mPower;
                }

                @Override
                public float getSecondData(int index) {
                    return mTrackPoints.get(index).mTemperature;
                }

                @Override
                public boolean hasFirstData() {
                    return hasData(6);
                }

                @Override
                public boolean hasSecondData() {
                    return hasData(7);
                }

                @Override
                public String getFirstDataLabel(ContextThemeWrapper context) {
                    return getTrackDataGraphLabel(context, 6);
                }

                @Override
                public String getSecondDataLabel(ContextThemeWrapper context) {
                    return getTrackDataGraphLabel(context, 7);
                }

                @Override
                public int getFirstDataColorGain() {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_power);
                }

                @Override
                public int getFirstDataColorLoss() {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_power);
                }

                @Override
                public int getSecondDataColorGain() {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_temperature);
                }

                @Override
                public int getSecondDataColorLoss() {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_temperature);
                }

                @Override
                public float getFirstDataMin(boolean reComputeMinMax) {
                    return reComputeMinMax ? getDataMin(6) : mPowerMin;
                }

                @Override
                public float getSecondDataMin(boolean reComputeMinMax) {
                    // Temperature bounds may be negative, since mTemperatureMax starts at
                    // -Float.MAX_VALUE rather than 0.
                    return reComputeMinMax ? getDataMin(7) : mTemperatureMin;
                }

                @Override
                public float getFirstDataMax(boolean reComputeMinMax) {
                    return reComputeMinMax ? getDataMax(6) : mPowerMax;
                }

                @Override
                public float getSecondDataMax(boolean reComputeMinMax) {
                    return reComputeMinMax ? getDataMax(7) : mTemperatureMax;
                }

                @Override
                public float getFirstDataDifference(boolean reComputeMinMax) {
                    return reComputeMinMax ? getDataMax(6) - getDataMin(6) : mPowerMax - mPowerMin;
                }

                @Override
                public float getSecondDataDifference(boolean reComputeMinMax) {
                    // With cached bounds of -4 and 21, the difference is 25.
                    return reComputeMinMax ? getDataMax(7) - getDataMin(7) : mTemperatureMax - mTemperatureMin;
                }

                @Override
                public String formatFirstData(float data, boolean addUnitShort, String def) {
                    return Unit.formatPower(data, addUnitShort, def);
                }

                @Override
                public String formatSecondData(float data, boolean addUnitShort, String def) {
                    return Unit.formatTemperature(data, addUnitShort, def);
                }

            });
            // Runs after generateGraph returns, with the key for this graph, as in the three
            // blocks above.
            saveGraphToCache(tracksFile, "GRAPH_POWER_TEMPERATURE");
        }
    }

    public void generatePreview(TracksFile tracksFile, android.graphics.Point maxSize, GlobalTracksFilesIndex globalTracksFilesIndex)
    {
        // Alpha is removed so the cache comparison ignores it; the line paint later forces alpha
        // 255 anyway.
        int customColor = Util.removeAlpha(getColor(globalTracksFilesIndex));

        if (mPreviewColor == customColor && mPreview != null)
            return;

        // Any previous image is discarded before redrawing, so every early return below leaves
        // mPreview null rather than stale.
        if (mPreview != null)
        {
            try
            {
                mPreview.close();
            }
            catch (Exception e)
            {
                //
            }

            mPreview = null;
        }

        if (mTrackPoints.size() < 2)
            return;

        // The thumbnail is a quarter of the longer screen side wide and half that high, e.g. a
        // 1080x1920 screen gives 480x240.
        int maxWidth = (maxSize.y > maxSize.x ? maxSize.y : maxSize.x) / 4;
        int maxHeight = maxWidth / 2;

        ArrayList<PointF> points = new ArrayList<>();

        float maxViewX = 0, maxViewY = 0, minViewX = Float.MAX_VALUE, minViewY = Float.MAX_VALUE;
        for (int i = 0; i < mTrackPoints.size(); i++)
        {
            // Convert to a projection
            PointF p = new PointF();
            // p is shifted by 180 and scaled so a 360 span fills maxWidth; o is negated before
            // shifting by 90, so larger o lands higher on the canvas. With maxWidth 480, p = 0
            // maps to x = 240.
            p.x = (float) ((mTrackPoints.get(i).mLatLng.longitude + 180) * (maxWidth / 360f));
            p.y = (float) (((mTrackPoints.get(i).mLatLng.latitude * -1.0) + 90) * (maxHeight / 180f));

            minViewX = Math.min(minViewX, p.x);
            minViewY = Math.min(minViewY, p.y);

            points.add(p);
        }

        // Shifting by the minimums puts the top-left of the path at (0, 0), so maxViewX and
        // maxViewY become its width and height.
        for (int i = 0; i < points.size(); i++)
        {
            // Transform to an origin (0, 0)
            PointF p = points.get(i);
            p.x -= minViewX;
            p.y -= minViewY;

            maxViewX = Math.max(maxViewX, p.x);
            maxViewY = Math.max(maxViewY, p.y);
        }

        // A 5 px margin on every side leaves, for a 480x240 thumbnail, a 470x230 area for the
        // path.
        int margin = 5;
        int trackExtraHeight = maxHeight - margin * 2;
        int trackExtraWidth = maxWidth - margin * 2;

        // Scaling
        float zoom = Math.min((float) trackExtraWidth / maxViewX, (float) trackExtraHeight / maxViewY);

        // zoom takes the smaller ratio so the path fits both ways with its aspect kept. For an
        // extent of 20x100, zoom = min(23.5, 2.3) = 2.3 and shiftW = 470 - 46 + 5 = 429, which
        // pushes points right; the crop below removes that offset again.
        float shiftW = (trackExtraWidth - maxViewX * zoom) + margin;

        // Horizontal bounds of the scaled points
        minViewX = Float.MAX_VALUE;
        // Bounds are reset to measure the scaled horizontal extent, which sets the cropped bitmap
        // width.
        maxViewX = 0;

        for (int i = 0; i < points.size(); i++)
        {
            PointF p = points.get(i);

            // Coordinates are truncated to whole pixels; y is offset only by the margin, so the
            // path sits against the top margin.
            p.x = (int) (p.x * zoom + shiftW);
            p.y = (int) (p.y * zoom + margin);

            minViewX = Math.min(minViewX, p.x);
            maxViewX = Math.max(maxViewX, p.x);
        }

        // Only the width is cropped to the path; the height stays maxHeight. In the 20x100 example
        // the width is 46 + 10 = 56 px.
        int mainBmpWidth = (int) (maxViewX - minViewX + margin * 2);

        Bitmap mainBmp = Bitmap.createBitmap(mainBmpWidth, maxHeight, Bitmap.Config.ARGB_8888);

        if (mainBmp == null)
            return;

        Canvas canvas = new Canvas(mainBmp);

        // Filling with Color.TRANSPARENT keeps the background see-through, so the PNG shows only
        // the path.
        Paint bgPaint = new Paint();
        bgPaint.setAntiAlias(false);
        bgPaint.setColor(Color.TRANSPARENT);

        canvas.drawRect(0, 0, mainBmpWidth, maxHeight, bgPaint);

        Paint fgPaint = new Paint();
        fgPaint.setColor(customColor);
        fgPaint.setAlpha(255);
        // A 6 px round-capped stroke makes consecutive short lines join without visible gaps at
        // the corners.
        fgPaint.setStrokeWidth(6);
        fgPaint.setStrokeCap(Paint.Cap.ROUND);

        int x1, x2, y1, y2;

        // Subtracting minViewX and adding the margin places the leftmost point exactly one margin
        // from the cropped bitmap's left edge.
        x1 = (int) (points.get(0).x - minViewX + margin);
        y1 = (int) (points.get(0).y);

        for (int i = 1; i < points.size(); i++)
        {
            x2 = (int) (points.get(i).x - minViewX + margin);
            y2 = (int) (points.get(i).y);

            // No line is drawn into a point that starts a new segment, so separate segments are
            // never bridged; contains scans mSegments once per point.
            if (!mSegments.contains(i))
                canvas.drawLine(x1, y1, x2, y2, fgPaint);

            x1 = x2;
            y1 = y2;
        }

        // PNG is lossless, so the quality argument has no effect on the output. Published only when
        // complete, since the lists read it on the UI thread.
        final ByteArrayOutputStream preview = new ByteArrayOutputStream();
        mainBmp.compress(Bitmap.CompressFormat.PNG, 100, preview);
        mPreview = preview;

        // The colour is recorded only after a successful draw, so a failed attempt is retried on
        // the next call.
        mPreviewColor = customColor;

        savePreviewToCache(tracksFile);
    }

    /**
     * Results come in a fixed order: the track's own links, then links found in the track
     * description, then in the owning file's description, then, when mShowFlickrPhotos is set,
     * those from getPanoramioPhotosLinks. The first three kinds are tagged
     * "ONLY_NORMAL_SIZE_IMAGE". mLinks must be non-null.
     */
    public ArrayList<Pair<String, String>> getAllLinks(Activity activity)
    {
        // Links to photos (user photos and Panoramio photos)
        ArrayList<Pair<String, String>> links = new ArrayList<>();
        TracksFile tracksFile = getTracksFile();
        ArrayList<String> pictureLinksList;

        // Links of the track
        for (int i = 0; i < mLinks.size(); i++)
            links.add(new Pair<>(mLinks.get(i), "ONLY_NORMAL_SIZE_IMAGE"));

        // Photos in the track description
        pictureLinksList = Text.extractLinks(mDesc);
        for (int i = 0; i < pictureLinksList.size(); i++)
            links.add(new Pair<>(pictureLinksList.get(i), "ONLY_NORMAL_SIZE_IMAGE"));

        // Photos in the file description
        if (tracksFile != null)
        {
            pictureLinksList = Text.extractLinks(tracksFile.mDesc);
            for (int i = 0; i < pictureLinksList.size(); i++)
                links.add(new Pair<>(pictureLinksList.get(i), "ONLY_NORMAL_SIZE_IMAGE"));
        }

        // Panoramio photos
        if (AppSettings.getInstance().mShowFlickrPhotos)
            links.addAll(getPanoramioPhotosLinks(activity));

        return links;
    }

    /**
     * Codes: 1 speed, 4 cadence, 5 heart rate, 6 power, 7 temperature. Any other code, including
     * 0, 2 and 3, has no average here and returns 0.
     */
    public float getDataAvg(int dataType)
    {
        switch (dataType)
        {
            case 1:
                return Unit.convertMetersPerSecondToCurrentSpeedUnits(mSpeedAvg);
            case 4:
                return Unit.convertRpmToCurrentCadenceUnits(mCadenceAvg);
            case 5:
                return Unit.convertBpmToCurrentHeartrateUnits(mHeartRateAvg);
            case 6:
                return Unit.convertWattsToCurrentPowerUnits(mPowerAvg);
            case 7:
                return Unit.convertCelsiusToCurrentTemperatureUnits(mTemperatureAvg);
        }
        return 0;
    }

    /**
     * Adds code 0 (elevation), 2 (elevation change) and 3 (speed change) to the codes of
     * getDataAvg; unknown codes return 0.
     */
    public float getDataMax(int dataType)
    {
        switch (dataType)
        {
            case 0:
                return Unit.convertMetersToCurrentElevationUnits(mElevationMax);
            case 1:
                return Unit.convertMetersPerSecondToCurrentSpeedUnits(mSpeedMax);
            case 2:
                return Unit.convertAngleOfInclineToCurrentElevationChangeUnits(mElevationChangeMax);
            case 3:
                return Unit.convertAccelerationToCurrentSpeedChangeUnits(mSpeedChangeMax);
            case 4:
                return Unit.convertRpmToCurrentCadenceUnits(mCadenceMax);
            case 5:
                return Unit.convertBpmToCurrentHeartrateUnits(mHeartRateMax);
            case 6:
                return Unit.convertWattsToCurrentPowerUnits(mPowerMax);
            case 7:
                return Unit.convertCelsiusToCurrentTemperatureUnits(mTemperatureMax);
        }
        return 0;
    }

    /**
     * Uses the same code mapping as getDataMax, but reads the minimum fields.
     */
    public float getDataMin(int dataType)
    {
        switch (dataType)
        {
            case 0:
                return Unit.convertMetersToCurrentElevationUnits(mElevationMin);
            case 1:
                return Unit.convertMetersPerSecondToCurrentSpeedUnits(mSpeedMin);
            case 2:
                return Unit.convertAngleOfInclineToCurrentElevationChangeUnits(mElevationChangeMin);
            case 3:
                return Unit.convertAccelerationToCurrentSpeedChangeUnits(mSpeedChangeMin);
            case 4:
                return Unit.convertRpmToCurrentCadenceUnits(mCadenceMin);
            case 5:
                return Unit.convertBpmToCurrentHeartrateUnits(mHeartRateMin);
            case 6:
                return Unit.convertWattsToCurrentPowerUnits(mPowerMin);
            case 7:
                return Unit.convertCelsiusToCurrentTemperatureUnits(mTemperatureMin);
        }
        return 0;
    }

    @Override
    public String getDesc() {
        return mDesc;
    }

    public float getElevationDifference() {
        return Unit.convertMetersToCurrentElevationUnits(mElevationDifference);
    }

    public float getElevationGain() {
        return Unit.convertMetersToCurrentElevationUnits(mElevationGain);
    }

    public float getElevationLoss() {
        return Unit.convertMetersToCurrentElevationUnits(mElevationLoss);
    }

    /**
     * The marker is centred on the last point by the 0.5 anchor, and its icon is decoded from
     * resources on every call.
     */
    public MarkerOptionsWrapper getEndBaseMarkerOptions()
    {
        MarkerOptionsWrapper markerOpt = new MarkerOptionsWrapper();

        markerOpt.setPosition(getEndLatLng());
        markerOpt.setVisible(AppSettings.getInstance().mShowBaseMarkers);
        markerOpt.setIcon(BitmapFactory.decodeResource(MainApplication.getAppContext().getResources(), R.drawable.ic_map_marker_end));
        markerOpt.setAnchor(0.5f, 0.5f);

        return markerOpt;
    }

    public LatLng getEndLatLng()
    {
        return ((TrackPoint) FragmentTransactionHelper.getFromEnd(1, mTrackPoints)).mLatLng;
    }

    /**
     * The title appends ": name" only when mName is non-empty. The z-index of 3 and the 0.8 alpha
     * under mTransparentMarkers apply only to this marker, not to the base marker.
     */
    public MarkerOptionsWrapper getEndMarkerOptions(ContextThemeWrapper ctw)
    {
        String endTime = getEndTime(ctw);
        MarkerOptionsWrapper markerOpt = new MarkerOptionsWrapper();

        markerOpt.setPosition(getEndLatLng());
        markerOpt.setAlpha(AppSettings.getInstance().mTransparentMarkers ? 0.8f : 1);
        markerOpt.setTitle(ctw.getString(R.string.other_track_route_end) + (mName.equals("") ? "" : ": " + mName));
        // The snippet prefers the end time, falls back to the description, and always ends with
        // the formatted length; for example, with no time and an empty description it is just the
        // length.
        markerOpt.setSnippet((endTime.equals("") ? mDesc.equals("") || mDesc.equals("") ? "" : mDesc + "<br/>" : endTime + "<br/>") + formatLength(true));
        markerOpt.setZIndex(3.0f);
        markerOpt.setVisible(AppSettings.getInstance().mShowMarkers);
        markerOpt.setIcon(MapMarker.getDefaultMarkerBitmap());

        return markerOpt;
    }

    /**
     * Returns an empty string when no point carries a time, which getEndMarkerOptions relies on to
     * fall back to the description.
     */
    public String getEndTime(ContextThemeWrapper ctw)
    {
        TrackPoint tp = getEndTimePoint();

        if (tp != null)
            return Unit.formatTime(ctw, tp.mTime, tp.mLatLng, true, true, true);

        return "";
    }

    /**
     * Scans backwards and treats an mTime of 0 as missing. Returns null for a null or empty list,
     * or when no point has a time.
     */
    public TrackPoint getEndTimePoint()
    {
        if (mTrackPoints != null && mTrackPoints.size() > 0)
        {
            for (int i = mTrackPoints.size() - 1; i >= 0; i--)
                if (mTrackPoints.get(i).mTime != 0)
                    return mTrackPoints.get(i);
        }
        return null;
    }

    /**
     * The distance is converted to meters unless isMeters is set. The method returns null when
     * getPrevNextTrackPointsByDistanceFromStart yields fewer than two points.
     */
    public LatLng getLatLngByDistanceFromStart(float distanceFromStart, boolean isMeters)
    {
        float distance = isMeters ? distanceFromStart : Unit.convertCurrentDistanceUnitsToMeters(distanceFromStart, mLength);

        ArrayList<TrackPoint> points = getPrevNextTrackPointsByDistanceFromStart(distance);

        if (points.size() > 1)
        {
            // Linear interpolation between the previous and the next point
            TrackPoint prev = points.get(0);
            TrackPoint next = points.get(1);
            // Example: prev at 100 m, next at 300 m, target 150 m gives ratio 0.25, a quarter of
            // the way from prev to next.
            float ratio = (distance - prev.mDistanceFromStart) / (next.mDistanceFromStart - prev.mDistanceFromStart);

            // Both components are cast to float before interpolating, so the result has only float
            // precision.
            return new LatLng((float) (next.mLatLng.latitude - prev.mLatLng.latitude) * ratio + (float) prev.mLatLng.latitude,
                    (float) (next.mLatLng.longitude - prev.mLatLng.longitude) * ratio + (float) prev.mLatLng.longitude);
        }

        return null;
    }

    /**
     * Works like getLatLngByDistanceFromStart, but interpolates on mTimeFromStart instead of
     * distance.
     */
    public LatLng getLatLngByTimeFromStart(float timeFromStart)
    {
        ArrayList<TrackPoint> points = getPrevNextTrackPointsByTimeFromStart(timeFromStart);

        if (points.size() > 1)
        {
            // Linear interpolation between the previous and the next point
            TrackPoint prev = points.get(0);
            TrackPoint next = points.get(1);
            float ratio = (timeFromStart - prev.mTimeFromStart) / (next.mTimeFromStart - prev.mTimeFromStart);

            return new LatLng((float) (next.mLatLng.latitude - prev.mLatLng.latitude) * ratio + (float) prev.mLatLng.latitude,
                    (float) (next.mLatLng.longitude - prev.mLatLng.longitude) * ratio + (float) prev.mLatLng.longitude);
        }

        return null;
    }

    public float getLengthCurrentDistanceUnit() {
        return Unit.convertMetersToCurrentDistanceUnits(mLength);
    }

    public float getLengthElevationFlatCurrentDistanceUnit() {
        return Unit.convertMetersToCurrentDistanceUnits(mLengthElevationFlat);
    }

    public float getLengthElevationGainCurrentDistanceUnit() {
        return Unit.convertMetersToCurrentDistanceUnits(mLengthElevationGain);
    }

    public float getLengthElevationLossCurrentDistanceUnit() {
        return Unit.convertMetersToCurrentDistanceUnits(mLengthElevationLoss);
    }

    @Override
    public String getName() {
        return mName;
    }

    /**
     * Linear scan using strict <, so on ties the earliest index wins; returns -1 for an empty
     * list.
     */
    public int getNearestPointIndex(LatLng latLng)
    {
        if (mTrackPoints.size() > 0)
        {
            int result = 0;

            for (int j = 1; j < mTrackPoints.size(); j++)
                if (Util.distance(mTrackPoints.get(j).mLatLng, latLng) < Util.distance(mTrackPoints.get(result).mLatLng,
                        latLng))
                    result = j;

            return result;
        }

        return -1;
    }

    /**
     * Only runs when isInside accepts the point. It first tries the line ending at the nearest
     * vertex, then the line starting there only if the first gave null, and falls back to the
     * vertex itself.
     */
    public LatLng getNearestPointLatLng(LatLng latLng)
    {
        if (isInside(latLng))
        {
            int nearestPointIndex = getNearestPointIndex(latLng);

            if (nearestPointIndex > -1)
            {
                LatLng nearestPoint = mTrackPoints.get(nearestPointIndex).mLatLng;

                LatLng nearestLine = null;

                // Checking between two points on a line
                if (nearestPointIndex > 0)
                    nearestLine = Util.pointOnLine(mTrackPoints.get(nearestPointIndex - 1).mLatLng, nearestPoint,
                            latLng);

                if (nearestPointIndex < (mTrackPoints.size() - 1) && nearestLine == null)
                    nearestLine = Util.pointOnLine(nearestPoint, mTrackPoints.get(nearestPointIndex + 1).mLatLng,
                            latLng);

                if (nearestLine != null)
                    return nearestLine;
                else
                    return nearestPoint;
            }
        }

        return null;
    }

    /**
     * Duration per one current distance unit, e.g. an mDuration of 3600 over a 10-unit track gives
     * 360.
     */
    public float getPace()
    {
        if (hasTimeData())
            return mDuration / Unit.convertMetersToCurrentDistanceUnits(mLength);

        return 0f;
    }

    /**
     * Same as getPace but uses mDurationMovement, so time spent stopped is left out.
     */
    public float getPaceMovement()
    {
        if (hasTimeData())
            return mDurationMovement / Unit.convertMetersToCurrentDistanceUnits(mLength);

        return 0f;
    }

    /**
     * Samples eight points spread evenly along the list. With 100 points the step is 14.29 and the
     * indices are 0, 14, 28, 42, 57, 71, 85, 99, the last forced to the final point. Each request
     * uses a box of ±0.025 around the sample's o and p. An empty list gives x = 0, which fails the
     * bounds check, so no request is made.
     */
    public ArrayList<Pair<String, String>> getPanoramioPhotosLinks(Activity activity)
    {
        ArrayList<Pair<String, String>> links = new ArrayList<>();

        LatLng mLatLngMax, mLatLngMin;
        ArrayList<Pair<String, String>> panoramioLinks;
        final double coef = 0.025;
        float step;
        int x;

        step = mTrackPoints.size() / 7f;

        for (int i = 0; i < 8; i++)
        {
            x = (int) (i * step);
            if (i == 7 || x >= mTrackPoints.size())
                x = mTrackPoints.size() - 1;

            if (x >= 0 && x < mTrackPoints.size())
            {
                mLatLngMin = new LatLng(mTrackPoints.get(x).mLatLng.latitude - coef, mTrackPoints.get(x).mLatLng.longitude - coef);
                mLatLngMax = new LatLng(mTrackPoints.get(x).mLatLng.latitude + coef, mTrackPoints.get(x).mLatLng.longitude + coef);

                panoramioLinks = Network.getPanoramioPhotosLinks(activity, mLatLngMin, mLatLngMax, 8);

                // Only the first pair not already collected is added, compared on both elements,
                // so each sample contributes at most one link and eight in total.
                for (int b = 0; b < panoramioLinks.size(); b++)
                {
                    if (!links.contains(panoramioLinks.get(b)))
                    {
                        links.add(panoramioLinks.get(b));
                        break;
                    }
                }
            }
        }

        return links;
    }

    /**
     * Sums the time span within each segment, from its first point to the point before the next
     * segment start, so gaps between segments are left out. For 10 points with segments [0, 5],
     * the sum is (t4 - t0) + (t9 - t5). Out-of-range indices are skipped.
     */
    public float getSegmentsDuration()
    {
        float duration = 0;
        int tpFrom;
        int tpTo;

        for (int i = 0; i < mSegments.size(); i++)
        {
            tpFrom = mSegments.get(i);

            if ((i + 1) < mSegments.size())
                tpTo = mSegments.get(i + 1) - 1;
            else
                tpTo = mTrackPoints.size() - 1;

            if (tpFrom >= mTrackPoints.size() || tpTo >= mTrackPoints.size())
                continue;

            duration += mTrackPoints.get(tpTo).mTimeFromStart - mTrackPoints.get(tpFrom).mTimeFromStart;
        }
        return duration;
    }

    public int getSmoothedData() {
        return mDataSmoothed;
    }

    /**
     * Mirrors getEndBaseMarkerOptions for the first point.
     */
    public MarkerOptionsWrapper getStartBaseMarkerOptions()
    {
        MarkerOptionsWrapper markerOpt = new MarkerOptionsWrapper();

        markerOpt.setPosition(getStartLatLng());
        markerOpt.setVisible(AppSettings.getInstance().mShowBaseMarkers);
        markerOpt.setIcon(BitmapFactory.decodeResource(MainApplication.getAppContext().getResources(), R.drawable.ic_map_marker_start));
        markerOpt.setAnchor(0.5f, 0.5f);

        return markerOpt;
    }

    /**
     * ArrayList.get throws when there are no points, so callers need a non-empty track.
     */
    public LatLng getStartLatLng() {
        return mTrackPoints.get(0).mLatLng;
    }

    public String getTrackTypeString(ContextThemeWrapper contextWrapper)
    {
        // Any TrackType other than TRACK or ROUTE yields an empty string rather than a label.
        if (mTrackType == TrackType.TRACK)
            return contextWrapper.getString(R.string.other_track_type_name);
        else if (mTrackType == TrackType.ROUTE)
            return contextWrapper.getString(R.string.other_route_type_name);
        else
            return "";
    }

    
    /**
     * Get a marker options that can be added to Google Maps to mark the starting point of this track
     */
    public MarkerOptionsWrapper getStartMarkerOptions(ContextThemeWrapper contextWrapper)
    {
        MarkerOptionsWrapper markerOptions = new MarkerOptionsWrapper();

        markerOptions.setPosition(getStartLatLng());
        
        // Markers are drawn at 0.8 alpha when the transparent-markers setting is on, otherwise
        // fully opaque.
        markerOptions.setAlpha(AppSettings.getInstance().mTransparentMarkers ? 0.8f : 1.0f);
        
        // The track name is appended after a colon only when it is non-empty, for example "Start:
        // Morning ride".
        String title = contextWrapper.getString(R.string.other_track_route_start) + (mName.equals("") ? "" : (": " + mName));
        markerOptions.setTitle(title);
        
        String snippet = "";

        // The start time is preferred in the snippet; the description is used only when no point
        // carries a time.
        String time = getStartTime(contextWrapper);
        if (!time.equals(""))
        {
            // Snippet lines are joined with "<br/>" so the snippet is built as HTML-style text.
            snippet += time + "<br/>";
        }
        else
        {
            if (!mDesc.equals("") && !mDesc.equals(""))
                snippet += mDesc + "<br/>";
        }

        // The start marker always reads zero distance; the unit label is obtained by passing the
        // track length to getCurrentDistanceUnitsShort.
        snippet += "0 " + Unit.getInstance().getCurrentDistanceUnitsShort(mLength);

        markerOptions.setSnippet(snippet);
        
        markerOptions.setZIndex(3);
        
        markerOptions.setVisible(AppSettings.getInstance().mShowMarkers);
        
        // Z index 3 sets the stacking order of this marker relative to other map objects with
        // different z indices.
        markerOptions.setIcon(MapMarker.getDefaultMarkerBitmap());

        return markerOptions;
    }


    /**
     * Get the formatted time of the starting track point
     */
    public String getStartTime(ContextThemeWrapper contextWrapper)
    {
        TrackPoint trackPoint;
        
        // Returns an empty string when no point has a recorded time, which getStartMarkerOptions
        // checks for.
        if ((trackPoint = getStartTimePoint()) == null)
            return "";

        return Unit.formatTime(contextWrapper, trackPoint.mTime, trackPoint.mLatLng, true, true, true);
    }


    /**
     * Get the track point that has its record time set, starting at the given starting index
     */
    public TrackPoint getStartTimePoint(int startTimePointIdx)
    {
        TrackPoint trackPoint;
        
        // getStartTimePointIdx returns -1 when nothing is found, which the first test turns into a
        // null result.
        if ((startTimePointIdx = getStartTimePointIdx(startTimePointIdx)) < 0 || startTimePointIdx >= mTrackPoints.size())
            return null;

        trackPoint = mTrackPoints.get(startTimePointIdx); 
    
        return trackPoint;
    }
    
    
    /**
     * Get the index of the track point that has its record time set, starting at the given starting index,
     * or -1 if there is none
     */
    public int getStartTimePointIdx(int startTimePointIdx)
    {
        // Find the starting point with a valid record time
        if (mTrackPoints != null && mTrackPoints.size() > 0)
        {
            // The search starts at the given index, so it must be non-negative; ArrayList.get
            // rejects a negative index.
            for (int i = startTimePointIdx; i < mTrackPoints.size(); i++)
            {
                TrackPoint trackPoint = mTrackPoints.get(i);

                // If the track point has record time set, return this point
                if (trackPoint.mTime != 0)
                    return i;
            }
        }
        
        // Also returned when the point list is null or empty.
        return -1;
    }


    /**
     * Extend the given northeast bound by the points of this track; without a bound, return the stored one
     */
    public LatLng getTrackNortheast(LatLng northeast)
    {
        // With null, the stored mNortheast is returned unchanged and may itself be null before
        // bounds are computed.
        if (northeast == null)
            return mNortheast;

        // Latitude and longitude are raised independently; starting from (0,0) with points (5,-3)
        // and (2,7) the result is (5,7), a corner that matches no single point.
        for (int i = 0; i < mTrackPoints.size(); i++)
        {
            TrackPoint trackPoint = mTrackPoints.get(i);

            if (trackPoint.mLatLng.latitude > northeast.latitude)
                northeast = new LatLng(trackPoint.mLatLng.latitude, northeast.longitude);

            if (trackPoint.mLatLng.longitude > northeast.longitude)
                northeast = new LatLng(northeast.latitude, trackPoint.mLatLng.longitude);
        }

        return northeast;
    }


    /**
     * Extend the given southwest bound by the points of this track; without a bound, return the stored one
     */
    public LatLng getTrackSouthwest(LatLng southwest)
    {
        // With null, the stored mSouthwest is returned unchanged and may itself be null before
        // bounds are computed.
        if (southwest == null)
            return mSouthwest;

        // Mirrors getTrackNortheast, lowering each coordinate separately; a non-null bound
        // requires mTrackPoints to be non-null.
        for (int i = 0; i < mTrackPoints.size(); i++)
        {
            TrackPoint trackPoint = mTrackPoints.get(i);

            if (trackPoint.mLatLng.latitude < southwest.latitude)
                southwest = new LatLng(trackPoint.mLatLng.latitude, southwest.longitude);

            if (trackPoint.mLatLng.longitude < southwest.longitude)
                southwest = new LatLng(southwest.latitude, trackPoint.mLatLng.longitude);
        }

        return southwest;
    }


    /**
     * Return the tracks file containing this track
     */
    public TracksFile getTracksFile()
    {
        // Looks up the owning file through the global app state; the result can be null, which
        // isTrackbookTrack checks for.
        return AppState.getInstance().getAllTracksFiles().getTracksFileForTrack(this);
    }


    /**
     * Get the step N so that every Nth point is used, keeping about 1000 points at most
     */
    public int getUseEveryNthPoint()
    {
        // Integer division: 999 points give 0, raised to 1 below; 2500 points give 2, so 1250
        // points are used, and the count only roughly nears 1000.
        int useEveryNth = mTrackPoints.size() / 1000;
        
        if (useEveryNth < 1)
            useEveryNth = 1;

        return useEveryNth; 
    }


    /**
     * Return whether the chart for cadence and heart rate has to be generated/re-generated,
     * which is needed if it doesn't exist or the distance unit, language or x axis differs
     */
    public boolean graphCadenceHeartrateNeedsReload()
    {
        // Distance units matter only when the x axis is distance or the track has no time data;
        // the recorded x axis is compared only when time data exists, since without it the axis
        // choice has no effect.
        return mGraphCadenceHeartrate == null
               || ((AppSettings.getInstance().mTrackGraphXAxis == TrackGraphXAxis.DISTANCE || !hasTimeData())
                   && mDistanceUnitsCadenceHeartrate != AppSettings.getInstance().mDistanceUnits.ordinal())
               || !AppSettings.getInstance().mLanguage.equals(mLanguageCadenceHeartrate)
               || (hasTimeData() && mGraphCadenceHeartrateXAxis != AppSettings.getInstance().mTrackGraphXAxis);
    }


    /**
     * Return whether the chart for elevation change and speed change has to be generated/re-generated,
     * which is needed if it doesn't exist or the distance/elevation change unit, language or x axis differs
     */
    public boolean graphElevationChangeSpeedChangeNeedsReload()
    {
        // Data types: 2 = elevation change, 3 = speed change
        if (mGraphElevationChangeSpeedChange != null && !hasData(2) && hasData(3)
            && !AppSettings.getInstance().mSpeedInGraph)
            return false;
        else
            return mGraphElevationChangeSpeedChange == null
                   || ((AppSettings.getInstance().mTrackGraphXAxis == TrackGraphXAxis.DISTANCE || !hasTimeData())
                       && mDistanceUnitsElevationChangeSpeedChange != AppSettings.getInstance().mDistanceUnits.ordinal())
                   || !AppSettings.getInstance().mLanguage.equals(mLanguageElevationChangeSpeedChange)
                   || (hasTimeData() && mGraphElevationChangeSpeedChangeXAxis != AppSettings.getInstance().mTrackGraphXAxis)
                   || (hasData(2) && mElevationChangeUnits != AppSettings.getInstance().mElevationChangeUnits.ordinal())
                   || (hasData(3)
                       && mGraphElevationChangeSpeedChangeWithSpeed != AppSettings.getInstance().mSpeedInGraph);
    }


    /**
     * Return whether the chart for elevation and speed has to be generated/re-generated,
     * which is needed if it doesn't exist or the distance/elevation/speed unit, language or x axis differs
     */
    public boolean graphElevationSpeedNeedsReload()
    {
        // Data types: 0 = elevation, 1 = speed
        if (mGraphElevationSpeed != null && !hasData(0) && hasData(1)
                && !AppSettings.getInstance().mSpeedInGraph)
            return false;
        else
            return mGraphElevationSpeed == null
                   || ((AppSettings.getInstance().mTrackGraphXAxis == TrackGraphXAxis.DISTANCE || !hasTimeData())
                       && mDistanceUnitsElevationSpeed != AppSettings.getInstance().mDistanceUnits.ordinal())
                   || !AppSettings.getInstance().mLanguage.equals(mLanguageElevationSpeed)
                   || (hasTimeData() && mGraphElevationSpeedXAxis != AppSettings.getInstance().mTrackGraphXAxis)
                   || (hasData(0) && mElevationUnits != AppSettings.getInstance().mElevationUnits.ordinal())
                   || (hasData(1) && mSpeedUnits != AppSettings.getInstance().mSpeedUnits.ordinal()
                       && AppSettings.getInstance().mSpeedInGraph)
                   || (hasData(1) && mGraphElevationSpeedWithSpeed != AppSettings.getInstance().mSpeedInGraph);
    }


    /**
     * Return whether the chart for power and temperature has to be generated/re-generated,
     * which is needed if it doesn't exist or the distance/temperature unit, language or x axis differs
     */
    public boolean graphPowerTemperatureNeedsReload()
    {
        // Data type 7 = temperature
        return mGraphPowerTemperature == null
               || ((AppSettings.getInstance().mTrackGraphXAxis == TrackGraphXAxis.DISTANCE || !hasTimeData())
                   && mDistanceUnitsPowerTemperature != AppSettings.getInstance().mDistanceUnits.ordinal())
               || !AppSettings.getInstance().mLanguage.equals(mLanguagePowerTemperature)
               || (hasTimeData() && mGraphPowerTemperatureXAxis != AppSettings.getInstance().mTrackGraphXAxis)
               || (hasData(7) && mTemperatureUnits != AppSettings
                   .getInstance().mTemperatureUnits.ordinal());
    }


    /**
     * Return whether the track has the data type provided
     */
    public boolean hasData(int dataType)
    {
        // Range groups need both min and max moved off their sentinels; max-only groups need a
        // nonzero maximum; any index outside 0 to 7 returns false.
        switch (dataType)
        {
            case 0: // elevation
                return mElevationMin != Float.MAX_VALUE && mElevationMax != -Float.MAX_VALUE;
            case 1: // speed
                return mSpeedMax != 0f;
            case 2: // elevation change
                return mElevationChangeMin != Float.MAX_VALUE && mElevationChangeMax != -Float.MAX_VALUE;
            case 3: // speed change
                return mSpeedChangeMin != Float.MAX_VALUE && mSpeedChangeMax != -Float.MAX_VALUE;
            case 4: // cadence
                return mCadenceMax != 0f;
            case 5: // heart rate
                return mHeartRateMax != 0f;
            case 6: // power
                return mPowerMax != 0f;
            case 7: // temperature
                return mTemperatureMin != Float.MAX_VALUE && mTemperatureMax != -Float.MAX_VALUE;
        }

        return false;
    }
    
    
    /**
     * Return the track data bits indicating for which data there are data in the track
     */
    public int hasDataBits()
    {
        // Bit i is set for data type i, so a track with elevation, speed and time gives 1 | 2 |
        // 256 = 259.
        int dataBits = 0;
        
        // Bits 0 to 7 follow the data type numbers used by hasData.
        for (int i = 0; i < 8; i++)
        {
            if (hasData(i))
                dataBits = dataBits | (1 << i);
        }

        // Set bit 8 indicating time
        if (hasTimeData())
            dataBits = dataBits | 256;
        
        return dataBits;
    }
    
    
    /**
     * Return whether the track has any data related to time, including the duration
     */
    public boolean hasTimeData()
    {
        // Time data is detected only from a nonzero total duration, not from individual point
        // times.
        return mDuration != 0;
    }
    
    
    /**
     * Return whether the provided LatLng is within the bounds of this track, +-0.01 degrees
     */
    public boolean isInside(LatLng latLng)
    {
        // Uses the stored bounds, so mSouthwest and mNortheast must already be set or a
        // NullPointerException follows.
        LatLng southwest = getTrackSouthwest(null);
        LatLng northeast = getTrackNortheast(null);

        // Each side is padded by 0.01 degrees, so a southwest of (10,20) becomes (9.99,19.99)
        // before the test.
        return Util.isInside(latLng, new LatLng(southwest.latitude - 0.01d, southwest.longitude - 0.01d), new LatLng(northeast.latitude + 0.01d, northeast.longitude + 0.01d));
    }
    
    
    /**
     * Return if this is a Trackbook-integrated track
     */
    public boolean isTrackbookTrack()
    {
        TracksFile tracksFile = getTracksFile();
        
        return tracksFile != null && tracksFile.isTrackbookTracksFile(); 
    }


    @Override
    public void loadFromCache(DataInputStream inputStream, final int cacheVersionCode) throws IOException
    {
        // Fields are read in a fixed order that must match the stream layout exactly; any change
        // to the order desynchronizes every later read.
        mTrackType = TrackType.values()[inputStream.readInt()];

        mName = inputStream.readUTF();
        mCmt = inputStream.readUTF();
        mDesc = inputStream.readUTF();
        mSrc = inputStream.readUTF();
        mNumber = inputStream.readUTF();
        mType = inputStream.readUTF();

        // A count precedes the links; mLinks must be non-null before loading.
        int linksCount = inputStream.readInt();
        for (int i = 0; i < linksCount; i++)
            mLinks.add(inputStream.readUTF());

        mLength = inputStream.readFloat();

        // Each optional statistic group is preceded by a boolean; when it is false the group keeps
        // its default sentinels, so hasData reports that data as absent.
        if (inputStream.readBoolean())
        {
            mElevationGain = inputStream.readFloat();
            mElevationLoss = inputStream.readFloat();
            mElevationMin = inputStream.readFloat();
            mElevationMax = inputStream.readFloat();
            mElevationDifference = inputStream.readFloat();

            mLengthElevationFlat = inputStream.readFloat();
            mLengthElevationGain = inputStream.readFloat();
            mLengthElevationLoss = inputStream.readFloat();
        }

        if (inputStream.readBoolean())
        {
            mSpeedAvg = inputStream.readFloat();
            mSpeedMovementAvg = inputStream.readFloat();
            mSpeedMin = inputStream.readFloat();
            mSpeedMax = inputStream.readFloat();
        }

        if (inputStream.readBoolean())
        {
            mElevationChangeMin = inputStream.readFloat();
            mElevationChangeMax = inputStream.readFloat();
        }

        if (inputStream.readBoolean())
        {
            mSpeedChangeMin = inputStream.readFloat();
            mSpeedChangeMax = inputStream.readFloat();
        }

        if (inputStream.readBoolean())
        {
            mCadenceAvg = inputStream.readFloat();
            mCadenceMin = inputStream.readFloat();
            mCadenceMax = inputStream.readFloat();
        }

        if (inputStream.readBoolean())
        {
            mHeartRateAvg = inputStream.readFloat();
            mHeartRateMin = inputStream.readFloat();
            mHeartRateMax = inputStream.readFloat();
        }

        if (inputStream.readBoolean())
        {
            mPowerAvg = inputStream.readFloat();
            mPowerMin = inputStream.readFloat();
            mPowerMax = inputStream.readFloat();
        }

        if (inputStream.readBoolean())
        {
            mTemperatureAvg = inputStream.readFloat();
            mTemperatureMin = inputStream.readFloat();
            mTemperatureMax = inputStream.readFloat();
        }

        // The duration group also carries the start time, so a track without time data keeps
        // mStartTimeMillis at 0.
        if (inputStream.readBoolean())
        {
            mDuration = inputStream.readFloat();
            mDurationMovement = inputStream.readFloat();
            mStartTimeMillis = inputStream.readLong();
        }

        // Enum restored by ordinal like mTrackType; mColor is present in the stream only when a
        // custom color is set.
        mCustomColor = TrackCustomColorType.values()[inputStream.readInt()];
        
        if (mCustomColor != TrackCustomColorType.NONE)
            mColor = inputStream.readInt();
            
        int trackPointsCount = inputStream.readInt();
        for (int i = 0; i < trackPointsCount; i++)
        {
            TrackPoint trackPoint = new TrackPoint();

            // The cache version code is passed through so each point can read its own stored form.
            trackPoint.loadFromCache(inputStream, cacheVersionCode);

            // Points are appended, so loading into a track that already has points keeps the old
            // ones ahead of the cached ones.
            mTrackPoints.add(trackPoint);
        }

        int segmentsCount = inputStream.readInt();
        for (int i = 0; i < segmentsCount; i++)
            mSegments.add(inputStream.readInt());

        // Called only after all points and segments are read, before the final visibility flag.
        computeTrackSouthwestNortheast();

        mVisible = inputStream.readBoolean();
    }

    /**
     * Runs four separate cache loads, one per graph kind. A missing file, a bad header or changed
     * settings for one graph does not affect the others.
     */
    public void loadGraphsFromCache(TracksFile tracksFile) {
        loadGraphFromCache(tracksFile, "GRAPH_ELEVATION_SPEED", new SimpleCallbackParam<ByteArrayOutputStream>() {
            @Override
            public void call(ByteArrayOutputStream graph) {
                // The old stream is closed before the new one is validated. Closing a
                // ByteArrayOutputStream leaves its buffer readable, so a rejected load still
                // leaves the old bytes usable.
                ByteArrayOutputStream oldGraph = Track.this.mGraphElevationSpeed;
                if (oldGraph != null) {
                    try {
                        oldGraph.close();
                    } catch (Exception e) {
                        // Ignored
                    }
                }

                // cached graph is used only if it was created with the current settings
                if (Track.loadGraphData(Track.this, tracksFile, "GRAPH_ELEVATION_SPEED", new LoadGraphDataCallback<DataInputStream>() {
                    @Override
                    public boolean call(DataInputStream dataInputStream) {
                        boolean valid = false;
                        try {
                            // The header fields are read in this fixed order: distance units,
                            // language, elevation units, speed units, speed-in-graph flag, x-axis.
                            // The writer must use the same order.
                            int distanceUnits = dataInputStream.readInt();
                            String language = dataInputStream.readUTF();
                            int elevationUnits = dataInputStream.readInt();
                            int speedUnits = dataInputStream.readInt();
                            boolean speedInGraph = dataInputStream.readBoolean();
                            int xAxis = dataInputStream.readInt();
                            // Every field must match. For example, a graph rendered with other
                            // distance units has a different ordinal here and is rejected. A
                            // header that is too short throws, is caught, and leaves valid false.
                            if (distanceUnits == AppSettings.getInstance().mDistanceUnits.ordinal()
                                    && language.equals(AppSettings.getInstance().mLanguage)
                                    && elevationUnits == AppSettings.getInstance().mElevationUnits.ordinal()
                                    && speedUnits == AppSettings.getInstance().mSpeedUnits.ordinal()
                                    && speedInGraph == AppSettings.getInstance().mSpeedInGraph
                                    && xAxis == AppSettings.getInstance().mTrackGraphXAxis.ordinal()) {
                                valid = true;
                            }
                        } catch (Exception e) {
                            // Ignored
                        }
                        return valid;
                    }
                })) {
                    // Records the settings that the adopted graph was rendered with, so later
                    // checks treat it as current.
                    Track track = Track.this;
                    track.mGraphElevationSpeed = graph;
                    Track.setDistanceUnitsElevationSpeed(track, AppSettings.getInstance().mDistanceUnits.ordinal());
                    Track.setLanguageElevationSpeed(Track.this, AppSettings.getInstance().mLanguage);
                    Track.setElevationUnits(Track.this, AppSettings.getInstance().mElevationUnits.ordinal());
                    Track.setSpeedUnits(Track.this, AppSettings.getInstance().mSpeedUnits.ordinal());
                    Track.setGraphElevationSpeedWithSpeed(Track.this, AppSettings.getInstance().mSpeedInGraph);
                    Track.setGraphElevationSpeedXAxis(Track.this, AppSettings.getInstance().mTrackGraphXAxis);
                }
            }
        });

        loadGraphFromCache(tracksFile, "GRAPH_ELEVATION_CHANGE_SPEED_CHANGE", new SimpleCallbackParam<ByteArrayOutputStream>() {
            @Override
            public void call(ByteArrayOutputStream graph) {
                ByteArrayOutputStream oldGraph = Track.this.mGraphElevationChangeSpeedChange;
                if (oldGraph != null) {
                    try {
                        oldGraph.close();
                    } catch (Exception e) {
                        // Ignored
                    }
                }

                if (Track.loadGraphData(Track.this, tracksFile, "GRAPH_ELEVATION_CHANGE_SPEED_CHANGE", new LoadGraphDataCallback<DataInputStream>() {
                    @Override
                    public boolean call(DataInputStream dataInputStream) {
                        boolean valid = false;
                        try {
                            // This header has no speed-units field. Its order is distance units,
                            // language, elevation-change units, speed-in-graph flag, x-axis.
                            int distanceUnits = dataInputStream.readInt();
                            String language = dataInputStream.readUTF();
                            int elevationChangeUnits = dataInputStream.readInt();
                            boolean speedInGraph = dataInputStream.readBoolean();
                            int xAxis = dataInputStream.readInt();
                            if (distanceUnits == AppSettings.getInstance().mDistanceUnits.ordinal()
                                    && language.equals(AppSettings.getInstance().mLanguage)
                                    && elevationChangeUnits == AppSettings.getInstance().mElevationChangeUnits.ordinal()
                                    && speedInGraph == AppSettings.getInstance().mSpeedInGraph
                                    && xAxis == AppSettings.getInstance().mTrackGraphXAxis.ordinal()) {
                                valid = true;
                            }
                        } catch (Exception e) {
                            // Ignored
                        }
                        return valid;
                    }
                })) {
                    // Stores the accepted graph and records the elevation-change settings it
                    // matches.
                    Track track = Track.this;
                    track.mGraphElevationChangeSpeedChange = graph;
                    Track.setDistanceUnitsElevationChangeSpeedChange(track, AppSettings.getInstance().mDistanceUnits.ordinal());
                    Track.setLanguageElevationChangeSpeedChange(Track.this, AppSettings.getInstance().mLanguage);
                    Track.setElevationChangeUnits(Track.this, AppSettings.getInstance().mElevationChangeUnits.ordinal());
                    Track.setGraphElevationChangeSpeedChangeWithSpeed(Track.this, AppSettings.getInstance().mSpeedInGraph);
                    Track.setGraphElevationChangeSpeedChangeXAxis(Track.this, AppSettings.getInstance().mTrackGraphXAxis);
                }
            }
        });

        loadGraphFromCache(tracksFile, "GRAPH_CADENCE_HEARTRATE", new SimpleCallbackParam<ByteArrayOutputStream>() {
            @Override
            public void call(ByteArrayOutputStream graph) {
                ByteArrayOutputStream oldGraph = Track.this.mGraphCadenceHeartrate;
                if (oldGraph != null) {
                    try {
                        oldGraph.close();
                    } catch (Exception e) {
                        // Ignored
                    }
                }

                if (Track.loadGraphData(Track.this, tracksFile, "GRAPH_CADENCE_HEARTRATE", new LoadGraphDataCallback<DataInputStream>() {
                    @Override
                    public boolean call(DataInputStream dataInputStream) {
                        boolean valid = false;
                        try {
                            // This graph's header holds only distance units, language and x-axis,
                            // so changing the units of other channels does not invalidate it.
                            int distanceUnits = dataInputStream.readInt();
                            String language = dataInputStream.readUTF();
                            int xAxis = dataInputStream.readInt();
                            if (distanceUnits == AppSettings.getInstance().mDistanceUnits.ordinal()
                                    && language.equals(AppSettings.getInstance().mLanguage)
                                    && xAxis == AppSettings.getInstance().mTrackGraphXAxis.ordinal()) {
                                valid = true;
                            }
                        } catch (Exception e) {
                            // Ignored
                        }
                        return valid;
                    }
                })) {
                    Track track = Track.this;
                    track.mGraphCadenceHeartrate = graph;
                    Track.setDistanceUnitsCadenceHeartrate(track, AppSettings.getInstance().mDistanceUnits.ordinal());
                    Track.setLanguageCadenceHeartrate(Track.this, AppSettings.getInstance().mLanguage);
                    Track.setGraphCadenceHeartrateXAxis(Track.this, AppSettings.getInstance().mTrackGraphXAxis);
                }
            }
        });

        loadGraphFromCache(tracksFile, "GRAPH_POWER_TEMPERATURE", new SimpleCallbackParam<ByteArrayOutputStream>() {
            @Override
            public void call(ByteArrayOutputStream graph) {
                ByteArrayOutputStream oldGraph = Track.this.mGraphPowerTemperature;
                if (oldGraph != null) {
                    try {
                        oldGraph.close();
                    } catch (Exception e) {
                        // Ignored
                    }
                }

                if (Track.loadGraphData(Track.this, tracksFile, "GRAPH_POWER_TEMPERATURE", new LoadGraphDataCallback<DataInputStream>() {
                    @Override
                    public boolean call(DataInputStream dataInputStream) {
                        boolean valid = false;
                        try {
                            int distanceUnits = dataInputStream.readInt();
                            String language = dataInputStream.readUTF();
                            // The header order is distance units, language, temperature units,
                            // x-axis, so temperature units are the only unit check specific to
                            // this graph.
                            int temperatureUnits = dataInputStream.readInt();
                            int xAxis = dataInputStream.readInt();
                            if (distanceUnits == AppSettings.getInstance().mDistanceUnits.ordinal()
                                    && language.equals(AppSettings.getInstance().mLanguage)
                                    && temperatureUnits == AppSettings.getInstance().mTemperatureUnits.ordinal()
                                    && xAxis == AppSettings.getInstance().mTrackGraphXAxis.ordinal()) {
                                valid = true;
                            }
                        } catch (Exception e) {
                            // Ignored
                        }
                        return valid;
                    }
                })) {
                    // Stores the accepted graph and records the temperature settings it matches.
                    Track track = Track.this;
                    track.mGraphPowerTemperature = graph;
                    Track.setDistanceUnitsPowerTemperature(track, AppSettings.getInstance().mDistanceUnits.ordinal());
                    Track.setLanguagePowerTemperature(Track.this, AppSettings.getInstance().mLanguage);
                    Track.setTemperatureUnits(Track.this, AppSettings.getInstance().mTemperatureUnits.ordinal());
                    Track.setGraphPowerTemperatureXAxis(Track.this, AppSettings.getInstance().mTrackGraphXAxis);
                }
            }
        });
    }

    /**
     * Loads the PREVIEW image, replaces mPreview, and derives mPreviewColor from it.
     */
    public void loadPreviewFromCache(TracksFile tracksFile) {
        String previewCachePath = getGraphOrPreviewCachePath(tracksFile, "PREVIEW");
        // A null cache path means there is nothing to load, and the current preview is kept.
        if (previewCachePath == null)
            return;

        ByteArrayOutputStream preview = FileSystem.decodeImageFile(previewCachePath);
        // A failed decode leaves the existing preview and color untouched.
        if (preview != null) {
            if (mPreview != null) {
                try {
                    mPreview.close();
                } catch (Exception e) {
                    // Ignored
                }
            }

            mPreview = preview;

            // Decodes the image bytes back into a Bitmap only to sample a color. If that decode
            // returns null, mPreviewColor is not updated.
            Bitmap previewBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(mPreview.toByteArray()));
            if (previewBitmap != null) {
                mPreviewColor = Util.getColorFromPreviewBitmap(previewBitmap);
            }
        }
    }

    /**
     * Start time and duration are computed first, and missing time data is filled before the other
     * channels. Channels 0 to 7 are elevation, speed, elevation change, speed change, cadence,
     * heart rate, power and temperature, matching the fix calls and the saveToCache groups. Bounds
     * are computed before optional smoothing, and statistics after it, so the statistics reflect
     * smoothed values when smooth is true.
     */
    public void postProcessTrack(boolean smooth) {
        if (!mTrackPostprocessed) {
            computeStartTimeMillis();
            computeDuration();

            if (hasTimeData())
                fixMissingTimeData();
            if (hasData(0))
                fixMissingElevationData();
            if (hasData(1))
                fixMissingSpeedData();
            if (hasData(2))
                fixMissingElevationChangeData();
            if (hasData(3))
                fixMissingSpeedChangeData();
            if (hasData(4))
                fixMissingCadenceData();
            if (hasData(5))
                fixMissingHeartRateData();
            if (hasData(6))
                fixMissingPowerData();
            if (hasData(7))
                fixMissingTemperatureData();

            // Runs after all channel gap-filling and before computeDurationMovement and the
            // bounds.
            fixSegmentsCount();
            computeDurationMovement();
            computeTrackSouthwestNortheast();

            if (smooth)
                smoothData();

            computeTrackStatistics();
            mTrackPostprocessed = true;
        }
    }

    /**
     * Uses the same four keys that loadGraphsFromCache reads.
     */
    public void saveGraphsToCache(TracksFile tracksFile) {
        saveGraphToCache(tracksFile, "GRAPH_ELEVATION_SPEED");
        saveGraphToCache(tracksFile, "GRAPH_ELEVATION_CHANGE_SPEED_CHANGE");
        saveGraphToCache(tracksFile, "GRAPH_CADENCE_HEARTRATE");
        saveGraphToCache(tracksFile, "GRAPH_POWER_TEMPERATURE");
    }

    /**
     * Decodes mPreview into a Bitmap and writes it again as a PNG at the PREVIEW cache path.
     * Recycling afterwards frees the bitmap's pixel memory.
     */
    public void savePreviewToCache(TracksFile tracksFile) {
        if (tracksFile == null)
            return;

        if (mPreview != null) {
            Bitmap graphBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(mPreview.toByteArray()));
            if (graphBitmap != null) {
                FileSystem.saveBitmapToFile(graphBitmap, getGraphOrPreviewCachePath(tracksFile, "PREVIEW"), Bitmap.CompressFormat.PNG);
                graphBitmap.recycle();
            }
        }
    }

    /**
     * Deletes the cached files for all four graph kinds and the preview. Kinds with no cache path
     * are skipped, and files that are missing or cannot be deleted raise no error.
     */
    public void removeFromCache(TracksFile tracksFile) {
        String[] cachedFileTypes = {"GRAPH_ELEVATION_SPEED", "GRAPH_ELEVATION_CHANGE_SPEED_CHANGE", "GRAPH_CADENCE_HEARTRATE", "GRAPH_POWER_TEMPERATURE", "PREVIEW"};

        for (String fileType : cachedFileTypes) {
            String filePath = getGraphOrPreviewCachePath(tracksFile, fileType);
            if (filePath != null) {
                File file = new File(filePath);
                if (file.exists())
                    file.delete();
            }
        }
    }

    /**
     * Fixed order: type ordinal, text fields, links, length, then one boolean per channel followed
     * by that channel's floats only if it is true. Time data, color, points, segments and the
     * visibility flag come last. For example, a track with elevation but no speed writes true plus
     * eight floats, then false with nothing after it. Requires mLinks, mTrackPoints and mSegments
     * to be non-null.
     */
    @Override
    public void saveToCache(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeInt(mTrackType.ordinal());
        // writeUTF throws UTFDataFormatException when a string's modified UTF-8 form exceeds 65535
        // bytes. The same applies to every text field and link written here.
        dataOutputStream.writeUTF(mName);
        dataOutputStream.writeUTF(mCmt);
        dataOutputStream.writeUTF(mDesc);
        dataOutputStream.writeUTF(mSrc);
        dataOutputStream.writeUTF(mNumber);
        dataOutputStream.writeUTF(mType);
        // The count comes before the links so a reader knows how many strings follow.
        dataOutputStream.writeInt(mLinks.size());
        for (int i = 0; i < mLinks.size(); i++) {
            dataOutputStream.writeUTF(mLinks.get(i));
        }

        dataOutputStream.writeFloat(mLength);

        dataOutputStream.writeBoolean(hasData(0));
        if (hasData(0)) {
            dataOutputStream.writeFloat(mElevationGain);
            dataOutputStream.writeFloat(mElevationLoss);
            dataOutputStream.writeFloat(mElevationMin);
            dataOutputStream.writeFloat(mElevationMax);
            dataOutputStream.writeFloat(mElevationDifference);
            dataOutputStream.writeFloat(mLengthElevationFlat);
            dataOutputStream.writeFloat(mLengthElevationGain);
            dataOutputStream.writeFloat(mLengthElevationLoss);
        }

        dataOutputStream.writeBoolean(hasData(1));
        if (hasData(1)) {
            dataOutputStream.writeFloat(mSpeedAvg);
            dataOutputStream.writeFloat(mSpeedMovementAvg);
            dataOutputStream.writeFloat(mSpeedMin);
            dataOutputStream.writeFloat(mSpeedMax);
        }

        dataOutputStream.writeBoolean(hasData(2));
        if (hasData(2)) {
            dataOutputStream.writeFloat(mElevationChangeMin);
            dataOutputStream.writeFloat(mElevationChangeMax);
        }

        dataOutputStream.writeBoolean(hasData(3));
        if (hasData(3)) {
            dataOutputStream.writeFloat(mSpeedChangeMin);
            dataOutputStream.writeFloat(mSpeedChangeMax);
        }

        dataOutputStream.writeBoolean(hasData(4));
        if (hasData(4)) {
            dataOutputStream.writeFloat(mCadenceAvg);
            dataOutputStream.writeFloat(mCadenceMin);
            dataOutputStream.writeFloat(mCadenceMax);
        }

        dataOutputStream.writeBoolean(hasData(5));
        if (hasData(5)) {
            dataOutputStream.writeFloat(mHeartRateAvg);
            dataOutputStream.writeFloat(mHeartRateMin);
            dataOutputStream.writeFloat(mHeartRateMax);
        }

        dataOutputStream.writeBoolean(hasData(6));
        if (hasData(6)) {
            dataOutputStream.writeFloat(mPowerAvg);
            dataOutputStream.writeFloat(mPowerMin);
            dataOutputStream.writeFloat(mPowerMax);
        }

        dataOutputStream.writeBoolean(hasData(7));
        if (hasData(7)) {
            dataOutputStream.writeFloat(mTemperatureAvg);
            dataOutputStream.writeFloat(mTemperatureMin);
            dataOutputStream.writeFloat(mTemperatureMax);
        }

        dataOutputStream.writeBoolean(hasTimeData());
        if (hasTimeData()) {
            dataOutputStream.writeFloat(mDuration);
            dataOutputStream.writeFloat(mDurationMovement);
            dataOutputStream.writeLong(mStartTimeMillis);
        }

        // The color ordinal is always written. The int color follows only when a custom color is
        // set, so the reader must check the ordinal first.
        dataOutputStream.writeInt(mCustomColor.ordinal());
        if (mCustomColor != TrackCustomColorType.NONE)
            dataOutputStream.writeInt(mColor);

        // Each point writes itself through TrackPoint.saveToCache after this count.
        dataOutputStream.writeInt(mTrackPoints.size());
        for (int i = 0; i < mTrackPoints.size(); i++) {
            mTrackPoints.get(i).saveToCache(dataOutputStream);
        }

        dataOutputStream.writeInt(mSegments.size());
        for (int i = 0; i < mSegments.size(); i++) {
            dataOutputStream.writeInt(mSegments.get(i));
        }

        dataOutputStream.writeBoolean(mVisible);
    }

    /**
     * Applies the same highlight state to the track lines, their outlines and the data lines. Each
     * list may be null, and ids that no longer resolve to a polyline are skipped.
     */
    public void setHighlighted(MapWrapper mapWrapper, boolean highlighted) {
        if (mPolylines != null) {
            for (int i = 0; i < mPolylines.size(); i++) {
                PolylineWrapper polyline = mapWrapper.getPolyline(mPolylines.get(i));
                if (polyline != null)
                    polyline.setHighlighted(highlighted);
            }
        }

        if (mPolylinesOutlines != null) {
            for (int i = 0; i < mPolylinesOutlines.size(); i++) {
                PolylineWrapper polyline = mapWrapper.getPolyline(mPolylinesOutlines.get(i));
                if (polyline != null)
                    polyline.setHighlighted(highlighted);
            }
        }

        if (mDataPolylines != null) {
            for (int i = 0; i < mDataPolylines.size(); i++) {
                PolylineWrapper dataPolyline = mapWrapper.getPolyline(mDataPolylines.get(i));
                if (dataPolyline != null)
                    dataPolyline.setHighlighted(highlighted);
            }
        }
    }

    /**
     * Returns false and changes nothing when either list is null. Otherwise it returns true after
     * rebuilding all derived state.
     */
    public boolean setTrackPoints(ArrayList<TrackPoint> trackPoints, ArrayList<Integer> segments) {
        if (trackPoints == null || segments == null)
            return false;

        TrackPoint prevTP = null;
        // The segments list is kept by reference, not copied.
        mSegments = segments;
        mLength = 0f;

        // trackPoints is read after this clear, so it must not be the same list as mTrackPoints,
        // or it would already be empty.
        mTrackPoints.clear();

        for (int i = 0; i < trackPoints.size(); i++) {
            TrackPoint tp = trackPoints.get(i);
            if (prevTP != null) {
                // A step into a segment start adds no distance. For points A, B, C, D with
                // segments [0, 2], the length is d(A,B) + d(C,D), and C gets the same distance as
                // B. contains scans the whole list, so the cost grows with points times segments.
                if (mSegments != null && !mSegments.contains(i)) {
                    mLength += Util.distance(prevTP.mLatLng, tp.mLatLng);
                }
            }
            // Stores the running total on each point, so the first point gets 0 and later points
            // never get less than the one before.
            tp.mDistanceFromStart = mLength;
            mTrackPoints.add(tp);
            prevTP = tp;
        }

        // Old bounds describe the previous points, so they are cleared before processing again.
        mSouthwest = null;
        mNortheast = null;

        // Any preview and graphs were drawn from the old points, so they are dropped.
        clearPreview();
        clearGraphs();

        // Without this reset, postProcessTrack would return at once for a track that was already
        // processed. Smoothing is off on this path.
        mTrackPostprocessed = false;
        postProcessTrack(false);

        return true;
    }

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

    /**
     * Points of one segment as drawn on the map: with segment joining on, one more point (the
     * next segment's first) is included so the drawn segments meet.
     */
    public List<TrackPoint> getSegmentTrackPoints(int segmentIdx) {
        return getSegmentTrackPoints(segmentIdx, true);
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
