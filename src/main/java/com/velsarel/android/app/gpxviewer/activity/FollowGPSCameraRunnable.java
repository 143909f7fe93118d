/*
 * Performs a deferred camera move for GPS following. It is created with the cooldown timestamp
 * current at scheduling time, and moves the camera to the last location only if that cooldown has
 * not been restarted since.
 */
package com.velsarel.android.app.gpxviewer.activity;

import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;

/**
 * Update camera after cooldown to follow gps
 */
class FollowGPSCameraRunnable implements Runnable {
    final MainActivity.FollowGPSController followGPSTask;
    /**
     * Compared for equality with the controller's cooldown time, so a newer cooldown makes this
     * run a no-op.
     */
    final long currentMillis;

    public FollowGPSCameraRunnable(MainActivity.FollowGPSController followGPSTask, long currentMillis) {
        this.followGPSTask = followGPSTask;
        this.currentMillis = currentMillis;
    }

    @Override
    public void run() {
        // cooldown already over, move camera
        if (MainActivity.FollowGPSController.checkCanUpdateCamera(followGPSTask)
                && currentMillis == MainActivity.FollowGPSController.getUpdateCameraCooldownMillis(followGPSTask)
                && currentMillis >= MainActivity.FollowGPSController.getUpdateCameraLastMillis(followGPSTask)) {
            // A pending zoom change is applied once with the settings zoom and then cleared;
            // otherwise -1 is passed in place of a zoom.
            if (AppState.getInstance().mMainActivity.mUpdateFollowGPSZoom) {
                followGPSTask.activity.followGPSMoveCameraToLastLocation(AppSettings.getInstance().mFollowGPSZoom);
                AppState.getInstance().mMainActivity.mUpdateFollowGPSZoom = false;
            } else
                followGPSTask.activity.followGPSMoveCameraToLastLocation(-1);
        }
    }
}
