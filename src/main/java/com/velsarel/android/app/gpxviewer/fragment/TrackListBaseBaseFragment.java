/*
 * Default hooks for track lists: showing or hiding tracks and waypoints is always allowed, with no
 * error.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import androidx.fragment.app.Fragment;

abstract public class TrackListBaseBaseFragment extends Fragment
{
    public boolean canShowHideTracksWaypoints()
    {
        return true;
    };

    public void showCanShowHideTracksWaypointsError()
    { }
}
