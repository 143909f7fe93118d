/*
 * Adds track actions to InfoBaseFragment and assumes it is always a TrackInfoFragment, since each
 * method that needs data casts this to it. Export uploads the track for tracks files of the
 * Trackbook kind and otherwise requests permission and exports the file. Reversing a track or
 * changing visibility only sets the main activity's redraw flag. Edit buttons depend on the file
 * kind and on whether online services are on.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.app.Activity;
import android.os.AsyncTask;

import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.worker.UploadToTrackbookTask;

/**
 * Base class of TrackInfoFragment.
 */
@SuppressWarnings({"all", "unchecked"})
public abstract class TrackInfoBaseFragment extends InfoBaseFragment
{
    public void onExportButtonClick()
    {
        if (getActivity() != null)
        {
            // Any other subclass would fail here with ClassCastException.
            TrackInfoFragment fragment = (TrackInfoFragment)this;
            final TracksFile tracksFile = fragment.getTracksFile();
            if (tracksFile != null)
            {
                // Trackbook tracks file => upload the track to Trackbook
                if (tracksFile.isTrackbookTracksFile())
                {
                    Track track = fragment.getTrack();
                    if (track != null)
                    {
                        // A track with zero or one point is not uploaded and nothing is shown.
                        if (track.mTrackPoints.size() > 1)
                        {
                            // A new upload starts only when there is no task or the last one is
                            // not running, so pressing again during an upload is ignored.
                            if (mUploadToTrackbookTask == null  ||  mUploadToTrackbookTask.getStatus() != AsyncTask.Status.RUNNING)
                            {
                                // Held in a final array so the success callback can reach the
                                // uploaded tracks.
                                final Track[] tracks = new Track[1];
                                tracks[0] = track;

                                mUploadToTrackbookTask = new UploadToTrackbookTask(getActivity(), tracks, false);
                                mUploadToTrackbookTask.setOnSuccessCallback(new UploadToTrackbookTask.OnSuccessListener()
                                {
                                    @Override
                                    public void onSuccess()
                                    {
                                        // After a successful upload the file and track modified
                                        // flags are cleared, so they count as matching the
                                        // uploaded data.
                                        tracksFile.mMetadataModified = false;
                                        tracksFile.mTracksAddedDeleted = false;
                                        tracksFile.mWaypointsAddedDeleted = false;

                                        for (Track track : tracks)
                                        {
                                            track.mMetadataModified = false;
                                            track.mDataModified = false;
                                        }

                                        // Refresh shown data
                                        Activity activity = getActivity();
                                        if (activity != null)
                                        activity.runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                ((TrackInfoFragment)TrackInfoBaseFragment.this).showTrack();
                                            }
                                        });
                                    }
                                });
                                mUploadToTrackbookTask.execute();
                            }
                        }
                    }
                }
                else
                {
                    // Files of other kinds go through a permission request before export.
                    fragment.exportTracksFileAskPermission(tracksFile);
                }
            }
        }
    }

    public void onUploadButtonClick()
    { }

    public void onReverseDirectionTrackSuccess(TracksFile tracksFile)
    {
        // Only raises the flag on the main activity; no drawing happens here, and mMainActivity
        // must be set.
        AppState.getInstance().mMainActivity.mRedrawTracks = true;
    }

    public void onTrackVisibilityChanged(boolean visible)
    {
        AppState.getInstance().mMainActivity.mRedrawTracks = true;
    }

    // Returns false without a tracks file, true for ordinary files, and true for Trackbook files
    // only while online services are on.
    public boolean canShowEditButtons()
    {
        TracksFile tracksFile = ((TrackInfoFragment)this).getTracksFile();

        if (tracksFile != null)
        {
            // Trackbook tracks files can be edited only when online services are enabled
            if (!tracksFile.isTrackbookTracksFile()  ||  AppState.getInstance().mOnlineServices)
                return true;
        }

        return false;
    }

    public boolean canShowHideTracksWaypoints()
    {
        return true;
    }

    public void showCanShowHideTracksWaypointsError()
    { }
}
