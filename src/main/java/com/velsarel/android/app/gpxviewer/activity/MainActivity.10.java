package com.velsarel.android.app.gpxviewer.activity;
import android.Manifest;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.TMSMapType;
import com.velsarel.android.app.gpxviewer.fragment.SearchResultsFragment;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.wrapper.MapWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.RequestPermissionsWrapper;

import java.io.File;
import java.util.ArrayList;

public class MainActivity
    extends MainBaseActivity
    implements SearchResultsFragment.SearchResultsFragmentListener, SensorEventListener {

    private Menu                        mMenu = null;

    private SensorManager               mSensorManager = null;

    private OrientationEventListener    mOrientationEventListener = null;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getOrder() > -1 && item.getOrder() < AppSettings.getInstance().mToolbarActionButtons.size()) {
            doToolbarAction(findViewById(item.getItemId()), AppSettings.getInstance().mToolbarActionButtons.get(item.getOrder()));
        }

        return true;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext()) != ConnectionResult.SUCCESS) {
            return;
        }

        setIsActivityInForeground(false);

        AppState.getInstance().saveState();
        AppSettings.getInstance().saveSettings(getMapCameraPositionWithoutPadding());

        if (AppSettings.getInstance().mRotateMap && mSensorManager != null) {
            unregisterOrientationListener();
        }

        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
        }

        if (RequestPermissionsWrapper.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (mMapWrapper != null) {
                mMapWrapper.setMapMyLocationEnabled(false);
            }
        }

        if (RequestPermissionsWrapper.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) && mMapWrapper != null) {
            stopLocationUpdates();
        }

        checkWaypointsStop();
        deinitTTS();
        updateGraphGPSMarkerOnGraphStop();
        refreshWeatherStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext()) != ConnectionResult.SUCCESS) {
            return true;
        }

        getMenuInflater().inflate(R.menu.main_custom, menu);
        mMenu = menu;

        refreshToolbarActionButtons();

        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (getIntentAction(intent) != -1) {
            handleIntentAction(intent);
        }
    }

    @Override
    public void onDestroy() {
        cleanup();

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        mRequestPermissionsWrapper.onRequestPermissionsResult(requestCode, permissions, grantResults);

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onNavigationDrawerItemSelected(View view, int position) {
        super.onNavigationDrawerItemSelected(view, position);

        int titleTag = (Integer)((TextView)view.findViewById(R.id.textViewTitle)).getTag();

        if (titleTag == R.string.main_activity_menu_open_files) {
            openFiles();

        } else if (titleTag == R.string.main_activity_menu_trackbook) {
            showTrackbookDialog();

        } else if (titleTag == R.string.main_activity_menu_tracks_routes_info) {
            showTracksListActivity();

        } else if (titleTag == R.string.main_activity_menu_waypoints_info) {
            showWaypointsListActivity();

        } else if (titleTag == R.string.main_activity_menu_switch_track) {
            switchTrackNext();

        } else if (titleTag == R.string.main_activity_menu_map_type_terrain || titleTag == R.string.main_activity_menu_map_type_satellite) {
            TMSMapType tmsMapType = TMSMapType.values()[titleTag == R.string.main_activity_menu_map_type_terrain ? 1 : 2];
            setTMSMapType(tmsMapType);
            switchMapType(tmsMapType);

        } else if (titleTag == R.string.main_activity_menu_follow_gps) {
            toggleFollowGPS();

        } else if (titleTag == R.string.main_activity_menu_rotate_map) {
            toggleRotateMap();

        } else if (titleTag == R.string.main_activity_menu_waypoints) {
            AppSettings.getInstance().mShowWaypoints = !AppSettings.getInstance().mShowWaypoints;
            executeDrawWaypoints(AppSettings.getInstance().mShowWaypoints);

        } else if (titleTag == R.string.main_activity_menu_settings) {
            showSettingsActivity();

        } else if (titleTag == R.string.main_activity_menu_user_guide) {
            showUserGuide();

        } else if (titleTag == R.string.main_activity_menu_about) {
            showAboutActivity();
        }
    }

    @Override
    public void onFileBrowserBaseComplete(ArrayList<String> checkedFiles, Bundle bundle) {
        super.onFileBrowserBaseComplete(checkedFiles, bundle);

        if (checkedFiles.size() > 0 && bundle != null) {
            String directory = bundle.getString("ARG_DIRECTORY");

            if (directory != null) {
                if (directory.equals("VALUE_ARG_DIRECTORY_MAP_SCREENSHOTS") &&
                    checkedFiles.size() > 0 && checkedFiles.get(0) != null) {

                    Dialog.showEnterTextInputDialog(this,
                        getString(R.string.dialog_file_name),
                        FileSystem.getMapScreenshotName(false),
                        new SimpleCallbackParam<EditText>() {
                            @Override
                            public void call(EditText editText) {
                                if (editText.getText() == null || editText.getText().toString().equals("")) {
                                    return;
                                }

                                final String imagePath = checkedFiles.get(0) + File.separator + editText.getText().toString() + ".jpg";

                                invokeScreenshotImageSave(MainActivity.this, imagePath);
                            }
                        }
                    );
                }
            }
        }
    }

    @Override
    public void onNewSearchListenerListener() {
        showSearchTracksFilesElements();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        System.gc();

        if (mMapWrapper != null) {
            mMapWrapper.onLowMemory();
        }
    }
}
