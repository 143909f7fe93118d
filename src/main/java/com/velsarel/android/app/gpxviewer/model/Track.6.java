/*
 * Builds up to four chart images for one track, each pairing two per-point series: elevation with
 * speed, elevation change with speed change, cadence with heart rate, and power with temperature.
 * generateGraphs checks each chart in turn. When a chart's reload check is true, it passes
 * generateGraph an anonymous DataGenerateGraphCallbacks. That callback supplies the series values,
 * labels, colours, bounds and formatters, creates the target bitmap, and stores the finished PNG
 * bytes in the matching field. The series index given to hasData, getDataMin, getDataMax and
 * getTrackDataGraphLabel runs from 0 to 7 in that same order. All graph settings come from the
 * AppSettings singleton, which is read both while drawing and when the result is saved.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.graphics.Bitmap;
import android.view.ContextThemeWrapper;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.TrackGraphXAxis;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Holds a track's points, cached per-series bounds and encoded graph images. The public fields are
 * read and written directly rather than through accessors.
 */
public class Track extends TrackBase implements TracksFileElement {

    /**
     * Elevation bounds start at opposite extremes, min at Float.MAX_VALUE and max at
     * -Float.MAX_VALUE. While both are untouched, max minus min in float overflows to negative
     * infinity. mElevationDifference is held separately and starts at 0.
     */
    public float mElevationMin = Float.MAX_VALUE;
    public float mElevationMax = -Float.MAX_VALUE;
    public float mElevationDifference = 0.0f;

    /**
     * Speed max starts at 0 rather than -Float.MAX_VALUE. So with no stored speeds the cached
     * range is 0 - Float.MAX_VALUE, about -3.4e38.
     */
    public float mSpeedMin = Float.MAX_VALUE;
    public float mSpeedMax = 0.0f;

    /**
     * Elevation change and speed change maxima start at -Float.MAX_VALUE rather than 0, so a
     * series made only of negative changes can still hold a negative maximum.
     */
    public float mElevationChangeMin = Float.MAX_VALUE;
    public float mElevationChangeMax = -Float.MAX_VALUE;

    public float mSpeedChangeMin = Float.MAX_VALUE;
    public float mSpeedChangeMax = -Float.MAX_VALUE;

    /**
     * Cadence, heart rate and power maxima start at 0, so a cached maximum for these series is
     * never below zero.
     */
    public float mCadenceMin = Float.MAX_VALUE;
    public float mCadenceMax = 0.0f;

    public float mHeartRateMin = Float.MAX_VALUE;
    public float mHeartRateMax = 0.0f;

    public float mPowerMin = Float.MAX_VALUE;
    public float mPowerMax = 0.0f;

    /**
     * The temperature max starts at -Float.MAX_VALUE like elevation, which leaves room for
     * readings below zero.
     */
    public float mTemperatureMin = Float.MAX_VALUE;
    public float mTemperatureMax = -Float.MAX_VALUE;

    /**
     * Null until points are assigned. Every createBitmap callback calls size() on this list first,
     * so it must be set before generateGraphs runs any graph whose reload check passes.
     */
    public ArrayList<TrackPoint> mTrackPoints = null;

    /**
     * PNG bytes of each rendered graph, or null when none is held. Each stream is replaced by
     * saveBitmap and closed and nulled by clearGraph in the matching callback.
     */
    public ByteArrayOutputStream mGraphElevationSpeed = null;
    public ByteArrayOutputStream mGraphElevationChangeSpeedChange = null;
    public ByteArrayOutputStream mGraphCadenceHeartrate = null;
    public ByteArrayOutputStream mGraphPowerTemperature = null;

    /**
     * Unit ordinals start at -1, below every ordinal() value the save callbacks pass on, so the
     * starting value equals no real unit.
     */
    private int mElevationUnits = -1;
    private int mSpeedUnits = -1;
    private int mElevationChangeUnits = -1;
    private int mTemperatureUnits = -1;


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
                    mGraphElevationSpeed = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, mGraphElevationSpeed);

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
                    mGraphElevationChangeSpeedChange = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, mGraphElevationChangeSpeedChange);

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
                    mGraphCadenceHeartrate = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, mGraphCadenceHeartrate);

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
                    mGraphPowerTemperature = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, mGraphPowerTemperature);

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

}
