/*
 * Declares an empty abstract class that adds no members to its superclass.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import androidx.fragment.app.Fragment;

public abstract class WaypointListBaseBaseFragment extends Fragment {}
