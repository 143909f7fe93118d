/*
 * Saves one tracks file, or every file of a TracksFiles collection, to the cache on a background
 * thread while an indeterminate progress dialog is shown. onPreExecute shows the dialog,
 * doInBackground calls saveToCache for each file, and onPostExecute or onCancelled closes the
 * dialog again. The activity is held weakly and checked before each save.
 */
package com.velsarel.android.app.gpxviewer.worker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;

import java.lang.ref.WeakReference;

public class SaveToCacheTask extends AsyncTask<Void, Void, Void>
{

    private WeakReference<Activity> mActivity = null;

    /**
     * Each constructor sets only one of these two fields; doInBackground handles whichever is not
     * null.
     */
    private TracksFile mTracksFile = null;
    private TracksFiles mTracksFiles = null;

    private ProgressDialog mProgressDialog = null;


    public SaveToCacheTask(Activity activity, TracksFile tracksFile)
    {
        mActivity = new WeakReference<>(activity);

        mTracksFile = tracksFile;
    }

    public SaveToCacheTask(Activity activity, TracksFiles tracksFiles)
    {
        mActivity = new WeakReference<>(activity);

        mTracksFiles = tracksFiles;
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
                                                          mActivity.get().getString(R.string.dialog_preparing), true);
                }
            });
        }
    }

    @Override
    public Void doInBackground(Void... params)
    {
        // The single file is saved only when the activity still exists, with false as the second
        // argument.
        if (mTracksFile != null && mActivity.get() != null)
        {
            mTracksFile.saveToCache(mActivity.get(), false);
        }

        // The activity is checked for each file, so files left after it is collected are skipped.
        // Cancellation is not checked, so the loop runs to the end after a cancel.
        if (mTracksFiles != null)
        {
            for (TracksFile tracksFile : mTracksFiles.mTracksFiles)
            {
                if (mActivity.get() != null)
                {
                    tracksFile.saveToCache(mActivity.get(), false);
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

    /**
     * Posts the dialog cancel to the UI thread when the dialog is showing and the activity is
     * alive. Any exception is ignored so that closing never fails the task.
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
