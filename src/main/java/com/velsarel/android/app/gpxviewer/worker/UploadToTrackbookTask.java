/*
 * Uploads a batch of tracks or waypoints to Trackbook on an AsyncTask background thread, then
 * optionally runs a Trackbook synchronization. The constructor used decides which array is set;
 * the other stays null, and doInBackground branches on that. A progress dialog is opened in
 * onPreExecute and closed from onPostExecute or onCancelled through cancelProgressDialog. Result
 * toasts are posted to the activity's UI thread, while the success, failure and finish listeners
 * are called directly on the background thread. Because of that, listener code runs off the UI
 * thread and has to be set before execute.
 */
package com.velsarel.android.app.gpxviewer.worker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.TrackbookState;
import com.velsarel.android.app.gpxviewer.util.Connectivity;

import java.lang.ref.WeakReference;

public class UploadToTrackbookTask extends AsyncTask<Void, String, Void> {

    public interface OnSuccessListener {
        void onSuccess();
    }

    public interface OnFailureListener {
        void onFailure();
    }

    public interface OnFinishListener {
        void onFinish();
    }

    /**
     * Held weakly so a running upload does not keep a closed activity alive. Every use re-checks
     * get() for null, isFinishing and isDestroyed, and the task skips its UI work once the
     * activity is gone.
     */
    private WeakReference<Activity> mActivity = null;
    private Track[] mTracks = null;
    private Waypoint[] mWaypoints = null;
    /**
     * When true, a Trackbook synchronize call follows the upload step whether or not an item
     * failed.
     */
    private boolean mSynchronize = false;
    private OnSuccessListener mOnSuccessListener = null;
    private OnFailureListener mOnFailureListener = null;
    private OnFinishListener mOnFinishListener = null;
    /**
     * Assigned inside a Runnable posted to the UI thread, so it stays null until that Runnable has
     * run.
     */
    private ProgressDialog mProgressDialog = null;


    /**
     * Track variant: mWaypoints stays null, so only the track branch of doInBackground runs. If
     * the array itself is null, both upload branches are skipped and only the optional
     * synchronization remains.
     */
    public UploadToTrackbookTask(Activity activity, Track[] tracks, boolean synchronize) {
        mActivity = new WeakReference<>(activity);
        mTracks = tracks;
        mSynchronize = synchronize;
    }

    public UploadToTrackbookTask(Activity activity, Waypoint[] waypoints, boolean synchronize) {
        mActivity = new WeakReference<>(activity);
        mWaypoints = waypoints;
        mSynchronize = synchronize;
    }

