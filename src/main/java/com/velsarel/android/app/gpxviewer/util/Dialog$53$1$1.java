/*
 * Runs on the UI thread when a sync started from the sync button succeeds. It shows the button
 * again, hides the progress bar, and refreshes the last-sync label and the track and waypoint
 * counts from TrackbookState.
 */
package com.velsarel.android.app.gpxviewer.util;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.preference.TrackbookState;
import com.velsarel.android.app.gpxviewer.preference.Unit;

class Dialog$53$1$1
    implements Runnable
{

    @Override
    public void run()
    {
        outer.outer.buttonSynchronize.setVisibility(0);
        outer.outer.progressBarSynchronize.setVisibility(8);
        // A last-sync time above 0 is formatted with Unit.formatTime; a time of 0 or less shows
        // the not-available text.
        outer.outer.textViewLastSynchronization.setText(String.format(outer.outer.activity.getString(R.string.dialog_trackbook_last_synchronzation), new Object[] {
            TrackbookState.getInstance().mLastSynchronizationTime > 0L ? Unit.formatTime(outer.outer.activity, TrackbookState.getInstance().mLastSynchronizationTime, null, true, true, false) : outer.outer.activity.getString(R.string.other_not_available)
        }));
        // getTracksFiles(true) is called again for each count, so the two labels read the state
        // separately.
        outer.outer.checkBoxShowOnMapTracks.setText(String.format(outer.outer.activity.getString(R.string.dialog_trackbook_show_on_map_tracks), new Object[] {
            Integer.valueOf(TrackbookState.getInstance().getTracksFiles(true).getTracksCount())
        }));
        outer.outer.checkBoxShowOnMapWaypoints.setText(String.format(outer.outer.activity.getString(R.string.dialog_trackbook_show_on_map_waypoints), new Object[] {
            Integer.valueOf(TrackbookState.getInstance().getTracksFiles(true).getWaypointsCount())
        }));
    }

    final Dialog$53$1 outer;

    public Dialog$53$1$1(Dialog$53$1 outer)
    {
        this.outer = outer;
    }
}
