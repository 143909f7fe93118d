/*
 * Holds one track's points and their summary statistics (elevation gain, loss and range, and the
 * minimum and maximum of elevation change, cadence, heart rate and power), and keeps rendered
 * graph images along with a cache on disk. Each graph image is saved as a PNG file next to a
 * compressed settings record that begins with a format number. Loading reads that record through a
 * caller callback and rejects a larger format number. Each smooth method copies one per-point
 * value into a list, then hands smoothDataGauss a DataCallbacks that reads the copy, writes
 * smoothed values back into mTrackPoints and rebuilds the matching statistics fields as it goes.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.TrackGraphXAxis;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.Util;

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
import java.util.zip.ZipFile;

public class Track extends TrackBase implements TracksFileElement {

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
     * Elevation gain of the track.
     */
    public float mElevationGain = 0F;

    /**
     * Elevation loss of the track.
     */
    public float mElevationLoss = 0F;

    /**
     * Minimal elevation of the track.
     */
    public float mElevationMin = Float.MAX_VALUE;

    /**
     * Maximal elevation of the track.
     */
    public float mElevationMax = -Float.MAX_VALUE;

    /**
     * Elevation difference of the track.
     */
    public float mElevationDifference = 0F;

    /**
     * Minimal elevation change of the track.
     */
    public float mElevationChangeMin = Float.MAX_VALUE;

    /**
     * Maximal elevation change of the track.
     */
    public float mElevationChangeMax = -Float.MAX_VALUE;

    /**
     * Minimal cadence of the track.
     */
    public float mCadenceMin = Float.MAX_VALUE;

    /**
     * Maximal cadence of the track.
     */
    public float mCadenceMax = 0;

    /**
     * Minimal heart-rate in the track.
     */
    public float mHeartRateMin = Float.MAX_VALUE;

    /**
     * Maximal heart-rate in the track.
     */
    public float mHeartRateMax = 0;

    /**
     * Minimal power in the track.
     */
    public float mPowerMin = Float.MAX_VALUE;

    /**
     * Maximal power in the track.
     */
    public float mPowerMax = 0;

    /**
     * Track points of the track.
     */
    public ArrayList<TrackPoint> mTrackPoints = null;

    /**
     * Track graph image of elevation/speed.
     */
    public ByteArrayOutputStream mGraphElevationSpeed = null;

    /**
     * Track graph image of elevation change/speed change.
     */
    public ByteArrayOutputStream mGraphElevationChangeSpeedChange = null;

    /**
     * Track graph image of cadence/heart-rate.
     */
    public ByteArrayOutputStream mGraphCadenceHeartrate = null;

    /**
     * Track graph image of power/temperature.
     */
    public ByteArrayOutputStream mGraphPowerTemperature = null;

    /**
     * Language of elevation/speed graph.
     */
    private String mLanguageElevationSpeed = "";

    /**
     * Language of elevation change/speed change graph.
     */
    private String mLanguageElevationChangeSpeedChange = "";

    /**
     * Language of cadence/heart-rate graph.
     */
    private String mLanguageCadenceHeartrate = "";

    /**
     * Language of power/temperature graph.
     */
    private String mLanguagePowerTemperature = "";

    /**
     * Starts at -1, a value no enum ordinal can equal.
     */
    private int mSpeedUnits = -1;

    /**
     * Like mSpeedUnits, starts at -1.
     */
    private int mTemperatureUnits = -1;

    /**
     * Graph X axis of elevation/speed graph.
     */
    private TrackGraphXAxis mGraphElevationSpeedXAxis;

    /**
     * Graph X axis of power/temperature graph.
     */
    private TrackGraphXAxis mGraphPowerTemperatureXAxis;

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
            for (int i = -iRadius; i < iRadius; i++) {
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

}
