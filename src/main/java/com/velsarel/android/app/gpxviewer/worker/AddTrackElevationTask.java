/*
 * Fetches elevations for all points of a track from an online elevation service, writes them into
 * the points and recomputes the track's elevation statistics, behind an indeterminate progress
 * dialog. The track is flagged as data-modified, so the info screen offers to export it.
 *
 * Protocol (the Open-Elevation lookup API): the points are sent in batches of BATCH_SIZE as
 *   GET <sServiceUrl>?locations=lat,lng|lat,lng|...
 * (coordinates with a '.' decimal point, the '|' URL-encoded as %7C), and the service answers 200
 * with JSON giving one result per location, in the same order:
 *   {"results":[{"latitude":46.05,"longitude":14.5,"elevation":295.0}, ...]}
 * Only "elevation" is read. sServiceUrl is the one setting of the service; a test or run points it
 * at a local stand-in (http://127.0.0.1:PORT/api/v1/lookup).
 *
 * As with ReverseDirectionTrackTask, the track is changed on the background thread and both
 * listeners are called from that thread.
 */
package com.velsarel.android.app.gpxviewer.worker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TrackPoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Used once per execute(): onPreExecute shows the dialog, doInBackground fetches all batches
 * before writing any point, and onPostExecute or onCancelled closes the dialog.
 */
public class AddTrackElevationTask extends AsyncTask<Void, Void, Void>
{
    /**
     * Called at most once, after the elevations and statistics are written and only if the
     * activity is still alive; never on failure or early return.
     */
    public interface OnCompleteListener
    {
        void onComplete();
    }

    /**
     * Gets the text of R.string.dialog_add_elevation_data_failure; any exception while fetching or
     * parsing ends here, not only HTTP errors.
     */
    public interface OnFailureListener
    {
        void onFailure(String message);
    }

    public static final String DEFAULT_SERVICE_URL = "https://api.elevation.example/api/v1/lookup";
    /**
     * Static and shared by all task instances, and read again for each batch request.
     */
    public static String sServiceUrl = DEFAULT_SERVICE_URL;
    /**
     * Points per request: 250 points take three requests, for indices 0-99, 100-199 and 200-249.
     */
    public static final int BATCH_SIZE = 100;

    /**
     * Held weakly so the task does not keep the activity from being collected; each use goes
     * through isActivityAlive first.
     */
    private WeakReference<Activity> mActivity = null;
    private OnCompleteListener mOnCompleteListener = null;
    private OnFailureListener mOnFailureListener = null;

    private Track mTrack = null;
    private ProgressDialog mProgressDialog = null;

    public AddTrackElevationTask(Activity activity, Track track)
    {
        mActivity = new WeakReference<>(activity);

        mTrack = track;
    }

    public void setOnSuccessListener(OnCompleteListener onCompleteListener)
    {
        mOnCompleteListener = onCompleteListener;
    }

    public void setOnFailureListener(OnFailureListener onFailureListener)
    {
        mOnFailureListener = onFailureListener;
    }

    /**
     * True only if the task is not cancelled and the activity is reachable, not finishing and not
     * destroyed; checked before the dialog, the work, each listener call and after each batch.
     */
    private boolean isActivityAlive()
    {
        return !isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed();
    }

    @Override
    public void onPreExecute()
    {
        // If the activity is gone no dialog is made and mProgressDialog stays null, so
        // cancelProgressDialog has nothing to close.
        if (isActivityAlive())
        {
            mProgressDialog = ProgressDialog.show(mActivity.get(), mActivity.get().getString(R.string.dialog_please_wait),
                    mActivity.get().getString(R.string.dialog_retrieving_information), true);
        }
    }

    @Override
    public Void doInBackground(Void... params)
    {
        // A missing or empty track returns at once: no request, no listener call, nothing changed.
        if (!isActivityAlive() || mTrack == null || mTrack.mTrackPoints.size() == 0)
        {
            return null;
        }

        final float[] elevations = new float[mTrack.mTrackPoints.size()];

        try
        {
            for (int start = 0; start < elevations.length; start += BATCH_SIZE)
            {
                final int end = Math.min(start + BATCH_SIZE, elevations.length);
                final StringBuilder locations = new StringBuilder();
                for (int i = start; i < end; i++)
                {
                    final TrackPoint trackPoint = mTrack.mTrackPoints.get(i);
                    // Locale.US keeps '.' as decimal point in any locale; the encoded separator
                    // %7C goes before each location but the first, e.g.
                    // 46.050000,14.500000%7C46.060000,14.510000.
                    locations.append(i > start ? "%7C" : "").append(String.format(Locale.US, "%.6f,%.6f", trackPoint.mLatLng.latitude, trackPoint.mLatLng.longitude));
                }

                // An HTTP error, timeout, malformed JSON or missing results array throws here and
                // goes to the catch below.
                final JSONArray results = new JSONObject(get(sServiceUrl + "?locations=" + locations)).getJSONArray("results");
                // Results are matched to points by position, so a reply of another length is
                // refused instead of being shifted onto the wrong points.
                if (results.length() != end - start)
                {
                    throw new Exception("elevation count mismatch");
                }
                for (int i = start; i < end; i++)
                {
                    elevations[i] = (float) results.getJSONObject(i - start).getDouble("elevation");
                }

                // Stops further requests once the activity is closing or the task is cancelled;
                // the track then stays unchanged and no listener runs.
                if (!isActivityAlive())
                {
                    return null;
                }
            }
        }
        catch (Exception e)
        {
            if (mOnFailureListener != null && isActivityAlive())
            {
                mOnFailureListener.onFailure(mActivity.get().getString(R.string.dialog_add_elevation_data_failure));
            }

            return null;
        }

        setElevations(elevations);

        if (mOnCompleteListener != null && isActivityAlive())
        {
            mOnCompleteListener.onComplete();
        }

        return null;
    }

