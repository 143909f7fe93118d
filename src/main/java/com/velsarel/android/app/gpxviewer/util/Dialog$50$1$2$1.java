/*
 * Runs on the UI thread after a sync that was started right after login succeeds. It shows the
 * sync button again, hides the progress bar, and refreshes the last-sync label and the track and
 * waypoint counts on the two show-on-map checkboxes from TrackbookState.
 */
package com.velsarel.android.app.gpxviewer.util;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.preference.TrackbookState;
import com.velsarel.android.app.gpxviewer.preference.Unit;

class Dialog$50$1$2$1
    implements Runnable
{

    @Override
    public void run()
    {
        // In these calls 0 is View.VISIBLE and 8 is View.GONE.
        outer.outer.outer.buttonSynchronize.setVisibility(0);
        outer.outer.outer.progressBarSynchronize.setVisibility(8);
        // A last-sync time of 0 or less means no sync has been recorded, so the not-available text
        // replaces a formatted time.
        outer.outer.outer.textViewLastSynchronization.setText(String.format(outer.outer.outer.activity.getString(R.string.dialog_trackbook_last_synchronzation), new Object[] {
            TrackbookState.getInstance().mLastSynchronizationTime > 0L ? Unit.formatTime(outer.outer.outer.activity, TrackbookState.getInstance().mLastSynchronizationTime, null, true, true, false) : outer.outer.outer.activity.getString(R.string.other_not_available)
        }));
        outer.outer.outer.checkBoxShowOnMapTracks.setText(String.format(outer.outer.outer.activity.getString(R.string.dialog_trackbook_show_on_map_tracks), new Object[] {
            Integer.valueOf(TrackbookState.getInstance().getTracksFiles(true).getTracksCount())
        }));
        outer.outer.outer.checkBoxShowOnMapWaypoints.setText(String.format(outer.outer.outer.activity.getString(R.string.dialog_trackbook_show_on_map_waypoints), new Object[] {
            Integer.valueOf(TrackbookState.getInstance().getTracksFiles(true).getWaypointsCount())
        }));
    }

    final Dialog$50$1$2 outer;

    public Dialog$50$1$2$1(Dialog$50$1$2 outer)
    {
        this.outer = outer;
    }
}
