/*
 * Deletes one or more tracks or waypoints from the trackbook on a background thread, then
 * synchronizes the trackbook and notifies a listener. onPreExecute posts an indeterminate progress
 * dialog to the UI thread, doInBackground runs the deletions and the synchronization, and
 * onPostExecute or onCancelled closes the dialog. The activity is held weakly, so every step
 * checks again that it still exists and is not finishing or destroyed before using it. Nothing is
 * deleted unless the user is logged in to the trackbook and the device is connected.
 */
package com.velsarel.android.app.gpxviewer.worker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.TrackbookState;
import com.velsarel.android.app.gpxviewer.util.Connectivity;

import java.lang.ref.WeakReference;

/**
 * The String progress type carries the status text passed to publishProgress.
 */
public class DeleteFromTrackbookTask extends AsyncTask<Void, String, Void>
{

    /**
     * Called from doInBackground, so it runs on the background thread. It runs only after the
     * deletions and the synchronization, and only while the activity is still alive.
     */
    public interface OnFinishListener
    {
        void onFinish();
    }


    /**
     * A weak reference keeps a long-running task from holding a finished activity in memory, so
     * every use checks get() for null again.
     */
    private WeakReference<Activity> mActivity = null;
    /**
     * Each constructor sets only one of the two arrays. doInBackground checks mTracks first, so
     * waypoints are handled only when no tracks were given.
     */
    private Track[] mTracks = null;
    private Waypoint[] mWaypoints = null;

    private ProgressDialog mProgressDialog = null;

    private OnFinishListener mOnFinishListener = null;

    /**
     * The single track is wrapped in a one-element array so that doInBackground has one loop for
     * both forms.
     */
    public DeleteFromTrackbookTask(Activity activity, Track track)
    {
        mActivity = new WeakReference<>(activity);

        mTracks = new Track[1];
        mTracks[0] = track;
    }

    /**
     * The array reference is stored as given. If it is null, both arrays are null, so no deletion
     * runs but the synchronization still does.
     */
    public DeleteFromTrackbookTask(Activity activity, Track[] tracks)
    {
        mActivity = new WeakReference<>(activity);

        mTracks = tracks;
    }

    public DeleteFromTrackbookTask(Activity activity, Waypoint waypoint)
    {
        mActivity = new WeakReference<>(activity);

        mWaypoints = new Waypoint[1];
        mWaypoints[0] = waypoint;
    }

    public DeleteFromTrackbookTask(Activity activity, Waypoint[] waypoints)
    {
        mActivity = new WeakReference<>(activity);

        mWaypoints = waypoints;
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
                    // The final true makes the dialog indeterminate. If the activity cannot host
                    // it, mProgressDialog stays null and cancelProgressDialog does nothing.
                    mProgressDialog = ProgressDialog.show(mActivity.get(),
                                                          mActivity.get().getString(R.string.dialog_please_wait),
                                                          mActivity.get().getString(R.string.dialog_deleting_trackbook), true);
                }
            });
        }
    }

    @Override
    public Void doInBackground(Void... params)
    {
        // All conditions must hold. Otherwise nothing is deleted, nothing is synchronized and the
        // listener is not called; onPostExecute only closes the dialog.
        if (!isCancelled()
            && (mActivity.get() != null) && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()
            && (AppSettings.getInstance().isLoggedInTrackbook())
            && Connectivity.isConnected(mActivity.get()))
        {

            if (mTracks != null)
            {
                // Items are deleted one by one and cancellation is not checked inside the loop, so
                // a cancel only takes effect after the last deletion call returns.
                for (Track track : mTracks)
                {
                    TrackbookState.getInstance().deleteFromTrackbook(mActivity.get(), track, null, null);
                }
            }
            else if (mWaypoints != null)
            {
                for (Waypoint waypoint : mWaypoints)
                {
                    TrackbookState.getInstance().deleteFromTrackbook(mActivity.get(), waypoint, null, null);
                }
            }

            // The activity is checked again because the deletions may take long enough for it to
            // be closed.
            if (!isCancelled()
                && (mActivity.get() != null) && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed())
            {
                if (!isCancelled()
                    && (mActivity.get() != null) && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed())
                {
                    // Announces the switch from the deleting stage to the synchronizing stage.
                    publishProgress(mActivity.get().getString(R.string.dialog_synchronizing_trackbook));
                }

                if (!isCancelled()
                    && (mActivity.get() != null) && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed())
                {
                    // Synchronization starts only after every deletion call has returned.
                    TrackbookState.getInstance().synchronize(mActivity.get(), null, null);

                    if (!isCancelled()
                        && (mActivity.get() != null) && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()
                        && mOnFinishListener != null)
                    {
                        if (!isCancelled()
                            && (mActivity.get() != null) && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed())
                        {
                            // The listener runs before onPostExecute closes the dialog.
                            mOnFinishListener.onFinish();
                        }
                    }
                }
            }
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

    public void setOnFinishListener(OnFinishListener onFinishListener)
    {
        mOnFinishListener = onFinishListener;
    }

    /**
     * Posts the dialog cancel to the UI thread when the dialog is showing and the activity is
     * alive. Any exception thrown while checking or posting is ignored, so closing the dialog
     * never fails the task.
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
