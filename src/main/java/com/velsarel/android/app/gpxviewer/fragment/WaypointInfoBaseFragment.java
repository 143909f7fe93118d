/*
 * Gives waypoint info fragments their export action. For a waypoint in a local tracks file it
 * starts the local file export, asking for permission first. For a waypoint in a Trackbook file it
 * uploads that single waypoint through an UploadToTrackbookTask. On success it clears the file's
 * and the waypoint's modification flags and shows the waypoint again on the UI thread. The class
 * assumes it is a WaypointInfoFragment, which supplies the tracks file, the waypoint and the
 * display.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.os.AsyncTask;

import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.worker.UploadToTrackbookTask;

public abstract class WaypointInfoBaseFragment extends InfoBaseFragment {

    public void onWaypointVisibilityChanged(boolean waypointChanged) {
        AppState.getInstance().mMainActivity.mRedrawTracks = true;
    }

    public void onExportButtonClick() {
        if (getActivity() == null) {
            return;
        }

        // Requires the concrete fragment to be a WaypointInfoFragment; any other subclass fails
        // this cast with a ClassCastException.
        WaypointInfoFragment waypointInfoFragment = (WaypointInfoFragment) this;

        final TracksFile tracksFile = waypointInfoFragment.getTracksFile();
        if (tracksFile == null) {
            return;
        }

        // Local files go to the permission-checked export and never reach the upload path.
        if (!tracksFile.isTrackbookTracksFile()) {
            waypointInfoFragment.exportTracksFileAskPermission(tracksFile);

            return;
        }

        final Waypoint waypoint = waypointInfoFragment.getWaypoint();
        if (waypoint == null) {
            return;
        }

        // A new upload starts only when no previous upload task is RUNNING; otherwise the click
        // does nothing.
        if (mUploadToTrackbookTask == null || mUploadToTrackbookTask.getStatus() != AsyncTask.Status.RUNNING) {
            final Waypoint[] waypoints = new Waypoint[1];
            waypoints[0] = waypoint;

            mUploadToTrackbookTask = new UploadToTrackbookTask(getActivity(), waypoints, false);
            mUploadToTrackbookTask.setOnSuccessCallback(new UploadToTrackbookTask.OnSuccessListener() {
                @Override
                public void onSuccess() {
                    // Reset all modification flags
                    tracksFile.mMetadataModified = false;
                    // The file-level flags are cleared as well as the waypoint's, after an upload
                    // that carried only this one waypoint.
                    tracksFile.mWaypointsAddedDeleted = false;
                    for (Waypoint waypoint : waypoints) {
                        waypoint.mMetadataModified = false;
                        waypoint.mDataModified = false;
                    }

                    // Skipped when the fragment has detached; otherwise the waypoint is shown
                    // again so its flags are reflected.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((WaypointInfoFragment)WaypointInfoBaseFragment.this).showWaypoint();
                            }
                        });
                    }
                }
            });
            mUploadToTrackbookTask.execute();
        }
    }

    /**
     * Always true, so showCanShowHideTracksWaypointsError, which is empty here, is never needed by
     * this class.
     */
    public boolean canShowHideTracksWaypoints() {
        return true;
    }

    public void showCanShowHideTracksWaypointsError() {
    }

    public void onUploadButtonClick() {
    }
}
