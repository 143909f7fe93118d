/*
 * Runs the main screen's startup sequence once call() is invoked. It sets view positions, updates
 * the map type, and inside that update's callback either shows change notes first or hands over
 * straight to onInit. Both routes end in fileLoadCallback. That callback opens track files from
 * saved state, the intent or the last session, syncs the trackbook when logged in, and draws
 * flavor tracks. It then requests location permission with listeners that set up GPS following,
 * and finishes with onInitAfterUpdate. All of it reaches the activity and the shared AppState and
 * AppSettings singletons through the captured MainActivity.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.wrapper.RequestPermissionsWrapper;

import java.util.ArrayList;

import unnamed.m4;
import unnamed.q4;

class StartupCallback implements SimpleCallback {
    final MainActivity mainActivity;
    final Bundle savedInstanceState;
    /**
     * Compared with Util.getVersionCode: a value of 0, or one equal to the current code, skips the
     * change notes.
     */
    final int previousAppVersionCode;

    public StartupCallback(MainActivity mainActivity, Bundle savedInstanceState, int previousAppVersionCode) {
        this.mainActivity = mainActivity;
        this.savedInstanceState = savedInstanceState;
        this.previousAppVersionCode = previousAppVersionCode;
    }

    @Override
    public void call() {
        // View positions are set before the map type update starts, so everything chained below
        // runs with the views already placed.
        mainActivity.setViewsPositions();
        // Everything after this runs inside the callback passed here, so files are opened only
        // when updateMapType invokes it.
        mainActivity.updateMapType(true, true, true, new SimpleCallback() {
            @Override
            public void call() {
                final Intent intent = mainActivity.getIntent();
                final StartupCallback callback = StartupCallback.this;
                final SimpleCallback fileLoadCallback = new SimpleCallback() {
                    @Override
                    public void call() {
                        // files are already being opened, only reset the flag in that case
                        if (!AppState.getInstance().mFileBrowserActivity.mOpeningFiles) {
                            // A saved state takes priority over the intent and the last-files
                            // setting; if it holds no list or an empty one, nothing is opened and
                            // the intent is not consulted.
                            if (callback.savedInstanceState != null) {
                                // restore opened files from the saved instance state
                                final ArrayList<String> openedFiles = callback.savedInstanceState.getStringArrayList("ARG_OPENED_FILES");
                                if (openedFiles != null && openedFiles.size() > 0) {
                                    // The list is stored in AppState first because the next call
                                    // reads it back from mOpenedFiles.
                                    AppState.getInstance().mFileBrowserActivity.setOpenedFiles(openedFiles, false);
                                    callback.mainActivity.executeOpenAndDrawTrackFiles(AppState.getInstance().mFileBrowserActivity.mOpenedFiles, true, false, true);
                                }
                            } else if (callback.mainActivity.canOpenFilesFromIntent(intent) || MainActivity.getIntentAction(intent) == 4) {
                                callback.mainActivity.handleIntentAction(intent);
                            } else {
                                //if application is not being restored from previous state, open last opened files
                                if (AppSettings.getInstance().mLoadLastOpenedFiles && AppState.getInstance().mFileBrowserActivity.mOpenedFiles.size() > 0)
                                    callback.mainActivity.executeOpenAndDrawTrackFiles(AppState.getInstance().mFileBrowserActivity.mOpenedFiles, true, false, AppSettings.getInstance().mMoveToTracksWaypointsOnStartup);
                            }
                        } else
                            AppState.getInstance().mFileBrowserActivity.mOpeningFiles = false;

                        // Runs on every path above, including when a file open was already in
                        // progress and only the flag was reset.
                        if (AppSettings.getInstance().isLoggedInTrackbook())
                            callback.mainActivity.executeSynchronizeAndDrawTrackbook(true, false, AppSettings.getInstance().mMoveToTracksWaypointsOnStartup);

                        callback.mainActivity.executeDrawFlavorSpecificTracks(null);

                        // This same listener is passed in two argument positions of
                        // requestAccessLocationPermission, so both of those cases get identical
                        // setup.
                        RequestPermissionsWrapper.OnPermissionListener grantedListener = new RequestPermissionsWrapper.OnPermissionListener() {
                            @Override
                            public void onPermission() {
                                callback.mainActivity.accessLocationGrantedListenerStartup.onPermission();

                                // Fine location is checked again here, so my-location is enabled
                                // only when that permission is actually held.
                                if (RequestPermissionsWrapper.checkPermission(callback.mainActivity, "android.permission.ACCESS_FINE_LOCATION")) {
                                    callback.mainActivity.mMapWrapper.setMapMyLocationEnabled(true);
                                }

                                // Starting to follow also resets the speed and the
                                // elevation/heading readouts.
                                if (AppSettings.getInstance().mFollowGPSPosition) {
                                    MainActivity.callSetFollowGPS(callback.mainActivity, true);
                                    MainActivity.callResetSpeed(callback.mainActivity);
                                    MainActivity.callResetElevationHeading(callback.mainActivity);
                                }

                                MainActivity.invokeUpdateVisibilityFollowGPS(callback.mainActivity, false);

                                // Both listeners show the showcase when the launch count is 1, so
                                // it appears on the first launch whatever the permission outcome.
                                if (AppSettings.getInstance().mApplicationLaunchCount == 1)
                                    callback.mainActivity.showFirstLaunchShowcase();
                            }
                        };

                        RequestPermissionsWrapper.OnPermissionListener deniedListener = new RequestPermissionsWrapper.OnPermissionListener() {
                            @Override
                            public void onPermission() {
                                callback.mainActivity.accessLocationDeniedListenerStartup.onPermission();

                                // Following is switched off on denial regardless of
                                // mFollowGPSPosition.
                                MainActivity.callSetFollowGPS(callback.mainActivity, false);
                                MainActivity.invokeUpdateVisibilityFollowGPS(callback.mainActivity, false);

                                if (AppSettings.getInstance().mApplicationLaunchCount == 1)
                                    callback.mainActivity.showFirstLaunchShowcase();
                            }
                        };

                        callback.mainActivity.mRequestPermissionsWrapper.requestAccessLocationPermission(
                                callback.mainActivity,
                                grantedListener,
                                deniedListener,
                                grantedListener);

                        // Last step of fileLoadCallback, reached on every path above.
                        callback.mainActivity.onInitAfterUpdate();
                    }
                };

                // Example: a stored 41 with a current 42 builds the change notes; a stored 0 or 42
                // goes to onInit instead.
                if (previousAppVersionCode != 0 && previousAppVersionCode != Util.getVersionCode(mainActivity)) {
                    try {
                        // inflate layout
                        final LayoutInflater li = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        final View layout = li.inflate(R.layout.dialog_webview, (ViewGroup) callback.mainActivity.findViewById(R.id.relativeLayout));

                        // setup webview
                        final WebView webView = (WebView) layout.findViewById(R.id.webView);
                        // The page background takes the dialog background color, and cache and
                        // history are cleared so only the freshly built page is shown.
                        webView.setBackgroundColor(AppSettings.getInstance().getColor(R.attr.default_dialog_background));
                        webView.clearCache(true);
                        webView.clearHistory();
                        // The wrapper string is formatted with three theme colors turned into rgb
                        // strings plus the current change text, using AppSettings.LOCALE.
                        final String html = String.format(AppSettings.LOCALE,
                                mainActivity.getString(R.string.changes_text_wrapper),
                                Util.color2rgb(AppSettings.getInstance().getColor(R.attr.link_text)),
                                Util.color2rgb(AppSettings.getInstance().getColor(R.attr.changes_divider)),
                                Util.color2rgb(AppSettings.getInstance().getColor(R.attr.default_text_primary_darker)),
                                mainActivity.getString(R.string.changes_text_current));
                        // The base URL resolves relative references in the HTML against the app's
                        // drawable resources.
                        webView.loadDataWithBaseURL("file:///android_res/drawable/", html, "text/html", "utf-8", null);

                        // create dialog
                        final q4 builder = new q4(mainActivity);
                        final m4 params = builder.a;
                        params.s = layout;
                        params.d = mainActivity.getString(R.string.about_tab_changes);
                        // Cancel, the OK button and the second button all call fileLoadCallback,
                        // so startup continues however the notes are left.
                        params.n = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                fileLoadCallback.call();
                            }
                        };
                        builder.h(mainActivity.getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                fileLoadCallback.call();
                            }
                        });

                        params.k = mainActivity.getString(R.string.dialog_button_get_pro);
                        params.l = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Opens the store page for the package named here, then still
                                // continues startup.
                                Util.openPlayStore(callback.mainActivity, "com.velsarel.android.app.gpxviewer.pro", 0);
                                fileLoadCallback.call();
                            }
                        };

                        builder.j();
                    } catch (Exception ex) {
                        // Any exception while building the notes skips them and continues startup
                        // directly.
                        fileLoadCallback.call();
                    }
                } else {
                    // Without change notes, onInit is handed fileLoadCallback to call.
                    callback.mainActivity.onInit(fileLoadCallback);
                }
            }
        });
    }
}
