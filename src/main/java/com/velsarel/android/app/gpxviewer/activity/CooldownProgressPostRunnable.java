/*
 * Drives the cooldown progress image: each run posts to the UI thread, which scales the image
 * horizontally over the cooldown and stops the timer once it is full.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.os.SystemClock;

/**
 * Update the progress bar of the following GPS cooldown
 */
class CooldownProgressPostRunnable implements Runnable {
    final MainActivity.FollowGPSController.UpdateFollowGPSCooldownProgressTask task;

    public CooldownProgressPostRunnable(MainActivity.FollowGPSController.UpdateFollowGPSCooldownProgressTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.followGPSTask.activity.runOnUiThread(new Runnable() {
            public void run() {
                // Posts arriving after the task was cleared, or while the image is missing, do
                // nothing.
                if (MainActivity.getImageViewSpeedProgress(task.followGPSTask.activity) != null && MainActivity.FollowGPSController.getUpdateFollowGPSCooldownProgressTask(task.followGPSTask) != null) {
                    // Progress stays 0 for the first 3000 ms after the cooldown start, then rises
                    // linearly: 6000 ms in gives 0.5, and 9000 ms gives 1.
                    final float progress = Math.max((SystemClock.uptimeMillis() - MainActivity.FollowGPSController.getUpdateCameraCooldownMillis(task.followGPSTask) - 3000L) / 6000.0F, 0.0F);
                    MainActivity.getImageViewSpeedProgress(task.followGPSTask.activity).setScaleX(progress);

                    if (progress >= 1) {
                        task.followGPSTask.stopUpdateFollowGPSCooldownProgressTaskTimer();
                    }
                }
            }
        });
    }
}
