/*
 * Handles each GPS fix while the map follows the user's position. On the UI thread it throttles
 * off-track checks, refreshes speed and elevation while the activity is in the foreground, and
 * moves the map camera unless something blocks it. Camera moves share a small state in
 * mUpdateCameraLastMillis: 0 means no move yet, -1 means a cooldown is running, and a positive
 * value is the uptime of the last move. A blocked fix starts a 5 s cooldown. A delayed runnable
 * then moves the camera to the last location once the newest cooldown expires with no move in
 * between.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.Manifest;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;

import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.wrapper.RequestPermissionsWrapper;

class MainActivityFollowGPSCallback extends MainActivity.FollowGPSLocationChangedCallback
{
	/**
	 * Off-track checks run at most once per 500 ms of uptime; with fixes at T, T+300 and T+600 ms,
	 * a check runs at T and again at T+600.
	 */
	private static final long CHECK_OFF_TRACK_DELAY = 500;
	/**
	 * Camera moves pause for this many ms after the last fix that could not move the camera, and
	 * the delayed runnable fires after the same span.
	 */
	private static final long UPDATE_CAMERA_COOLDOWN_DELAY = 5000;

	public final MainActivity mainActivity;

	private long mCheckOffTrackLastMillis = 0;
	/**
	 * 0 = no camera move since camera updates were (re)enabled, -1 = cooldown running, positive =
	 * uptime of the last move.
	 */
	private long mUpdateCameraLastMillis = 0;
	/**
	 * Uptime when the latest cooldown started; each delayed runnable compares it with its own
	 * start time, so only the newest cooldown acts.
	 */
	private long mUpdateCameraCooldownMillis = 0;

	//==============================================================================================

	public MainActivityFollowGPSCallback(final MainActivity activity)
	{
		// FollowGPSLocationChangedCallback is an inner class of MainActivity, so its constructor
		// must be bound to the enclosing instance given as the qualifier.
		activity.super();

		this.mainActivity = activity;
	}

	/**
	 * True only when the activity is in the foreground, the graph is not being touched, and both
	 * camera flags of the map wrapper allow a move.
	 */
	private boolean canUpdateCamera()
	{
		return mainActivity.getIsActivityInForeground() && !mainActivity.getIsTouchingGraph() && mainActivity.mMapWrapper.getCanUpdateCamera() && mainActivity.mMapWrapper.getCanUpdateCameraExt();
	}

	@Override
	public void setUpdateCameraCooldownEnabled(final boolean enabled)
	{
		setUpdateCameraCooldownEnabled(SystemClock.uptimeMillis(), enabled);
	}

	@Override
	public void updateCameraFollowGPS(final Location location, final int cameraAnimateCallback)
	{
		// Passes zoom -1, as call() does, so the camera keeps its zoom.
		updateCameraFollowGPS(location, SystemClock.uptimeMillis(), -1, cameraAnimateCallback);
	}

	//==============================================================================================

	@Override
	public void call(final Location location)
	{
		// This locationChanged event can be executed in different thread, so explicit run in UI thread needed
		mainActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// One uptime sample serves every comparison and stamp for this fix, so the
				// throttle and cooldown arithmetic all use the same instant.
				final long uptimeMillis = SystemClock.uptimeMillis();

				// A fix does nothing unless following is on and fine location permission is still
				// held.
				if (AppSettings.getInstance().mFollowGPSPosition && RequestPermissionsWrapper.checkPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION))
				{
					if (AppSettings.getInstance().mShowOffTrackWarning && ((uptimeMillis - mCheckOffTrackLastMillis) > CHECK_OFF_TRACK_DELAY))
					{
						MainActivity.invokeCheckOffTrack(mainActivity, location);
						mCheckOffTrackLastMillis = uptimeMillis;
					}

					if (mainActivity.getIsActivityInForeground())
					{
						MainActivity.invokeUpdateSpeed(mainActivity, location);
						mainActivity.updateElevation(location);
					}

					if (canUpdateCamera())
					{
						if (mUpdateCameraLastMillis >= 0)
						{
							// Passes the ms since the last camera move, or -1 on the first move
							// after (re)enabling; e.g. last move at 10 000 and now 11 200 gives
							// 1200.
							final int cameraAnimateCallback = ((mUpdateCameraLastMillis > 0) ? (int)(uptimeMillis - mUpdateCameraLastMillis) : -1);
							updateCameraFollowGPS(location, uptimeMillis, -1, cameraAnimateCallback);
						}
						else
						{
							// Enable camera updates again once the cooldown delay has passed
							if ((uptimeMillis - mUpdateCameraCooldownMillis) > UPDATE_CAMERA_COOLDOWN_DELAY)
							{
								// Setting the last-move time to 0 ends the cooldown; the next fix
								// then moves the camera with -1 as elapsed time.
								setUpdateCameraCooldownEnabled(uptimeMillis, false);
							}
						}
					}
					else
					{
						// Each blocked fix restarts the cooldown, so the camera resumes only 5 s
						// after the last fix that found it blocked.
						setUpdateCameraCooldownEnabled(uptimeMillis,true);
					}
				}
			}
		});
	}

	@Override
	public void setUpdateCameraCooldownEnabled(final long uptimeMillis, final boolean enabled)
	{
		if (enabled)
		{
			// Do not update camera until the cooldown delay has passed
			mUpdateCameraLastMillis = -1;
			mUpdateCameraCooldownMillis = uptimeMillis;

			// A Handler made with no arguments posts to the Looper of the calling thread; call()
			// invokes this on the UI thread.
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// Acts only if the camera can move now, no newer cooldown replaced this one,
					// and no camera move stamped a later time after it started (-1 and 0 both
					// pass).
					if (canUpdateCamera() && (uptimeMillis == mUpdateCameraCooldownMillis) && (uptimeMillis >= mUpdateCameraLastMillis))
					{
						// A follow zoom changed in the settings is applied once, else the zoom stays (-1)
						final boolean updateZoom = AppState.getInstance().mMainActivity.mUpdateFollowGPSZoom;
						AppState.getInstance().mMainActivity.mUpdateFollowGPSZoom = false;
						mainActivity.followGPSMoveCameraToLastLocation(updateZoom ? AppSettings.getInstance().mFollowGPSZoom : -1);
					}
				}
			}, UPDATE_CAMERA_COOLDOWN_DELAY);
		}
		else
		{
			// 0 lets the very next fix move the camera, with no elapsed time passed on.
			mUpdateCameraLastMillis = 0;
		}
	}

	@Override
	public void updateCameraFollowGPS(final Location location, final long uptimeMillis, final int zoom, final int cameraAnimateCallback)
	{
		// Update current user location and move map camera to location if enabled
		if (AppSettings.getInstance().mFollowGPSPosition && RequestPermissionsWrapper.checkPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION))
		{
			MainActivity.invokeUpdateCamera(mainActivity, location, AppSettings.getInstance().mRotateMap, zoom, cameraAnimateCallback);
		}
		else
		{
			// Without following or permission the camera is not moved, but the rotate-only update
			// is still invoked when map rotation is on.
			if (AppSettings.getInstance().mRotateMap)
			{
				MainActivity.invokeUpdateCameraOnlyRotate(mainActivity, cameraAnimateCallback);
			}
		}

		// The time is stamped in every branch. A value of 0 or more sends the next fix down the
		// move path, and a time later than a pending cooldown's start fails that runnable's check.
		mUpdateCameraLastMillis = uptimeMillis;
	}
}
