/*
 * Reverses the order of a track's points on a background thread, while an indeterminate progress
 * dialog is shown, and recomputes the statistics that depend on direction. The new points keep
 * position, elevation and sensor values but get zero time, so all duration and speed statistics
 * are reset. Segment starts are remapped to the reversed indices, the cached graphs are closed and
 * cleared, and the track is flagged as modified. The Track is changed in place from the background
 * thread, and the completion listener is also called from that thread.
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ReverseDirectionTrackTask extends AsyncTask<Void, Void, Void>
{

    /**
     * Called from doInBackground after the track has been rewritten, and only while the activity
     * is alive. It is registered through setOnSuccessListener.
     */
    public interface OnCompleteListener
    {
        void onComplete();
    }


    private WeakReference<Activity> mActivity = null;
    private OnCompleteListener mOnCompleteListener = null;

    private Track mTrack = null;
    private ProgressDialog mProgressDialog = null;


    public ReverseDirectionTrackTask(Activity activity, Track track)
    {
        mActivity = new WeakReference<>(activity);

        mTrack = track;
    }

    @Override
    public void onPreExecute()
    {
        if (!isCancelled()
            && (mActivity.get() != null) && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed())
        {
            mActivity.get().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mProgressDialog = ProgressDialog.show(mActivity.get(),
                                                          mActivity.get().getString(R.string.dialog_please_wait),
                                                          mActivity.get().getString(R.string.dialog_reversing_direction), true);
                }
            });
        }
    }

    @Override
    public Void doInBackground(Void... params)
    {
        if (isCancelled()
            || (mActivity.get() == null) || mActivity.get().isFinishing() || mActivity.get().isDestroyed())
        {
            return null;
        }

        // If the track is null or empty, it is left unchanged, but the completion listener is
        // still called.
        if (mTrack != null && mTrack.mTrackPoints.size() > 0)
        {
            ArrayList<TrackPoint> trackPoints = new ArrayList<>();
            ArrayList<Integer> segments = new ArrayList<>();

            TrackPoint trackPoint = null;
            TrackPoint trackPointPrevious = null;

            // Holds the cumulative distance from the new start point, that is, from the original
            // last point.
            float length = 0;
            float elevationGain = 0;
            float elevationLoss = 0;
            float lengthElevationFlat = 0;
            float lengthElevationGain = 0;
            float lengthElevationLoss = 0;
            float elevationChange = 0;
            // The minimum starts at Float.MAX_VALUE and the maximum at -Float.MAX_VALUE, so the
            // first sloped step replaces both. If every step is flat, both keep these values.
            float elevationChangeMin = Float.MAX_VALUE;
            float elevationChangeMax = -Float.MAX_VALUE;

            // The first segment of the reversed list always starts at index 0.
            segments.add(0);

            // Walks from the last original point to the first. The neighbour at i + 1 is the point
            // that comes before this one in the new order. Example: for original points A, B, C
            // the loop visits C with length 0, then B with |CB|, then A with |CB| + |BA|.
            for (int i = mTrack.mTrackPoints.size()-1; i >= 0; i--)
            {
                trackPoint = mTrack.mTrackPoints.get(i);
                trackPointPrevious = (i < mTrack.mTrackPoints.size()-1 ? mTrack.mTrackPoints.get(i + 1) : null);

                length += (trackPointPrevious != null ? Util.distance(trackPointPrevious.mLatLng, trackPoint.mLatLng) : 0);

                // The original point is kept here as the source, because trackPoint is replaced by
                // its reversed copy next.
                trackPointPrevious = trackPoint;

                // The copy gets time 0L and three zeroed float values, and stores the running
                // length from the new start.
                trackPoint = new TrackPoint(trackPointPrevious.mLatLng,
                                            trackPointPrevious.mElevation,
                                            0L,
                                            0.0f,
                                            0.0f,
                                            0.0f,
                                            trackPointPrevious.mCadence,
                                            trackPointPrevious.mHeartRate,
                                            trackPointPrevious.mPower,
                                            trackPointPrevious.mTemperature,
                                            length,
                                            0.0f);

                // When the next original index starts a segment, this point ends one there, so
                // in the reversed list it starts a new one at the current position. The first
                // boundary (index 0) was already added.
                if (mTrack.mSegments.contains((int)i + 1))
                {
                    segments.add(trackPoints.size());
                }

                trackPoints.add(trackPoint);
            }

            // A second pass over the reversed list computes the elevation statistics. It starts at
            // 1 because each step needs a predecessor.
            for (int i = 1; i < trackPoints.size(); i++)
            {
                trackPoint = trackPoints.get(i);
                trackPointPrevious = trackPoints.get(i - 1);

                float distance = Util.distance(trackPointPrevious.mLatLng, trackPoint.mLatLng);
                float elevationDiff = 0;

                elevationDiff = (trackPoint.mElevation - trackPointPrevious.mElevation);
                elevationGain += (elevationDiff > 0 ? elevationDiff : 0);
                // Only negative differences are added here, so elevationLoss is zero or negative.
                elevationLoss += (elevationDiff < 0 ? elevationDiff : 0);

                // A step with zero rise or zero distance counts as flat, which also keeps the
                // division below from running on a zero distance.
                if (elevationDiff == 0 || distance == 0)
                {
                    elevationChange = 0;

                    lengthElevationFlat += distance;
                }
                else
                {
                    // The slope angle is in degrees: a 10 m rise over 100 m gives atan(0.1), about
                    // 5.71. The angle is compared against a threshold of the same size on both
                    // sides, so with a threshold of 3 this step counts as gain and -5.71 counts as
                    // loss.
                    elevationChange = (float)Math.toDegrees(Math.atan(elevationDiff / distance));

                    trackPoint.mElevationChange = elevationChange;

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

                    // Min and max cover only sloped steps, since flat steps never reach this
                    // branch.
                    elevationChangeMin = (elevationChange < elevationChangeMin ? elevationChange : elevationChangeMin);
                    elevationChangeMax = (elevationChange > elevationChangeMax ? elevationChange : elevationChangeMax);
                }
            }

            // The results are written back in place. Speeds and durations are zeroed because the
            // reversed points carry no times. The speed minimums are reset to the same MAX_VALUE
            // starting values used for the slope range.
            mTrack.mLength = length;
            mTrack.mTrackPoints = trackPoints;
            mTrack.mSegments = segments;
            mTrack.mDuration = 0;
            mTrack.mDurationMovement = 0;
            mTrack.mStartTimeMillis = 0;
            mTrack.mElevationGain = elevationGain;
            mTrack.mElevationLoss = elevationLoss;
            mTrack.mLengthElevationFlat = lengthElevationFlat;
            mTrack.mLengthElevationGain = lengthElevationGain;
            mTrack.mLengthElevationLoss = lengthElevationLoss;
            mTrack.mElevationChangeMin = elevationChangeMin;
            mTrack.mElevationChangeMax = elevationChangeMax;
            mTrack.mSpeedAvg = 0;
            mTrack.mSpeedMovementAvg = 0;
            mTrack.mSpeedMin = Float.MAX_VALUE;
            mTrack.mSpeedMax = 0;
            mTrack.mSpeedChangeMin = Float.MAX_VALUE;
            mTrack.mSpeedChangeMax = -Float.MAX_VALUE;

            // Each graph is closed separately and any exception is ignored, including one from a
            // graph that is null, so one failure cannot stop the others from closing.
            try { mTrack.mGraphElevationSpeed.close(); } catch (Exception e) {}
            try { mTrack.mGraphElevationChangeSpeedChange.close(); } catch (Exception e) {}
            try { mTrack.mGraphCadenceHeartrate.close(); } catch (Exception e) {}
            try { mTrack.mGraphPowerTemperature.close(); } catch (Exception e) {}

            // The fields are cleared so that no graph built for the old direction stays
            // referenced.
            mTrack.mGraphElevationSpeed = null;
            mTrack.mGraphElevationChangeSpeedChange = null;
            mTrack.mGraphCadenceHeartrate = null;
            mTrack.mGraphPowerTemperature = null;

            mTrack.mDataModified = true;
        }

        // Checked again because the rewrite may take long enough for the activity to be closed.
        if (isCancelled()
            || (mActivity.get() == null) || mActivity.get().isFinishing() || mActivity.get().isDestroyed())
        {
            return null;
        }

        if (mOnCompleteListener != null
            && !isCancelled()
            && (mActivity.get() != null) && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed())
        {
            mOnCompleteListener.onComplete();
        }

        return null;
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

    /**
     * Stores the completion listener. Call it before execute(), since the field is read on the
     * background thread.
     */
    public void setOnSuccessListener(OnCompleteListener onCompleteListener)
    {
        mOnCompleteListener = onCompleteListener;
    }

    /**
     * Posts the dialog cancel to the UI thread when the dialog is showing and the activity is
     * alive. Any exception thrown while checking or posting is ignored.
     */
    private void cancelProgressDialog()
    {
        try
        {
            if ((mActivity.get() != null) && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()
                && mProgressDialog != null && mProgressDialog.isShowing())
            {
                mActivity.get().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mProgressDialog.cancel();
                    }
                });
            }
        }
        catch (Exception e)
        {
        }
    }

}
