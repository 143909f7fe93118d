/*
 * A GPS track model that holds the points, the segment start indices, the per-channel statistics,
 * the ids of the map polylines and the cached graph and preview images. New points come in through
 * setTrackPoints, which rebuilds the cumulative distances and then runs postProcessTrack. That
 * step fills gaps in each data channel, computes bounds and statistics, and is guarded so it runs
 * only once per point set. Graph images on disk are used only when the settings written in their
 * header match the current AppSettings. saveToCache writes the fields in a fixed order, with
 * presence flags, and any reader must follow the same order.
 */
package com.velsarel.android.app.gpxviewer.model;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.TrackCustomColorType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackType;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.wrapper.MapWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.PolylineWrapper;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Track extends TrackBase implements TracksFileElement {
    public String mName = "";
    public String mDesc = "";
    public String mCmt = "";
    public String mSrc = "";
    /**
     * Starts as null, but saveToCache calls size() on it, so it must be assigned before the track
     * is saved.
     */
    public ArrayList<String> mLinks = null;
    public String mNumber = "";
    public String mType = "";
    /**
     * Sum of the point-to-point distances from setTrackPoints, leaving out the jumps into each new
     * segment.
     */
    public float mLength = 0.0f;
    public float mElevationGain = 0.0f;
    public float mElevationLoss = 0.0f;
    /**
     * Min fields start at Float.MAX_VALUE and most max fields start at -Float.MAX_VALUE, so any
     * real reading compares smaller or larger. Speed, cadence, heart rate and power max start at 0
     * instead.
     */
    public float mElevationMin = Float.MAX_VALUE;
    public float mElevationMax = -Float.MAX_VALUE;
    public float mElevationDifference = 0.0f;
    public float mLengthElevationFlat = 0.0f;
    public float mLengthElevationGain = 0.0f;
    public float mLengthElevationLoss = 0.0f;
    public float mSpeedAvg = 0.0f;
    public float mSpeedMovementAvg = 0.0f;
    public float mSpeedMin = Float.MAX_VALUE;
    public float mSpeedMax = 0.0f;
    public float mElevationChangeMin = Float.MAX_VALUE;
    public float mElevationChangeMax = -Float.MAX_VALUE;
    public float mSpeedChangeMin = Float.MAX_VALUE;
    public float mSpeedChangeMax = -Float.MAX_VALUE;
    public float mCadenceAvg = 0.0f;
    public float mCadenceMin = Float.MAX_VALUE;
    public float mCadenceMax = 0.0f;
    public float mHeartRateAvg = 0.0f;
    public float mHeartRateMin = Float.MAX_VALUE;
    public float mHeartRateMax = 0.0f;
    public float mPowerAvg = 0.0f;
    public float mPowerMin = Float.MAX_VALUE;
    public float mPowerMax = 0.0f;
    public float mTemperatureAvg = 0.0f;
    public float mTemperatureMin = Float.MAX_VALUE;
    public float mTemperatureMax = -Float.MAX_VALUE;
    public float mDuration = 0.0f;
    public float mDurationMovement = 0.0f;
    /**
     * Written to cache only together with the durations, when hasTimeData() is true.
     */
    public long mStartTimeMillis = 0;
    /**
     * When this is NONE, mColor is not written by saveToCache.
     */
    public TrackCustomColorType mCustomColor = TrackCustomColorType.NONE;
    public int mColor = 0;
    /**
     * Must be non-null before setTrackPoints, which clears it in place rather than replacing it.
     */
    public ArrayList<TrackPoint> mTrackPoints = null;
    /**
     * Indices into mTrackPoints where a new segment begins. setTrackPoints adds no distance on the
     * step into these indices.
     */
    public ArrayList<Integer> mSegments = null;
    public LatLng mSouthwest = null;
    public LatLng mNortheast = null;
    public TrackType mTrackType = TrackType.TRACK;
    /**
     * Encoded graph image bytes. A cache load replaces them only when the cached header matches
     * the current settings.
     */
    public ByteArrayOutputStream mGraphElevationSpeed = null;
    public ByteArrayOutputStream mGraphElevationChangeSpeedChange = null;
    public ByteArrayOutputStream mGraphCadenceHeartrate = null;
    public ByteArrayOutputStream mGraphPowerTemperature = null;
    public ByteArrayOutputStream mPreview = null;
    /**
     * Polyline ids, not objects. setHighlighted resolves each one through MapWrapper.getPolyline
     * and skips ids that no longer resolve.
     */
    public ArrayList<Integer> mPolylines = null;
    public ArrayList<Integer> mPolylinesOutlines = null;
    public ArrayList<Integer> mDataPolylines = null;
    /**
     * Once true, postProcessTrack does nothing. setTrackPoints sets it back to false so that new
     * points are processed.
     */
    public boolean mTrackPostprocessed = false;
    public boolean mVisible = true;

    /**
     * Start at -1, which matches no enum ordinal, so no graph counts as built with any units until
     * a setter records them.
     */
    private int mElevationUnits = -1;
    private int mSpeedUnits = -1;
    private int mElevationChangeUnits = -1;
    private int mTemperatureUnits = -1;
    /**
     * Taken from the decoded preview bitmap in loadPreviewFromCache. It keeps its previous value,
     * or the int default of 0, when no preview decodes.
     */
    private int mPreviewColor;

    /**
     * The callbacks in this class read a cached graph's header and return true only when every
     * recorded setting equals the current one. The graph is adopted only on true.
     */
    public interface LoadGraphDataCallback<T> {
        boolean call(T data);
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
}
