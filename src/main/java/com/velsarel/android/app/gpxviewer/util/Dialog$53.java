/*
 * Click handler for the sync button. It hides the button, shows the progress bar and starts
 * TrackbookState.synchronizeAsync, whose success or failure callback restores the button and
 * updates the labels.
 */
package com.velsarel.android.app.gpxviewer.util;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velsarel.android.app.gpxviewer.preference.TrackbookState;

class Dialog$53
    implements android.view.View.OnClickListener
{

    @Override
    public void onClick(View v)
    {
        // The button stays hidden (8 is View.GONE) until one of the callbacks runs, so no second
        // sync can be started from it in the meantime.
        buttonSynchronize.setVisibility(8);
        progressBarSynchronize.setVisibility(0);
        TrackbookState.getInstance().synchronizeAsync(activity, new Dialog$53$1(this), new Dialog$53$2(this));
    }

    /**
     * All views are captured at construction and reach the callbacks through their outer
     * reference.
     */
    final Button buttonSynchronize;
    final ProgressBar progressBarSynchronize;
    final Activity activity;
    final TextView textViewLastSynchronization;
    final CheckBox checkBoxShowOnMapTracks;
    final CheckBox checkBoxShowOnMapWaypoints;

    public Dialog$53(Button button, ProgressBar progressbar, Activity activity1, TextView textview, CheckBox checkbox, CheckBox checkbox1)
    {
        buttonSynchronize = button;
        progressBarSynchronize = progressbar;
        activity = activity1;
        textViewLastSynchronization = textview;
        checkBoxShowOnMapTracks = checkbox;
        checkBoxShowOnMapWaypoints = checkbox1;
    }
}
