/*
 * Base of WaypointListTrackbookFragment: adds nothing to WaypointListBaseFragment, whose members
 * (fill, task fields, selection views) the Trackbook tab uses.
 */
package com.velsarel.android.app.gpxviewer.fragment;

public abstract class WaypointListTrackbookBaseFragment extends WaypointListBaseFragment {}