    @Override
    public void onPreExecute() {
        if (!isCancelled()) {
            if (mActivity.get() != null &&
                    !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {

                mActivity.get().runOnUiThread(new Runnable() {
                    public void run() {
                        // Indeterminate dialog (last argument true) that stays up until
                        // cancelProgressDialog cancels it.
                        mProgressDialog = ProgressDialog.show(mActivity.get(),
                                mActivity.get().getString(R.string.dialog_please_wait),
                                mActivity.get().getString(R.string.dialog_uploading_trackbook),
                                true);
                    }
                });
            }
        }
    }

    /**
     * Returns null on every path; outcomes are reported only through toasts and listeners. The
     * early exits for cancellation, a dead activity, no Trackbook login or no network happen
     * before any upload, and on those paths no listener is called at all, not even onFinish.
     */
    @Override
    public Void doInBackground(Void... params) {
        if (isCancelled())
                return null;

        if (mActivity.get() == null || mActivity.get().isFinishing() || mActivity.get().isDestroyed())
            return null;

        if (!AppSettings.getInstance().isLoggedInTrackbook() ||
                !Connectivity.isConnected(mActivity.get())) {

            return null;
        }

        // upload Track / Waypoint data
        boolean multiple = false;
        boolean failed = false;

        if (mTracks != null) {
            // Chosen from the array length, not from how many entries are non-null. An array of 3
            // with 2 nulls still gets the plural messages, and an empty array leaves it false.
            multiple = mTracks.length > 1 ? true : false;

            // Null entries are skipped. The first failed upload ends the loop, so later items are
            // not attempted.
            for (Track track: mTracks) {
                if (track != null) {
                    boolean success = TrackbookState.getInstance().uploadToTrackbook(mActivity.get(), track);

                    if (!success) {
                        if (mActivity.get() != null && !mActivity.get().isFinishing() &&
                                !mActivity.get().isDestroyed()) {

                            final boolean finalMultiple = multiple;
                            mActivity.get().runOnUiThread(new Runnable() {
                                public void run() {
                                    if (finalMultiple)
                                        Toast.makeText(mActivity.get(), mActivity.get().getString(
                                                R.string.dialog_trackbook_error_track_multiple_upload),
                                                Toast.LENGTH_LONG).show();
                                    else
                                        Toast.makeText(mActivity.get(), mActivity.get().getString(
                                                R.string.dialog_trackbook_error_track_upload),
                                                Toast.LENGTH_LONG).show();
                                }
                            });

                            // onFailure fires only while the activity is still alive, and it runs
                            // here on the background thread, not inside the posted Runnable.
                            if (mOnFailureListener != null)
                                mOnFailureListener.onFailure();
                        }

                        // Set even when the activity is gone, so the success branch below is
                        // suppressed either way.
                        failed = true;
                        break;
                    }
                }
            }
        } else if (mWaypoints != null) {
            multiple = mWaypoints.length > 1 ? true : false;

            for (Waypoint waypoint: mWaypoints) {
                if (waypoint != null) {
                    boolean success = TrackbookState.getInstance().uploadToTrackbook(mActivity.get(), waypoint);

                    if (!success) {
                        if (mActivity.get() != null && !mActivity.get().isFinishing() &&
                                !mActivity.get().isDestroyed()) {

                            final boolean finalMultiple = multiple;
                            mActivity.get().runOnUiThread(new Runnable() {
                                public void run() {
                                    if (finalMultiple)
                                        Toast.makeText(mActivity.get(), mActivity.get().getString(
                                                R.string.dialog_trackbook_error_waypoint_multiple_upload),
                                                Toast.LENGTH_LONG).show();
                                    else
                                        Toast.makeText(mActivity.get(), mActivity.get().getString(
                                                R.string.dialog_trackbook_error_waypoint_upload),
                                                Toast.LENGTH_LONG).show();
                                }
                            });

                            if (mOnFailureListener != null)
                                mOnFailureListener.onFailure();
                        }

                        failed = true;
                        break;
                    }
                }
            }
        }

        // Copied into a final local because the anonymous Runnable below can only capture final
        // variables, and multiple is reassigned above.
        final boolean finalMultiple2;
        finalMultiple2 = multiple;
        // Success is reported when nothing failed and one of the arrays was given. This also holds
        // for an empty array or one holding only nulls, which then gets the single-item success
        // toast.
        if (!failed && (mTracks != null || mWaypoints != null) &&
                mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {
            mActivity.get().runOnUiThread(new Runnable() {
                public void run() {
                    // Branches on mTracks being set, matching the branch the upload loop took
                    // above.
                    if (mTracks != null) {
                        if (finalMultiple2)
                            Toast.makeText(mActivity.get(), mActivity.get().getString(
                                    R.string.dialog_trackbook_success_track_multiple_upload),
                                    Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(mActivity.get(), mActivity.get().getString(
                                    R.string.dialog_trackbook_success_track_upload),
                                    Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (finalMultiple2)
                            Toast.makeText(mActivity.get(), mActivity.get().getString(
                                    R.string.dialog_trackbook_success_waypoint_multiple_upload),
                                    Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(mActivity.get(), mActivity.get().getString(
                                    R.string.dialog_trackbook_success_waypoint_upload),
                                    Toast.LENGTH_LONG).show();
                    }
                }
            });

            if (mOnSuccessListener != null)
                mOnSuccessListener.onSuccess();
        }

        // Trackbook data synchronization
        if (mSynchronize) {
            // Synchronization runs after a failed upload too. The checks before and after
            // publishProgress stop it if the task was cancelled or the activity went away in
            // between.
            if (isCancelled() || mActivity.get() == null || mActivity.get().isFinishing() || mActivity.get().isDestroyed())
                return null;

            if (!isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed())
                publishProgress(mActivity.get().getString(R.string.dialog_synchronizing_trackbook));

            if (isCancelled() || mActivity.get() == null || mActivity.get().isFinishing() || mActivity.get().isDestroyed())
                return null;

            // onFinish below is reached only after this call returns.
            TrackbookState.getInstance().synchronize(mActivity.get(), null, null);
        }

        // onFinish, like the other listeners, runs on the background thread. It is skipped when
        // cancellation or a dead activity cuts the task short.
        if (mOnFinishListener != null && !isCancelled() && mActivity.get() != null &&
                !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {

            mOnFinishListener.onFinish();
        }

        return null;
    }

    /**
     * Runs on the UI thread after doInBackground returns, whichever path it took.
     */
    @Override
    public void onPostExecute(Void v) {
        cancelProgressDialog();
    }

    @Override
    public void onCancelled(Void v) {
        cancelProgressDialog();
    }

    public void setOnSuccessCallback(OnSuccessListener onSuccessListener) {
        mOnSuccessListener = onSuccessListener;
    }

    public void setOnFailureCallback(OnFailureListener onFailureListener) {
        mOnFailureListener = onFailureListener;
    }

    public void setOnFinishListener(OnFinishListener onFinishListener) {
        mOnFinishListener = onFinishListener;
    }

    /**
     * Closes the dialog only when it exists, is showing, and the activity is alive. Any exception
     * thrown within the try is swallowed, so closing the dialog cannot crash completion of the
     * task.
     */
    private void cancelProgressDialog() {
        try {
            if (mActivity.get() != null &&
                    !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {

                if (mProgressDialog != null) {
                    if (mProgressDialog.isShowing()) {
                        mActivity.get().runOnUiThread(new Runnable() {
                            public void run() {
                                mProgressDialog.cancel();
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            // set dialog cancel threw exception
        }
    }

}
