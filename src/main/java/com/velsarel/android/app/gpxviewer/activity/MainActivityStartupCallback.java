/*
 * Runs the main screen's startup sequence once the map type has been updated. When the stored
 * previous version code is 0 or equals the installed one, onInit is called with the startup chain.
 * Otherwise a changes dialog is shown first, and closing it any way, or any exception while
 * building it, runs the chain directly. The chain reopens track files from the saved bundle, the
 * intent or the last opened list, synchronizes Trackbook when logged in, and asks for location
 * permission. Its granted and denied listeners configure follow mode and the first-launch
 * showcase. The file browser's mOpeningFiles flag in AppState decides whether files are reopened
 * and is reset here.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.wrapper.RequestPermissionsWrapper;

import java.util.ArrayList;

class MainActivityStartupCallback extends Object implements SimpleCallback
{
	private final MainActivity mainActivity;
	/**
	 * Non-null only when the activity is recreated; decides whether opened files come from the
	 * saved bundle or from the intent and settings.
	 */
	private final Bundle savedInstanceState;
	/**
	 * Version code stored before this launch; 0 or a match with the installed code skips the
	 * changes dialog.
	 */
	private final int previousAppVersionCode;

	public MainActivityStartupCallback(final MainActivity activity, final Bundle savedInstanceState,
		final int previousAppVersionCode)
	{
		super();

		this.mainActivity = activity;
		this.savedInstanceState = savedInstanceState;
		this.previousAppVersionCode = previousAppVersionCode;
	}

	@Override
	public void call()
	{
		// Runs when updateMapType hands back control and decides whether the changes dialog comes
		// before the startup chain.
		final SimpleCallback callback = new SimpleCallback()
		{
			@Override
			public void call()
			{
				final Intent intent = mainActivity.getIntent();

				// Startup chain: open or restore track files, sync Trackbook, then request
				// location permission.
				final SimpleCallback callback = new SimpleCallback()
				{
					@Override
					public void call()
					{
						mainActivity.drawFlavorSpecificTracks(null);

						// Try open last opened files if none was passed with Intent in handleIntentAction method
						if (!AppState.getInstance().mFileBrowserActivity.mOpeningFiles)
						{
							// A recreated activity restores the list saved under ARG_OPENED_FILES
							// and passes true as the last argument regardless of settings; a
							// missing or empty list opens nothing.
							if (savedInstanceState != null)
							{
								ArrayList<String> openedFiles = savedInstanceState.getStringArrayList("ARG_OPENED_FILES");
								if ((openedFiles != null) && (openedFiles.size() > 0))
								{
									AppState.getInstance().mFileBrowserActivity.setOpenedFiles(openedFiles, false);

									// Draw last opened tracks
									mainActivity.executeOpenAndDrawTrackFiles(AppState.getInstance().mFileBrowserActivity.mOpenedFiles,
										true, false, true);
								}
							}
							else
							{
								// A fresh start prefers the intent when it carries openable files
								// or its action code is 4. Only otherwise are the last opened
								// files reloaded, and only if that setting is on and the list is
								// not empty.
								if (mainActivity.canOpenFilesFromIntent(intent) || (MainActivity.getIntentAction(intent) == 4))
								{
									mainActivity.handleIntentAction(intent);
								}
								else if (AppSettings.getInstance().mLoadLastOpenedFiles && (AppState.getInstance().mFileBrowserActivity.mOpenedFiles.size() > 0))
								{
									// Draw last opened tracks
									mainActivity.executeOpenAndDrawTrackFiles(AppState.getInstance().mFileBrowserActivity.mOpenedFiles,
										true, false, AppSettings.getInstance().mMoveToTracksWaypointsOnStartup);
								}
							}
						}
						else
						{
							// Files are already being opened, so nothing is reopened and the flag
							// is reset, making it apply to this start only.
							AppState.getInstance().mFileBrowserActivity.mOpeningFiles = false;
						}

						// Trackbook sync runs after the file handling, whichever branch was taken.
						if (AppSettings.getInstance().isLoggedInTrackbook())
						{
							// Synchronize and draw Trackbook tracks
							mainActivity.executeSynchronizeAndDrawTrackbook(true, false,
								AppSettings.getInstance().mMoveToTracksWaypointsOnStartup);
						}

						// Request access location permission
						final RequestPermissionsWrapper.OnPermissionListener requestAccessLocationGrantedListener = new RequestPermissionsWrapper.OnPermissionListener()
						{
							@Override
							public void onPermission()
							{
								// The activity's own startup listener runs before the map setup
								// below.
								mainActivity.accessLocationGrantedListenerStartup.onPermission();

								// Enable user's current location
								if (RequestPermissionsWrapper.checkPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION))
								{
									mainActivity.mMapWrapper.setMapMyLocationEnabled(true);
								}

								// Follow mode starts with the speed and elevation readouts reset.
								if (AppSettings.getInstance().mFollowGPSPosition)
								{
									MainActivity.invokeSetFollowGPS(mainActivity, true);
									MainActivity.invokeResetSpeed(mainActivity);
									MainActivity.invokeResetElevation(mainActivity);
								}

								MainActivity.invokeUpdateVisibilityFollowGPS(mainActivity, false);

								// First launch: show the showcase of the drawer rows (as in the StartupCallback version)
								if (AppSettings.getInstance().mApplicationLaunchCount == 1)
								{
									mainActivity.showFirstLaunchShowcase();
								}
							}
						};

						// Disable follow GPS if permission is denied
						final RequestPermissionsWrapper.OnPermissionListener requestAccessLocationDeniedListener = new RequestPermissionsWrapper.OnPermissionListener()
						{
							@Override
							public void onPermission()
							{
								mainActivity.accessLocationDeniedListenerStartup.onPermission();

								// Denial turns follow mode off before refreshing its visibility.
								MainActivity.invokeSetFollowGPS(mainActivity, false);
								MainActivity.invokeUpdateVisibilityFollowGPS(mainActivity, false);

								// First launch: show the showcase of the drawer rows (as in the StartupCallback version)
								if (AppSettings.getInstance().mApplicationLaunchCount == 1)
								{
									mainActivity.showFirstLaunchShowcase();
								}
							}
						};

						// The granted listener is passed as both the second and the fourth
						// argument.
						mainActivity.mRequestPermissionsWrapper.requestAccessLocationPermission(mainActivity, requestAccessLocationGrantedListener, requestAccessLocationDeniedListener, requestAccessLocationGrantedListener);

						// Called after the request is issued, outside both listeners.
						mainActivity.onInitAfterUpdate();
					}
				};

				// A previous code of 0, or one equal to the installed code, goes straight to
				// onInit; any other value, e.g. previous 41 with 42 installed, shows the changes
				// dialog first.
				if ((previousAppVersionCode == 0) || (previousAppVersionCode == Util.getVersionCode(mainActivity)))
				{
					mainActivity.onInit(callback);
				}
				else
				{
					// Any exception while building or showing the dialog lands in the catch, so
					// startup never stalls on the dialog.
					try
					{
						LayoutInflater layoutInflater = (LayoutInflater)mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View layout = layoutInflater.inflate(R.layout.dialog_changes,(ViewGroup)mainActivity.findViewById(R.id.relativeLayoutChanges));

						WebView changes = layout.findViewById(R.id.webViewChanges);
						changes.setBackgroundColor(AppSettings.getInstance().getColor(R.attr.default_dialog_background));
						// Cache and history are cleared so the page is rendered only from the data
						// passed below.
						changes.clearCache(true);
						changes.clearHistory();
						// The base URL lets relative image paths in the HTML resolve to drawable
						// resources. The wrapper string is filled with three theme colours as RGB
						// text plus the current changes text.
						changes.loadDataWithBaseURL("file:///android_res/drawable/",
							String.format(AppSettings.LOCALE, mainActivity.getString(R.string.changes_text_wrapper),
								Util.color2rgb(AppSettings.getInstance().getColor(R.attr.link_text)),
								Util.color2rgb(AppSettings.getInstance().getColor(R.attr.changes_divider)),
								Util.color2rgb(AppSettings.getInstance().getColor(R.attr.default_text_primary_darker)),
								mainActivity.getString(R.string.changes_text_current)),
							"text/html", "utf-8", null);

						AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
						builder.setView(layout);
						builder.setTitle(mainActivity.getString(R.string.about_tab_changes));
						// Cancel, OK and the neutral button each run the startup chain once, so
						// closing the dialog in any of these ways continues startup.
						builder.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								callback.call();
							}
						});
						builder.setPositiveButton(mainActivity.getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								callback.call();
							}
						});
						builder.setNeutralButton(mainActivity.getString(R.string.dialog_button_get_pro), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Opens the store page for the named package, then continues
								// startup.
								Util.openPlayStore(mainActivity, "com.velsarel.android.app.gpxviewer.pro", 0);
								callback.call();
							}
						});
						builder.show();
					}
					catch (Exception ex)
					{
						// Falls back to running the startup chain without the dialog.
						callback.call();
					}
				}
			}
		};

		// View positions are set before the map type update, whose completion callback starts
		// everything above.
		mainActivity.setViewsPositions();

		mainActivity.updateMapType(true, true, true, callback);
	}
}
