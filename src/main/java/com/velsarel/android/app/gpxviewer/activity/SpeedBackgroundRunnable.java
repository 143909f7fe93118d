/*
 * Switches the speed panel to its active background and collapses the speed-progress image to a
 * zero-size layout.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.widget.RelativeLayout;

import com.velsarel.android.app.gpxviewer.R;

/**
 * Update speed background styles
 */
class SpeedBackgroundRunnable implements Runnable {
    final MainActivity.FollowGPSController followGPSTask;

    public SpeedBackgroundRunnable(MainActivity.FollowGPSController followGPSTask) {
        this.followGPSTask = followGPSTask;
    }

    @Override
    public void run() {
        // Both views are touched only while the progress image exists; otherwise the run does
        // nothing.
        if (MainActivity.getImageViewSpeedProgress(followGPSTask.activity) != null) {
            MainActivity.getRelativeLayoutSpeed(followGPSTask.activity).setBackgroundResource(R.drawable.speed_background_active);
            MainActivity.getImageViewSpeedProgress(followGPSTask.activity).setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
        }
    }
}
