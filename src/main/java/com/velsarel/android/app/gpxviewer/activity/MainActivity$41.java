/*
 * Throttles map work driven by GPS location fixes while the map follows the position. Each fix is
 * handled on an IO thread, runs an off-track check at most every 500 ms and, unless a camera
 * cooldown is active, hops to the UI thread to move the camera. Starting a cooldown sets
 * mUpdateCameraLastMillis to -1, which is the flag call reads, and a delayed Handler callback ends
 * it after 9 s only if no newer cooldown replaced it. While it runs, a java.util.Timer ticks every
 * 20 ms to widen a progress image in the speed panel; stopping the timer restores the panel's
 * normal background. setIgnoreCooldownCalls opens a 3 s window in which requests to start a
 * cooldown end it instead.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.Manifest;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.util.Threading;
import com.velsarel.android.app.gpxviewer.wrapper.RequestPermissionsWrapper;

import java.util.TimerTask;

class MainActivity$41 extends MainActivity.FollowGPSLocationChangedCallback {

    final MainActivity mainActivity;
    private static final long IGNORE_COOLDOWN = 3000;
    /**
     * Uptime of the last setIgnoreCooldownCalls call, compared against IGNORE_COOLDOWN when a
     * cooldown is requested.
     */
    private long mIgnoreCooldownMillis = 0;
    private static final long CHECK_OFF_TRACK_DELAY = 500;
    /**
     * Uptime of the last off-track check; the initial 0 lets the first fix be checked at once.
     */
    private long mCheckOffTrackLastMillis = 0;
    private static final long UPDATE_CAMERA_COOLDOWN_DELAY = 9000;
    /**
     * Either the uptime of the last camera update or -1 while a cooldown runs; call skips camera
     * moves only on -1.
     */
    private long mUpdateCameraLastMillis = 0;
    private static final long UPDATE_CAMERA_COOLDOWN_DONT_SHOW_PROGRESS = 3000;
    /**
     * Start uptime of the current cooldown; the delayed end callback and the progress ticks both
     * compare against it.
     */
    private long mUpdateCameraCooldownMillis = 0;

    private UpdateFollowGPSCooldownProgressTask mUpdateFollowGPSCooldownProgressTask = null;
    private java.util.Timer mUpdateFollowGPSCooldownProgressTaskTimer = null;

    /**
     * ma.super() binds the inner superclass to ma as its enclosing instance; the same activity is
     * kept in mainActivity for the accessors used below.
     */
    public MainActivity$41 (@NonNull MainActivity ma){
        ma.super();
        this.mainActivity = ma;
    }

    @Override
    public void call(Location location) {
        // The work is registered with the activity's disposable manager, and the uptime is read
        // once so the throttle and the camera update share one timestamp.
        MainActivity.getDisposableManager(mainActivity).add(Threading.runOnDisposableIo(() -> {
            long currentMillis = SystemClock.uptimeMillis();
            if (canUpdateCamera()) {
                // Throttle example: fixes at 1000, 1300 and 1600 ms are checked at 1000 and 1600,
                // since 300 is below 500.
                if (currentMillis - mCheckOffTrackLastMillis >= CHECK_OFF_TRACK_DELAY) {
                    mainActivity.mMapWrapper.checkOffTrack(location);
                    mCheckOffTrackLastMillis = currentMillis;
                }
                // the camera is not moved while the cooldown after a manual map move runs
                if (AppSettings.getInstance().mFollowGPSPosition && mUpdateCameraLastMillis != -1) {
                    // The camera move is posted to the UI thread with zero saved offsets.
                    mainActivity.runOnUiThread(() -> {
                        // a cooldown may have started after the check above
                        if (mUpdateCameraLastMillis != -1)
                            updateCameraFollowGPS(location, currentMillis, 0, 0);
                    });
                }
            }
        }));
    }

    @Override
    public void setIgnoreCooldownCalls () {
        mIgnoreCooldownMillis = SystemClock.uptimeMillis();
    }

    @Override
    public void setUpdateCameraCooldownEnabled(long fromMillis, boolean enabled) {
        // Starting needs follow mode, enabled true and more than 3000 ms since
        // setIgnoreCooldownCalls; an ignore at 10000 and a request at 12000 differ by 2000 and
        // fail. Any failed check falls through to the end-of-cooldown path.
        if (AppSettings.getInstance().mFollowGPSPosition
                && fromMillis - mIgnoreCooldownMillis > IGNORE_COOLDOWN && enabled) {
            mUpdateCameraLastMillis = -1;
            mUpdateCameraCooldownMillis = fromMillis;
            // the cooldown ends unless a newer one was started in the meantime
            new Handler().postDelayed(() -> {
                        if (mUpdateCameraCooldownMillis == fromMillis)
                            setUpdateCameraCooldownEnabled(mUpdateCameraCooldownMillis, false);
                    },
                    UPDATE_CAMERA_COOLDOWN_DELAY);
            // Only one progress timer exists; a restart while it runs keeps it, and its ticks then
            // measure from the new start.
            if (mUpdateFollowGPSCooldownProgressTaskTimer == null
                    && mUpdateFollowGPSCooldownProgressTask == null) {
                MainActivity.getRelativeLayoutSpeed(mainActivity).setBackgroundResource(R.drawable.speed_background_inactive);
                MainActivity.getImageViewSpeedProgress(mainActivity).setScaleX(0);
                MainActivity.getImageViewSpeedProgress(mainActivity).setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                mUpdateFollowGPSCooldownProgressTaskTimer = new java.util.Timer();
                mUpdateFollowGPSCooldownProgressTask = new UpdateFollowGPSCooldownProgressTask();
                mUpdateFollowGPSCooldownProgressTaskTimer.schedule(mUpdateFollowGPSCooldownProgressTask, 0, 20);
            }
            return;
        }
        // Clearing the -1 marker lets call move the camera again.
        mUpdateCameraLastMillis = 0;
        stopUpdateFollowGPSCooldownProgressTaskTimer();
    }

    @Override
    public void stopUpdateFollowGPSCooldownProgressTaskTimer() {
        if (mUpdateFollowGPSCooldownProgressTask != null) {
            mUpdateFollowGPSCooldownProgressTask.cancel();
            mUpdateFollowGPSCooldownProgressTask = null;
        }
        if (mUpdateFollowGPSCooldownProgressTaskTimer != null) {
            mUpdateFollowGPSCooldownProgressTaskTimer.cancel();
            mUpdateFollowGPSCooldownProgressTaskTimer.purge();
            mUpdateFollowGPSCooldownProgressTaskTimer = null;
        }
        mainActivity.runOnUiThread(() -> {
            MainActivity.getRelativeLayoutSpeed(mainActivity).setBackgroundResource(R.drawable.speed_background);
            MainActivity.getImageViewSpeedProgress(mainActivity).setScaleX(0);
            MainActivity.getImageViewSpeedProgress(mainActivity).setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        });
    }

    @Override
    public void setUpdateCameraCooldownEnabled(boolean enabled) {
        setUpdateCameraCooldownEnabled(SystemClock.uptimeMillis(), enabled);
    }

    @Override
    public void updateCameraFollowGPS(Location l, int savedOffsetX, int savedOffsetY) {
        updateCameraFollowGPS(l, SystemClock.uptimeMillis(), savedOffsetX, savedOffsetY);
    }

    @Override
    public void updateCameraFollowGPS(Location l, long currentMillis, int savedOffsetX, int savedOffsetY) {
        // A full camera move needs follow mode plus fine location permission; without them, rotate
        // mode still turns the map using only the Y offset.
        if (AppSettings.getInstance().mFollowGPSPosition
                && RequestPermissionsWrapper.checkPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            MainActivity.callUpdateCamera(mainActivity, l, AppSettings.getInstance().mRotateMap, savedOffsetX, savedOffsetY);
        } else if (AppSettings.getInstance().mRotateMap)
            MainActivity.invokeUpdateCameraOnlyRotate(mainActivity, savedOffsetY);
        // Stored even when neither branch ran, and it overwrites a -1 marker, so later fixes in
        // call move the camera again.
        mUpdateCameraLastMillis = currentMillis;
    }

    /**
     * True only when the activity is in the foreground, the graph is not being touched and both
     * map wrapper checks pass.
     */
    private boolean canUpdateCamera() {
        return mainActivity.getIsActivityInForeground()
                && !mainActivity.getIsTouchingGraph()
                && mainActivity.mMapWrapper.getCanUpdateCamera()
                && mainActivity.mMapWrapper.getCanUpdateCameraExt();
    }

    class UpdateFollowGPSCooldownProgressTask extends TimerTask {
        private UpdateFollowGPSCooldownProgressTask() {}

        @Override
        public void run() {
            // In the background a tick does nothing, but the timer keeps running.
            if (mainActivity.getIsActivityInForeground())
                mainActivity.runOnUiThread(() -> {
                    long elapsedCooldownMillis = SystemClock.uptimeMillis() - mUpdateCameraCooldownMillis;
                    // At 4500 ms into the cooldown the scale is 0.5; at 9000 ms, or once follow
                    // mode is off, the ticker stops itself.
                    if (AppSettings.getInstance().mFollowGPSPosition && elapsedCooldownMillis < UPDATE_CAMERA_COOLDOWN_DELAY) {
                        // the progress fills up while the cooldown runs
                        MainActivity.getImageViewSpeedProgress(mainActivity).setScaleX((float) elapsedCooldownMillis / UPDATE_CAMERA_COOLDOWN_DELAY);
                    }
                    else
                        stopUpdateFollowGPSCooldownProgressTaskTimer();
                });
        }
    }
}