    /**
     * Writes the elevations into the points and recomputes the elevation statistics the same way
     * ReverseDirectionTrackTask does; the cached graphs are dropped.
     */
    private void setElevations(float[] elevations)
    {
        float elevationMin = Float.MAX_VALUE, elevationMax = -Float.MAX_VALUE;
        float elevationGain = 0, elevationLoss = 0;
        float lengthElevationFlat = 0, lengthElevationGain = 0, lengthElevationLoss = 0;
        float elevationChangeMin = Float.MAX_VALUE, elevationChangeMax = -Float.MAX_VALUE;

        for (int i = 0; i < elevations.length; i++)
        {
            final TrackPoint trackPoint = mTrack.mTrackPoints.get(i);
            trackPoint.mElevation = elevations[i];
            // Reset so the first point and flat or zero-length segments get a change of 0 instead
            // of keeping an older value.
            trackPoint.mElevationChange = 0;
            elevationMin = Math.min(elevationMin, elevations[i]);
            elevationMax = Math.max(elevationMax, elevations[i]);

            if (i == 0)
            {
                continue;
            }

            final float distance = Util.distance(mTrack.mTrackPoints.get(i - 1).mLatLng, trackPoint.mLatLng);
            final float elevationDiff = elevations[i] - elevations[i - 1];
            // Gain sums rises and loss sums drops as a negative number: elevations 100, 110, 105
            // give gain 10 and loss -5.
            elevationGain += (elevationDiff > 0 ? elevationDiff : 0);
            elevationLoss += (elevationDiff < 0 ? elevationDiff : 0);

            // A segment with no height change or no length counts as flat, gets no angle and
            // leaves change min and max alone; it also keeps the division below from dividing by
            // zero.
            if (elevationDiff == 0 || distance == 0)
            {
                lengthElevationFlat += distance;
            }
            else
            {
                // Slope angle in degrees from rise over distance: 10 over 100 gives atan(0.1),
                // about 5.71 degrees.
                final float elevationChange = (float) Math.toDegrees(Math.atan(elevationDiff / distance));
                trackPoint.mElevationChange = elevationChange;

                // The flat setting is a threshold in degrees on both sides: with 2, a slope of
                // 5.71 adds to gain length, -5.71 to loss length, 1.5 to flat length.
                if (elevationChange > AppSettings.getInstance().mTrackElevationChangeFlat)
                {
                    lengthElevationGain += distance;
                }
                else if (elevationChange < -AppSettings.getInstance().mTrackElevationChangeFlat)
                {
                    lengthElevationLoss += distance;
                }
                else
                {
                    lengthElevationFlat += distance;
                }

                // Only sloped segments update these, so with none they keep their starting values.
                elevationChangeMin = Math.min(elevationChangeMin, elevationChange);
                elevationChangeMax = Math.max(elevationChangeMax, elevationChange);
            }
        }

        mTrack.mElevationMin = elevationMin;
        mTrack.mElevationMax = elevationMax;
        mTrack.mElevationDifference = elevationMax - elevationMin;
        mTrack.mElevationGain = elevationGain;
        mTrack.mElevationLoss = elevationLoss;
        mTrack.mLengthElevationFlat = lengthElevationFlat;
        mTrack.mLengthElevationGain = lengthElevationGain;
        mTrack.mLengthElevationLoss = lengthElevationLoss;
        mTrack.mElevationChangeMin = elevationChangeMin;
        mTrack.mElevationChangeMax = elevationChangeMax;

        mTrack.mDataModified = true;
        mTrack.clearGraphs();
    }

    /**
     * Returns the body of a 200 response decoded as UTF-8; any other status throws with the code
     * in the message, and the connection is disconnected in every case.
     */
    private static String get(String url) throws Exception
    {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try
        {
            // One minute each to connect and to read; a timeout throws and fails the run.
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                throw new Exception("HTTP " + connection.getResponseCode());
            }

            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream inputStream = connection.getInputStream())
            {
                final byte[] buffer = new byte[8192];
                // Bytes are collected before decoding so a multi-byte character split between
                // reads still decodes correctly.
                for (int read; (read = inputStream.read(buffer)) > 0; )
                {
                    bytes.write(buffer, 0, read);
                }
            }
            return bytes.toString("UTF-8");
        }
        finally
        {
            connection.disconnect();
        }
    }

    @Override
    public void onCancelled(Void result)
    {
        cancelProgressDialog();
    }

    @Override
    public void onPostExecute(Void result)
    {
        cancelProgressDialog();
    }

    private void cancelProgressDialog()
    {
        try
        {
            if (mProgressDialog != null && mProgressDialog.isShowing())
            {
                mProgressDialog.cancel();
            }
        }
        catch (Exception e)
        {
        }
    }
}
