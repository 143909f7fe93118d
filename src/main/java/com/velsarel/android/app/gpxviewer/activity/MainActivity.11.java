package com.velsarel.android.app.gpxviewer.activity;
import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.mapzen.pelias.gson.Feature;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.ThemeType;
import com.velsarel.android.app.gpxviewer.fragment.SearchResultsFragment;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.wrapper.RequestPermissionsWrapper;

import java.io.File;

public class MainActivity extends MainBaseActivity
implements SearchResultsFragment.SearchResultsFragmentListener, SensorEventListener
{

	// view variables
	public ImageView mImageViewTrackNameBorder = null;
	public TextView mTextViewTrackName = null;
	private TextView mTextViewCoordinates = null;

	private TextView mTextViewScaleBar = null;
	private ImageView mImageViewScaleBar = null;

	private LinearLayout mLinearLayoutLineDataLegendTop = null;
	private LinearLayout mLinearLayoutLineDataLegendBottom = null;

	private Display mDisplay = null;

	public boolean mDoubleBackToExitPressedOnce = false;

	private float mAzimuth = 0f;
	private LocationManager mLocationManager = null;
	private SensorManager mSensorManager = null;
	private float[] mLastAccelerometerValue = null;
	private float[] mLastMagnetometerValue = null;
	private float[] mRotationMatrix = new float[9];
	private float[] mOrientation = new float[5];
	private OrientationEventListener mOrientationEventListener = null;


	@Override
	public void onResume()
	{
		super.onResume();

		Util.setWindowMode(this);

		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(getApplicationContext());
		// skip the rest of onResume() if Google Play services are not available
		if (result != ConnectionResult.SUCCESS)
		{
			return;
		}

		mDoubleBackToExitPressedOnce = false;

		// set is this activity in foreground to true
		setIsActivityInForeground(true);

		// restart application after force restart required
		if (AppState.getInstance().mMainActivity.mRestartApplicationPrivacy)
		{
			AppState.getInstance().mMainActivity.mRestartApplicationPrivacy = false;

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(String.format(getString(R.string.dialog_restart_privacy_change), getString(R.string.app_name)));
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					invokeRestartActivity(MainActivity.this);
				}
			});
			builder.show();
		}
		else if (AppState.getInstance().mMainActivity.mRestartApplicationLanguage)
		{
			AppState.getInstance().mMainActivity.mRestartApplicationLanguage = false;

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(String.format(getString(R.string.dialog_restart_language_change), getString(R.string.app_name)));
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// set new language
					AppSettings.getInstance().mLanguage = AppState.getInstance().mMainActivity.mSetNewLanguage;
					AppState.getInstance().mMainActivity.mSetNewLanguage = "";

					// also set new theme if it has been changed
					if (AppState.getInstance().mMainActivity.mRestartApplicationTheme && AppState.getInstance().mMainActivity.mSetNewTheme > -1)
					{
						AppState.getInstance().mMainActivity.mRestartApplicationTheme = false;
						AppSettings.getInstance().mTheme = ThemeType.values()[AppState.getInstance().mMainActivity.mSetNewTheme];
						AppState.getInstance().mMainActivity.mSetNewTheme = -1;
					}

					AppSettings.getInstance().saveSettings(getMapCameraPositionWithoutPadding());
					invokeRestartActivity(MainActivity.this);
				}
			});
			builder.show();
		}
		else if (AppState.getInstance().mMainActivity.mRestartApplicationTheme
				&& AppState.getInstance().mMainActivity.mSetNewTheme > -1)
		{
			AppState.getInstance().mMainActivity.mRestartApplicationTheme = false;

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(String.format(getString(R.string.dialog_restart_theme_change), getString(R.string.app_name)));
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (AppState.getInstance().mMainActivity.mSetNewTheme > -1)
					{
						AppSettings.getInstance().mTheme = ThemeType.values()[AppState.getInstance().mMainActivity.mSetNewTheme];

						AppSettings.getInstance().saveSettings(getMapCameraPositionWithoutPadding());

						AppState.getInstance().mMainActivity.mSetNewTheme = -1;
					}
					invokeRestartActivity(MainActivity.this);
				}
			});
			builder.show();
		}
		else if (AppState.getInstance().mMainActivity.mRestartApplicationImportSettings != null)
		{
			final File settingsFile = new File(AppState.getInstance().mMainActivity.mRestartApplicationImportSettings);
			AppState.getInstance().mMainActivity.mRestartApplicationImportSettings = null;

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(String.format(getString(R.string.dialog_restart_import_settings), getString(R.string.app_name)));
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (AppSettings.getInstance().importSettingsFromFile(settingsFile))
					{
						invokeRestartActivity(MainActivity.this);
					}
					else
					{
						Dialog.showOkDialog(MainActivity.this, R.string.dialog_error_import_settings);
					}
				}
			});
			builder.show();
		}
		else if (AppState.getInstance().mMainActivity.mRestartApplicationResetSettings)
		{
			AppState.getInstance().mMainActivity.mRestartApplicationResetSettings = false;

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(String.format(getString(R.string.dialog_restart_reset_settings_to_defaults), getString(R.string.app_name)));
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					AppSettings.getInstance().resetSettingsToDefault();
					AppSettings.getInstance().saveSettings(getMapCameraPositionWithoutPadding());
					invokeRestartActivity(MainActivity.this);
				}
			});
			builder.show();
		}
		else
		{
			// clear tracks on MapView
			if (AppState.getInstance().mMainActivity.mTracksToClear != null)
			{
				if (mMapWrapper != null)
				{
					for (Track track : AppState.getInstance().mMainActivity.mTracksToClear)
					{
						track.clear(mMapWrapper);
					}
				}

				AppState.getInstance().mMainActivity.mTracksToClear.clear();
				AppState.getInstance().mMainActivity.mTracksToClear = null;
			}

			// clear waypoints on MapView
			if (AppState.getInstance().mMainActivity.mWaypointsToClear != null)
			{
				if (mMapWrapper != null)
				{
					for (Waypoint waypoint : AppState.getInstance().mMainActivity.mWaypointsToClear)
					{
						waypoint.clear(mMapWrapper);
					}
				}

				AppState.getInstance().mMainActivity.mWaypointsToClear.clear();
				AppState.getInstance().mMainActivity.mWaypointsToClear = null;
			}

			if (AppState.getInstance().mMainActivity.mRedrawTracks)
			{
				generateLineDataLegend();
			}

			// regenerate tracks
			TracksFiles tracksFiles = AppState.getInstance().getAllTracksFiles();
			if (tracksFiles.mTracksFiles.size() > 0 &&
				!AppState.getInstance().mMainActivity.mReopenTrackFiles)
			{
				// reload shown graph if graphs are to be regenerated
				if (AppState.getInstance().mMainActivity.mRegenerateGraphs)
				{
					if (mMapWrapper != null)
					{
						mMapWrapper.callOnScaleListener();

						if (!AppState.getInstance().mMainActivity.mHideGraph)
						{
							if (mMapWrapper.getShowingGraphTrack() != null)
							{
								// exists still shown track in all tracks files ?
								if (tracksFiles.getTrackIndex(mMapWrapper.getShowingGraphTrack()) != null)
								{
									// reload graph
									showGraph(mMapWrapper.getShowingGraphTrack(), false);
								}
							}

							// graph does not need to be reloaded anymore
							AppState.getInstance().mMainActivity.mReloadGraph = false;
						}
					}
				}

				boolean reloadMap = true;
				// reload map
				if (!AppState.getInstance().mMainActivity.reloadMap())
				{
					reloadMap = false;
				}

				// regenerate tracks
				if (!reloadMap &&
					(AppState.getInstance().mMainActivity.mRegenerateGraphs ||
						AppState.getInstance().mMainActivity.mRegeneratePreviews ||
						AppState.getInstance().mMainActivity.mRedrawTracks ||
						AppState.getInstance().mMainActivity.mRedrawMarkers))
				{
					new Handler().post(new Runnable()
					{
						@Override
						public void run()
						{
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									executeRegenerateTracks();
								}
							});
						}
					});
				}
			}
			else
			{
				clearStateRegenerateTracks();
			}

			// reload waypoint notification
			if (AppState.getInstance().mMainActivity.mReloadWaypointNotification)
			{
				TracksFiles tracksFiles2 = AppState.getInstance().getNavigableTracksFiles();
				if (AppSettings.getInstance().mWaypointNotification &&
					tracksFiles2.getWaypointsCount() > 0)
				{
					checkWaypointsStart();
					initTTS();
				}
				else
				{
					checkWaypointsStop();
					deinitTTS();
					if (!isLocationUpdatesNeeded())
					{
						stopLocationUpdates();
					}
				}

				AppState.getInstance().mMainActivity.mReloadWaypointNotification = false;
			}
		}

		// show or hide toolbar
		new Handler().post(new Runnable()
		{
			@Override
			public void run()
			{
				if (getSupportActionBar() != null)
				{
					if (AppSettings.getInstance().mShowToolbar)
					{
						getSupportActionBar().show();
					}
					else
					{
						getSupportActionBar().hide();
					}

					updateViewsSizeOrientation();
					setViewsPositions();
				}
			}
		});

		// refresh map view buttons
		if (AppState.getInstance().mMainActivity.mRefreshMapButtons)
		{
			if (mMapWrapper != null)
			{
				mMapWrapper.refreshMapButtons();
				AppState.getInstance().mMainActivity.mRefreshMapButtons = false;
			}
		}

		// refresh map gestures
		if (AppState.getInstance().mMainActivity.mRefreshMapGestures)
		{
			if (mMapWrapper != null)
			{
				mMapWrapper.refreshMapGestures();
				AppState.getInstance().mMainActivity.mRefreshMapGestures = false;
			}
		}

		// hide off track warning icon
		if (AppState.getInstance().mMainActivity.mHideOffTrackWarning)
		{
			if (mMapWrapper != null)
			{
				hideOffTrackWarning();
				AppState.getInstance().mMainActivity.mHideOffTrackWarning = false;
			}
		}

		// if TextView exists, set track name or hide it
		if (mTextViewTrackName != null && mImageViewTrackNameBorder != null)
		{
			if (mMapWrapper != null)
			{
				updateTrackNameViews(mMapWrapper.getDrawingTrack());
			}
		}

		// update coordinates info TextView if shown
		if (mTextViewCoordinates != null)
		{
			if (AppSettings.getInstance().mShowCoordinates)
			{
				if (mMapWrapper != null)
				{
					mTextViewCoordinates.setVisibility(View.VISIBLE);
					mMapWrapper.refreshCoordinatesViews();
					mMapWrapper.callOnPanListener();
				}
			}
			else
			{
				mTextViewCoordinates.setVisibility(View.GONE);
			}
		}

		updateCrosshairVisibility();

		// update scale bar info TextView if shown
		if (mTextViewScaleBar != null && mImageViewScaleBar != null)
		{
			if (AppState.getInstance().mSettingsActivity.mCanShowScaleBar &&
				AppSettings.getInstance().mShowScaleBar)
			{
				if (mMapWrapper != null)
				{
					mTextViewScaleBar.setVisibility(View.VISIBLE);
					mImageViewScaleBar.setVisibility(View.VISIBLE);
					mMapWrapper.refreshScaleBarViews();
					mMapWrapper.callOnScaleListener();
				}
			}
			else
			{
				mTextViewScaleBar.setVisibility(View.GONE);
				mImageViewScaleBar.setVisibility(View.GONE);
			}
		}

		if (mLocationManager == null)
		{
			mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		}

		if (mDisplay == null)
		{
			mDisplay = getWindowManager().getDefaultDisplay();
		}

		if (AppSettings.getInstance().mRotateMap && mSensorManager != null)
		{
			registerOrientationListener();
		}

		if (mOrientationEventListener != null)
		{
			mOrientationEventListener.enable();
		}

		// enable location
		if (RequestPermissionsWrapper.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) &&
			mMapWrapper != null)
		{
			mMapWrapper.setMapMyLocationEnabled(true);
		}

		if (isLocationUpdatesNeeded() &&
			RequestPermissionsWrapper.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) &&
			mMapWrapper != null)
		{
			requestLocationUpdates();
		}

		// if waypoints exist and notification setting is on
		// start waypoint checks and init text-to-speech
		if (AppSettings.getInstance().mWaypointNotification)
		{
			TracksFiles navigableTracksFiles = AppState.getInstance().getNavigableTracksFiles();
			if (navigableTracksFiles.getWaypointsCount() > 0)
			{
				checkWaypointsStart();
				initTTS();
			}
		}

		// update graph GPS marker
		if (isShowingGraph())
		{
			updateGraphGPSMarkerOnGraphStart();
		}

		// update status bar with graph pin
		if (mMapWrapper != null && mMapWrapper.getShowingGraphTrack() != null)
		{
			updateStatusImageViewGraphPin();
			updateStatusImageViewGraphTimeInGraph();
		}

		// start weather refresh
		if (AppSettings.getInstance().mOpenWeatherMapProviderId > -1)
		{
			refreshWeatherStart();
		}

		// check if weather data fetch is needed
		Thread checkWeatherFetchThread = new Thread()
		{
			@Override
			public void run()
			{
				// fetch if weather data older then 30 minutes
				if ((System.currentTimeMillis() - AppSettings.getInstance().mLastWeatherRefreshTime) >= 30 * 60 * 1000)
				{
					MainActivity.invokeRefreshWeather(MainActivity.this);
				}
			}
		};
		checkWeatherFetchThread.start();

		// generate and show OpenWeatherMap legend
		if (canShowOpenWeatherMapLegend())
		{
			generateOpenWeatherMapLegend();
			showOpenWeatherMapLegend();
		}
		else
		{
			hideOpenWeatherMapLegend();
		}

		// if follow GPS is on
		if (AppSettings.getInstance().mFollowGPSPosition)
		{
			startFollowGPS();
			resetSpeed();
			resetElevation();
		}
		updateVisibilityFollowGPS(false);

		// show or hide line data legend
		if (AppSettings.getInstance().mTrackLineData != -1)
		{
			if (mLinearLayoutLineDataLegendTop != null &&
					mLinearLayoutLineDataLegendBottom != null)
			{
				if (mLinearLayoutLineDataLegendTop.getChildCount() == 0 &&
						mLinearLayoutLineDataLegendBottom.getChildCount() == 0)
				{
					generateLineDataLegend();
				}
			}

			showLineDataLegend();
		}
		else
		{
			hideLineDataLegend();
		}

		// reload or hide graph ?
		if (AppState.getInstance().mMainActivity.mHideGraph)
		{
			hideGraph();

			AppState.getInstance().mMainActivity.mHideGraph = false;
			AppState.getInstance().mMainActivity.mReloadGraph = false;
		}
		else if (AppState.getInstance().mMainActivity.mReloadGraph)
		{
			Track showingGraphTrack = mMapWrapper != null ? mMapWrapper.getShowingGraphTrack() : null;
			if (mMapWrapper != null && showingGraphTrack != null)
			{
				TracksFiles tracksFiles = AppState.getInstance().getAllTracksFiles();
				if (tracksFiles.getTrackIndex(showingGraphTrack) != null)
				{
					showGraph(showingGraphTrack, false);
				}
			}

			AppState.getInstance().mMainActivity.mReloadGraph = false;
		}

		// reopen and draw opened track files if requested
		if (AppState.getInstance().mMainActivity.mReopenTrackFiles)
		{
			if (AppState.getInstance().mFileBrowserActivity.mOpenedFiles.size() > 0)
			{
				executeReopenAndDrawTrackFiles();
			}

			AppState.getInstance().mMainActivity.mReopenTrackFiles = false;
		}

		// refresh toolbar action buttons
		if (AppState.getInstance().mMainActivity.mRefreshToolbarActionButtons)
		{
			refreshToolbarActionButtons();
			AppState.getInstance().mMainActivity.mRefreshToolbarActionButtons = false;
		}

		// should be the screen kept on ?
		if (AppSettings.getInstance().mKeepScreenOn)
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// should the screen lock be disabled ?
		if (AppSettings.getInstance().mDisableScreenLock)
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		}
		else
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		try
		{
			super.onSaveInstanceState(outState);

			outState.putStringArrayList("ARG_OPENED_FILES", AppState.getInstance().mFileBrowserActivity.mOpenedFiles);
		}
		catch (IllegalStateException ignored)
		{
		}
	}

	@Override
	public void onSearchResultMapFeatureClickListener(Feature feature)
	{
		if (feature != null)
		{
			// show whole result bbox area in map
			if (feature.bbox != null && feature.bbox.size() == 4 ||
					feature.geometry != null && feature.geometry.type.equalsIgnoreCase("point") && feature.geometry.coordinates.size() >= 2)
			{
				// bounding box
				if (feature.bbox != null && feature.bbox.size() == 4)
				{
					android.graphics.Point displaySize = Util.getDisplaySize(this);

					LatLngBounds bounds = new LatLngBounds(
							new LatLng(feature.bbox.get(1), feature.bbox.get(0)),
							new LatLng(feature.bbox.get(3), feature.bbox.get(2)));

					mMapWrapper.animateCamera(bounds, displaySize.x, displaySize.y, 0, -1, false, null, null);
				}
				// geometry point
				else
				{
					LatLng pointPosition = new LatLng(
							feature.geometry.coordinates.get(1),
							feature.geometry.coordinates.get(0));

					CameraPosition oldCameraPosition = mMapWrapper.getCameraPosition();
					if (oldCameraPosition != null)
					{
						CameraPosition cameraPosition = new CameraPosition(pointPosition, 14, oldCameraPosition.tilt, oldCameraPosition.bearing);

						mMapWrapper.animateCamera(cameraPosition, -1, false, null, null);
					}
				}
			}
		}
	}

	@Override
	public void onSearchResultTrackClickListener(GlobalTracksFilesIndex tracksFilesIndex)
	{
		showTrackInfoActivity(tracksFilesIndex);
	}

	@Override
	public void onSearchResultWaypointClickListener(GlobalTracksFilesIndex tracksFilesIndex)
	{
		showWaypointsInfoActivity(tracksFilesIndex);
	}

	@Override
	public void onSensorChanged(SensorEvent sensorEvent)
	{
		if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		{
			mLastAccelerometerValue = Util.applyLowPassFilter(sensorEvent.values.clone(),
					mLastAccelerometerValue, 0.25f);
		}
		else if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
		{
			mLastMagnetometerValue = Util.applyLowPassFilter(sensorEvent.values.clone(),
					mLastMagnetometerValue, 0.25f);
		}

		if (mLastAccelerometerValue != null && mLastMagnetometerValue != null)
		{
			boolean rotationOK = SensorManager.getRotationMatrix(mRotationMatrix, null,
					mLastAccelerometerValue, mLastMagnetometerValue);

			if (rotationOK)
			{
				SensorManager.getOrientation(mRotationMatrix, mOrientation);

				float azimuth = mOrientation[0];
				mAzimuth = azimuth;
			}
		}
	}
}
