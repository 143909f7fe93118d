package com.velsarel.android.app.gpxviewer.activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.fragment.NavigationDrawerFragment;
import com.velsarel.android.app.gpxviewer.fragment.SearchResultsFragment;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.MapMarker;
import com.velsarel.android.app.gpxviewer.wrapper.MarkerOptionsWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.MarkerWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.TTSWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class MainActivity extends MainBaseActivity
        implements SearchResultsFragment.SearchResultsFragmentListener, SensorEventListener {

    public NavigationDrawerFragment mNavigationDrawerFragment;

    // used to confirm the exit
    public boolean mDoubleBackToExitPressedOnce = false;

    private int mScreenOrientation = Configuration.ORIENTATION_UNDEFINED;

    private File mSaveScreenshotFile = null;

    public void moveCameraToPanoramioPhoto(Intent data) {
        String photoTitle = data.getStringExtra("EXTRA_PANORAMIO_PHOTO_TITLE");
        double latitude = data.getDoubleExtra("EXTRA_PANORAMIO_PHOTO_LAT", Double.NaN);
        double lognitude = data.getDoubleExtra("EXTRA_PANORAMIO_PHOTO_LNG", Double.NaN);

        if (!Double.isNaN(latitude) && !Double.isNaN(lognitude)) {
            mMapWrapper.setCanUpdateCamera(false);

            if (mMapWrapper.getPanoramioPhotoMarker() > -1) {
                mMapWrapper.removeMarker(mMapWrapper.getPanoramioPhotoMarker());
                mMapWrapper.setPanoramioPhotoMarker(-1);
            }

            LatLng latLng = new LatLng(latitude, lognitude);
            MarkerOptionsWrapper newMarkerOptions = new MarkerOptionsWrapper();

            newMarkerOptions.setAlpha(AppSettings.getInstance().mTransparentMarkers ? 0.8F : 1.0F);
            newMarkerOptions.setTitle("0^" + photoTitle);
            newMarkerOptions.setSnippet("");
            newMarkerOptions.setPosition(latLng);
            newMarkerOptions.setIcon(MapMarker.getDefaultMarkerBitmap());

            mMapWrapper.setPanoramioPhotoMarker(mMapWrapper.addMarker(newMarkerOptions));

            SimpleCallback onCenterAtPoiSimpleCallback = new SimpleCallback() {
                @Override
                public void call() {
                    CameraPosition cameraPosition = mMapWrapper.getCameraPosition();

                    if (cameraPosition != null) {
                        mMapWrapper.animateCamera(cameraPosition, -1, false, getCameraFinishCallback(MainActivity.this), getCameraCancelCallback(MainActivity.this));
                    } else {
                        getCameraFinishCallback(MainActivity.this).call();
                    }
                }
            };

            SimpleCallback onBeforeCenterAtPoiSimpleCallback = new SimpleCallback() {
                @Override
                public void call() {
                    getCameraCancelCallback(MainActivity.this).call();
                }
            };

            mMapWrapper.animateCamera(latLng, -1, false, onCenterAtPoiSimpleCallback, onBeforeCenterAtPoiSimpleCallback);

            MarkerWrapper marker = mMapWrapper.getMarker(mMapWrapper.getPanoramioPhotoMarker());
            if (marker != null) {
                marker.showInfoWindow();
            }
        }
    }

    public void moveCameraToTrack(Track track) {
        setCameraSouthwestNortheast(track.getTrackSouthwest(null), track.getTrackNortheast(null));
    }

    public void moveCameraToTrackWithWaypoints(GlobalTracksFilesIndex trackIndex) {
        setCameraSouthwestNortheast(AppState.getInstance().getAllTracksFiles().getTrackSouthwestWithWaypoints(trackIndex),
                                    AppState.getInstance().getAllTracksFiles().getTrackNortheastWithWaypoints(trackIndex));
    }

    public void moveCameraToWaypoint(GlobalTracksFilesIndex waypointIndex) {
        Waypoint waypoint = AppState.getInstance().getAllTracksFiles().getWaypoint(waypointIndex);

        if (waypoint != null) {
            mMapWrapper.setCanUpdateCamera(false);

            SimpleCallback onCenterAtPoiSimpleCallback = new SimpleCallback() {
                @Override
                public void call() {
                    CameraPosition cameraPosition = mMapWrapper.getCameraPosition();

                    if (cameraPosition != null) {
                        mMapWrapper.animateCamera(cameraPosition, -1, false, getCameraFinishCallback(MainActivity.this), getCameraCancelCallback(MainActivity.this));
                    } else {
                        getCameraFinishCallback(MainActivity.this).call();
                    }
                }
            };

            SimpleCallback onBeforeCenterAtPoiSimpleCallback = new SimpleCallback() {
                @Override
                public void call() {
                    getCameraCancelCallback(MainActivity.this).call();
                }
            };

            mMapWrapper.animateCamera(waypoint.mLatLng, -1, false, onCenterAtPoiSimpleCallback, onBeforeCenterAtPoiSimpleCallback);

            mMapWrapper.setLastClickedWaypoint(waypointIndex);

            MarkerWrapper marker = mMapWrapper.getMarker(waypoint.mMarker);
            if (marker != null) {
                marker.showInfoWindow();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            if (data != null && resultCode == RESULT_OK) {
                ArrayList<String> arrayListPaths = null;
                String authUsername = null;
                String authPassword = null;

                if (AppSettings.getInstance().mFileBrowserUseExternalBrowser) {
                    if (data.getData() != null) {
                        String dataPath = data.getData().getPath();
                        if (new File(dataPath ).exists()) {
                            dataPath = data.getData().getPath();
                        } else {
                            dataPath = data.getData().toString();
                        }

                        arrayListPaths = new ArrayList<String>();
                        arrayListPaths.add(dataPath);
                    } else if ((data.getClipData() != null) && (data.getClipData().getItemCount() > 0)) {
                        arrayListPaths = new ArrayList<String>();

                        for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                            ClipData.Item clipDataItem = data.getClipData().getItemAt(i);
                            arrayListPaths.add(clipDataItem.getUri().toString());
                        }
                    }
                } else {
                    arrayListPaths = data.getStringArrayListExtra("EXTRA_FILE_PATHS");
                    authUsername = data.getStringExtra("EXTRA_AUTH_USERNAME");
                    authPassword = data.getStringExtra("EXTRA_AUTH_PASSWORD");
                }

                boolean dontCloseOpenedFiles = data.getBooleanExtra("EXTRA_DONT_CLOSE_OPENED_FILES", false);

                if (arrayListPaths != null) {
                    executeOpenAndDrawTrackFiles(arrayListPaths, false, dontCloseOpenedFiles, true, authUsername, authPassword);

                    AppState.getInstance().mFileBrowserActivity.mOpeningFiles = false;
                }
            }
        } else if ((requestCode == 1002) || (requestCode == 1003)) {
            if (data != null && resultCode == RESULT_OK) {
                int action = data.getIntExtra("EXTRA_ACTION", -1);

                if (action == 100) {
                    GlobalTracksFilesIndex trackIndex = GlobalTracksFilesIndex.fromString(data.getStringExtra("EXTRA_TRACK_INDEX"));
                    if (trackIndex != null) {
                        TracksFiles allTracksFiles = AppState.getInstance().getAllTracksFiles();
                        if (mMapWrapper.getDrawingTrack() == null) {
                            showGraph(allTracksFiles.getTrack(trackIndex));
                        } else {
                            drawOpenedTracksFiles(trackIndex, false, false, null);
                            showGraph(allTracksFiles.getTrack(trackIndex));

                            mMapWrapper.setDrawingTrack(trackIndex);
                        }

                        allTracksFiles.hideAllMarkerInfoWindows(mMapWrapper);
                    }
                } else if (action == 0) {
                    moveCameraToPanoramioPhoto(data);
                } else if (action == 1) {
                    if (!AppState.getInstance().mMainActivity.mReopenTrackFiles
                            && !AppState.getInstance().mMainActivity.mRedrawMarkers
                            && !AppState.getInstance().mMainActivity.mRedrawTracks
                            && !AppState.getInstance().mMainActivity.mReloadWaypointNotification
                            && !AppState.getInstance().mMainActivity.mRegenerateGraphs
                            && !AppState.getInstance().mMainActivity.mRegeneratePreviews
                            && !AppState.getInstance().mMainActivity.mReloadTMSMap
                            && !AppState.getInstance().mMainActivity.mReloadWMSMap
                            && !AppState.getInstance().mMainActivity.mReloadOpenweathermap
                            && !AppState.getInstance().mMainActivity.mReloadGraph) {
                        String dirPath = data.getStringExtra("EXTRA_FILE_PATH");
                        showFileBrowserActivity(dirPath);
                    }
                } else if (action == 2) {
                    closeOpenedFiles();
                }
            }
        } else if ((requestCode == 1004) || (requestCode == 1005)) {
            if (data != null && resultCode == RESULT_OK) {
                int action = data.getIntExtra("EXTRA_ACTION", -1);

                if (action == 100) {
                    if (AppSettings.getInstance().mShowWaypoints) {
                        GlobalTracksFilesIndex trackIndex = GlobalTracksFilesIndex.fromString(data.getStringExtra("EXTRA_WAYPOINT_INDEX"));
                        if (trackIndex != null) {
                            moveCameraToWaypoint(trackIndex);
                        }
                    } else {
                        Dialog.showOkDialog(this, R.string.dialog_cannot_show_waypoint_on_map);
                    }
                } else if (action == 0) {
                    moveCameraToPanoramioPhoto(data);
                } else if (action == 1) {
                    if (!AppState.getInstance().mMainActivity.mReopenTrackFiles
                            && !AppState.getInstance().mMainActivity.mRedrawMarkers
                            && !AppState.getInstance().mMainActivity.mRedrawTracks
                            && !AppState.getInstance().mMainActivity.mReloadWaypointNotification
                            && !AppState.getInstance().mMainActivity.mRegenerateGraphs
                            && !AppState.getInstance().mMainActivity.mRegeneratePreviews
                            && !AppState.getInstance().mMainActivity.mReloadTMSMap
                            && !AppState.getInstance().mMainActivity.mReloadWMSMap
                            && !AppState.getInstance().mMainActivity.mReloadOpenweathermap
                            && !AppState.getInstance().mMainActivity.mReloadGraph) {
                        String dirPath = data.getStringExtra("EXTRA_FILE_PATH");
                        showFileBrowserActivity(dirPath);
                    }
                } else if (action == 2) {
                    closeOpenedFiles();
                }
            }
        } else if (requestCode == 1018) {
            if ((resultCode == RESULT_OK || resultCode == RESULT_CANCELED) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (mSaveScreenshotFile != null) {
                    FileSystem.mkDirs(this, mSaveScreenshotFile.getParentFile());

                    boolean success = false;
                    FileOutputStream fileOutputStream = null;
                    try {
                        fileOutputStream = new FileOutputStream(mSaveScreenshotFile);
                    } catch (Exception ex) {
                    }

                    if (fileOutputStream != null) {
                        try {
                            screenshotImageSave(mSaveScreenshotFile.getAbsolutePath(), fileOutputStream);

                            success = true;
                        } catch (Exception ex) {
                        }
                    }

                    if (!success) {
                        Dialog.showOkDialog(this, R.string.dialog_failure_take_screenshot);
                    }
                }
            }
        } else if (requestCode == 1009) {
            if ((data != null) && (resultCode == RESULT_OK)) {
                Uri treeUri = data.getData();
                int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                if (mSaveScreenshotFile != null) {
                    DocumentFile parentDocFile = FileSystem.createDocumentFileDir(this, treeUri, mSaveScreenshotFile.getParentFile());
                    if (parentDocFile != null) {
                        DocumentFile docFile = null;
                        if (mSaveScreenshotFile.exists()) {
                            docFile = FileSystem.getDocumentFile(this, mSaveScreenshotFile);
                        } else {
                            docFile = parentDocFile.createFile("", mSaveScreenshotFile.getName());
                        }

                        try {
                            screenshotImageSave(mSaveScreenshotFile.getAbsolutePath(), getContentResolver().openOutputStream(docFile.getUri()));
                        } catch (Exception ex) {
                            Dialog.showOkDialog(this, R.string.dialog_failure_take_screenshot);
                        }
                    }
                }
            }
        }

        TTSWrapper.onActivityResult(this, requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (mNavigationDrawerFragment != null && mNavigationDrawerFragment.isDrawerOpen()) {
            mNavigationDrawerFragment.closeDrawer();
        } else {
            if (!showCustomOnBackPressedDialog()) {
                if (AppSettings.getInstance().mShowCloseConfirmation) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    builder.setMessage(String.format(getString(R.string.dialog_quit_confirmation), getString(R.string.app_name)));

                    builder.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });

                    builder.setNegativeButton(getString(R.string.dialog_button_no), null);

                    builder.show();
                } else {
                    if (mDoubleBackToExitPressedOnce) {
                        super.onBackPressed();
                    } else {
                        mDoubleBackToExitPressedOnce = true;
                        Toast.makeText(this, getString(R.string.dialog_press_back_again_to_exit), Toast.LENGTH_SHORT).show();

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mDoubleBackToExitPressedOnce = false;
                            }
                        }, 2000);
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);

        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext()) != 0) {
            return;
        }

        MainApplication.setLanguage(this, getBaseContext());
        updateViewsSizeOrientation();
        setViewsPositions();

        if (newConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mScreenOrientation = Configuration.ORIENTATION_LANDSCAPE;
        } else if (newConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mScreenOrientation = Configuration.ORIENTATION_PORTRAIT;
        }
    }
}
