/*
 * Base of the Trackbook tab of the tracks list (TrackListTrackbookFragment). All the list logic it
 * needs lives in TrackListBaseFragment; this class only names the Trackbook branch of the hierarchy.
 */
package com.velsarel.android.app.gpxviewer.fragment;

public abstract class TrackListTrackbookBaseFragment extends TrackListBaseFragment
{
}
