/*
 * Processes one location fix for GPS following, after a 500 ms ignore window and only while
 * following is on and fine location is granted. It throttles off-track checks and updates speed,
 * heading and elevation on the UI thread while in the foreground. It then either moves the camera
 * or manages the camera cooldown through the FollowGPSController. Work that touches a
 * GoogleMapWrapper is posted to the UI thread, while with other wrappers it runs on the calling
 * thread.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.location.Location;
import android.os.SystemClock;

import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.wrapper.GoogleMapWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.RequestPermissionsWrapper;

/**
 * Move camera if cooldown is over
 */
class LocationUpdateRunnable implements Runnable {
    final MainActivity.FollowGPSController followGPSTask;
    final Location location;

    public LocationUpdateRunnable(MainActivity.FollowGPSController followGPSTask, Location location) {
        this.followGPSTask = followGPSTask;
        this.location = location;
    }

    @Override
    public void run() {
        // This single SystemClock.uptimeMillis reading is used for every comparison below, so the
        // controller's stored times must come from the same clock.
        final long currentMillis = SystemClock.uptimeMillis();

        // skip updates until the ignore cooldown has passed
        if (currentMillis - MainActivity.FollowGPSController.getIgnoreCooldownMillis(followGPSTask) > 500
                && AppSettings.getInstance().mFollowGPSPosition
                && RequestPermissionsWrapper.checkPermission(followGPSTask.activity, "android.permission.ACCESS_FINE_LOCATION")) {
            // check off track
            if (AppSettings.getInstance().mShowOffTrackWarning && currentMillis - MainActivity.FollowGPSController.getCheckOffTrackLastMillis(followGPSTask) > 500) {
                if (followGPSTask.activity.mMapWrapper instanceof GoogleMapWrapper) {
                    followGPSTask.activity.runOnUiThread(new Runnable() {
                        public void run() {
                            MainActivity.callCheckOffTrack(followGPSTask.activity, location);
                        }
                    });
                } else {
                    MainActivity.callCheckOffTrack(followGPSTask.activity, location);
                }

                // This stamp feeds the 500 ms throttle above: with the last stamp at 1000, a fix
                // at 1400 skips the check and one at 1600 runs it and stores 1600.
                MainActivity.FollowGPSController.setCheckOffTrackLastMillis(followGPSTask, currentMillis);
            }

            // Speed, heading and elevation are updated only in the foreground, and always on the
            // UI thread.
            if (followGPSTask.activity.getIsActivityInForeground()) {
                followGPSTask.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        MainActivity.invokeUpdateSpeedHeading(followGPSTask.activity, location);
                        followGPSTask.activity.updateElevation(location);
                    }
                });
            }

            if (MainActivity.FollowGPSController.checkCanUpdateCamera(followGPSTask)) {
                // A negative last-update time sends the fix to the cooldown branch instead of
                // moving the camera.
                if (MainActivity.FollowGPSController.getUpdateCameraLastMillis(followGPSTask) >= 0) {
                    int duration;
                    // Duration is the time since the last camera update, e.g. last 5000 and now
                    // 5800 give 800; a stored 0 gives -1.
                    if (MainActivity.FollowGPSController.getUpdateCameraLastMillis(followGPSTask) > 0) {
                        duration = (int) (currentMillis - MainActivity.FollowGPSController.getUpdateCameraLastMillis(followGPSTask));
                    } else {
                        duration = -1;
                    }

                    if (followGPSTask.activity.mMapWrapper instanceof GoogleMapWrapper) {
                        followGPSTask.activity.runOnUiThread(new Runnable() {
                            public void run() {
                                followGPSTask.updateCameraFollowGPS(location, currentMillis, -1, duration);
                            }
                        });
                    } else {
                        followGPSTask.updateCameraFollowGPS(location, currentMillis, -1, duration);
                    }
                } else {
                    // Cooldown is ended once 9000 ms have passed since it started, e.g. started at
                    // 10000, a fix at 19500 ends it and a fix at 18000 does not.
                    if (currentMillis - MainActivity.FollowGPSController.getUpdateCameraCooldownMillis(followGPSTask) > 9000) {
                        followGPSTask.activity.runOnUiThread(new Runnable() {
                            public void run() {
                                followGPSTask.setUpdateCameraCooldownEnabled(currentMillis, false);
                            }
                        });
                    }
                }
            } else {
                // When checkCanUpdateCamera fails, every fix calls setUpdateCameraCooldownEnabled
                // with true and this fix's time.
                followGPSTask.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        followGPSTask.setUpdateCameraCooldownEnabled(currentMillis, true);
                    }
                });
            }
        }
    }
}
