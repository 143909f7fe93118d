package com.velsarel.android.app.gpxviewer.activity;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserFilterType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackFileType;
import com.velsarel.android.app.gpxviewer.fragment.NavigationDrawerFragment;
import com.velsarel.android.app.gpxviewer.fragment.SearchResultsFragment;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.parser.TracksFileParserMultiple;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.OpenedState;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.FileBrowserFilterTypeFiles;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.Graph;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.io.File;
import java.util.ArrayList;
import lecho.lib.hellocharts.view.LineChartView;

@SuppressWarnings("deprecation")
public class MainActivity extends MainBaseActivity implements SearchResultsFragment.SearchResultsFragmentListener, SensorEventListener {

    // Fragments for Activity
    public NavigationDrawerFragment mNavigationDrawerFragment;            // Navigation drawer fragment

    // Activity Views
    public ImageView mImageViewTrackNameBorder = null;
    public TextView mTextViewTrackName = null;
    private ImageView mImageViewGoogleMapLocationButton = null;            // Google map location button

    // Activity variables
    private LineChartView mGraph = null;                                // Showing of graph
    private RelativeLayout mRelativeLayoutOpenWeatherMapLegend = null;    // Legend for OpenWeatherMap map data
    private RelativeLayout mRelativeLayoutLineDataLegend = null;          // Legend for LineData graph data

    public boolean mIsTouchingGraph = false;
    public boolean mIsActivityInForeground = false;

    private FollowGPSLocationChangedCallback mFollowGPSLocationChangedCallback = new FollowGPSLocationChangedCallback() {
    };

    // Additional classes

    public interface OnCancelAsyncTaskListener {
        boolean onCancel();
    }

    public interface OnUpdateAsyncTaskListener {
        void onUpdate(String message);
    }

    public ArrayList<String> openTrackFiles(final ArrayList<String> filePaths, final boolean dontCloseOpenedFiles, final boolean loadingAtStartup, final OnUpdateAsyncTaskListener onUpdateListener, final OnCancelAsyncTaskListener onCancelListener) {
        final ArrayList<String> loadedFilePaths = new ArrayList<>();
        final TracksFiles oldTracksFiles = OpenedState.getInstance().getTracksFiles();
        final TracksFiles newTracksFiles = OpenedState.createNewTracksFiles();

        // And now parse them
        String unsuccessfullMessage = getString(R.string.dialog_open_files_failure_not_opened);
        TracksFileParserMultiple parser = new TracksFileParserMultiple(this);
        int loadingFileNumber = 1;
        for (String openedFilePath : filePaths) {
            // Remove whitespace from start or end of string
            String filePath = openedFilePath.trim();

            // Check if thread was cancelled and return null if yes
            if (onCancelListener != null && onCancelListener.onCancel()) {
                return null;
            }

            // Notify listener about update of openTrackFiles (loading files)
            if (onUpdateListener != null) {
                String message = String.format(getString(R.string.dialog_opening_file), loadingFileNumber, filePaths.size());
                onUpdateListener.onUpdate(message);
            }
            loadingFileNumber++;

            if (FileBrowserFilterTypeFiles.filePathContainsFilterType(FileBrowserFilterType.TRACKS, filePath)) {
                File file = new File(filePath);
                try {
                    TracksFile trackFile = parser.parseTracksFile(file, FileSystem.isTracksFileZipped(filePath), true);
                    if (trackFile.mFileType != TrackFileType.NONE) {
                        if (trackFile.mTracks.size() > 0 || trackFile.mWaypoints.size() > 0) {
                            newTracksFiles.mTracksFiles.add(trackFile);
                            loadedFilePaths.add(filePath);
                        } else if (filePaths.size() == 1) {
                            unsuccessfullMessage = getString(R.string.dialog_open_files_failure_no_track_route_waypoint_found);
                        }
                    } else if (filePaths.size() == 1) {
                        unsuccessfullMessage = getString(R.string.dialog_open_files_failure_invalid_file);
                    }
                } catch (OutOfMemoryError e) {
                    unsuccessfullMessage = String.format(getString(R.string.dialog_out_of_memory_error), getString(R.string.app_name));
                }
            } else if (filePaths.size() == 1) {
                unsuccessfullMessage = getString(R.string.dialog_open_files_failure_invalid_file);
            }
        }

        // Check if thread was cancelled and return null if yes
        if (onCancelListener != null && onCancelListener.onCancel()) {
            return null;
        }

        // Save sizes to variables for use in runOnUiThread
        final int filePathsSize = filePaths.size();
        final int loadedFilePathsSize = loadedFilePaths.size();

        if (loadedFilePathsSize > 0) {
            // Fix empty track names
            newTracksFiles.fixTrackNames(this);

            // Check if thread was cancelled and return null if yes
            if (onCancelListener != null && onCancelListener.onCancel()) {
                return null;
            }

            // Notify listener about update of openTrackFiles (generating graphs)
            if (onUpdateListener != null) {
                onUpdateListener.onUpdate(getString(R.string.dialog_generating_graphs));
            }

            // Generate graphs for all tracks
            try {
                if (AppSettings.getInstance().mShowTrackGraph) {
                    newTracksFiles.generateGraphs(this);
                }
            } catch (OutOfMemoryError e) {
                // Ignore it
            }

            // Check if thread was cancelled and return null if yes
            if (onCancelListener != null && onCancelListener.onCancel()) {
                return null;
            }

            // Notify listener about update of openTrackFiles (generating previews)
            if (onUpdateListener != null) {
                onUpdateListener.onUpdate(getString(R.string.dialog_generating_previews));
            }

            // Generate previews for all tracks
            try {
                if (AppSettings.getInstance().mShowTrackPreview) {
                    if (dontCloseOpenedFiles) {
                        newTracksFiles.generatePreviews(this, OpenedState.getInstance().getTracksFiles().getTracksCount());
                    } else {
                        newTracksFiles.generatePreviews(this);
                    }
                }
            } catch (OutOfMemoryError e) {
                // Ignore it
            }
        }

        // Check if thread was cancelled and return null if yes
        if (onCancelListener != null && onCancelListener.onCancel()) {
            return null;
        }

        final String finalUnsuccessfullMessage = unsuccessfullMessage;
        runOnUiThread(new Runnable() {
            public void run() {
                if (loadedFilePathsSize > 0) {
                    if (filePathsSize > 1) {
                        Toast.makeText(MainActivity.this, String.format(getString(R.string.dialog_multiple_files_opened), loadedFilePathsSize, filePathsSize, newTracksFiles.getTracksCount(), newTracksFiles.getWaypointsCount()), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(MainActivity.this, String.format(getString(R.string.dialog_single_file_opened), newTracksFiles.getTracksCount(), newTracksFiles.getWaypointsCount()), Toast.LENGTH_LONG).show();
                    }

                    // Set visibility of all new tracks files to true and save these changes to cache if not load at startup
                    if (!loadingAtStartup) {
                        for (TracksFile trackFile : newTracksFiles.mTracksFiles) {
                            // Change visibility to true
                            trackFile.mTracksVisible = true;
                            trackFile.mWaypointsVisible = true;
                            trackFile.setAllTracksVisible(true);
                            trackFile.setAllWaypointsVisible(true);

                            // Save changes to cache
                            trackFile.saveToCache(MainActivity.this, false);
                        }
                    }

                    // Set new tracks files
                    if (oldTracksFiles != null) {
                        if (dontCloseOpenedFiles) {
                            oldTracksFiles.mTracksFiles.addAll(newTracksFiles.mTracksFiles);
                            OpenedState.getInstance().setTracksFiles(oldTracksFiles);
                        } else {
                            oldTracksFiles.clear(mMapWrapper);
                            OpenedState.getInstance().setTracksFiles(newTracksFiles);
                        }
                    } else {
                        OpenedState.getInstance().setTracksFiles(newTracksFiles);
                    }
                    if (!loadingAtStartup) {
                        AppSettings.getInstance().clearLastOpenedFilesRemoved();
                    }
                    AppState.getInstance().mFileBrowserActivity.setOpenedFiles(loadedFilePaths, dontCloseOpenedFiles);

                    generateLineDataLegend();
                } else {
                    Toast.makeText(MainActivity.this, finalUnsuccessfullMessage, Toast.LENGTH_LONG).show();

                    // Restore old tracks files as current tracks files
                    OpenedState.getInstance().setTracksFiles(oldTracksFiles);
                    if (OpenedState.getInstance().getTracksFiles().mTracksFiles.size() == 0) {
                        if (!dontCloseOpenedFiles) {
                            AppState.getInstance().mFileBrowserActivity.mOpenedFiles.clear();
                        }
                    }
                }
            }
        });

        return loadedFilePaths;
    }

    public void refreshMenuAction(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            if (menuItem.getItemId() == R.id.menu_follow_gps) {
                if (AppSettings.getInstance().mFollowGPSPosition) {
                    menuItem.setTitle(R.string.main_activity_menu_unfollow_gps);
                } else {
                    menuItem.setTitle(R.string.main_activity_menu_follow_gps);
                }
            } else if (menuItem.getItemId() == R.id.menu_rotate_map) {
                if (AppSettings.getInstance().mRotateMap) {
                    menuItem.setTitle(R.string.main_activity_menu_unrotate_map);
                } else {
                    menuItem.setTitle(R.string.main_activity_menu_rotate_map);
                }
            } else if (menuItem.getItemId() == R.id.menu_waypoints) {
                if (AppSettings.getInstance().mShowWaypoints) {
                    menuItem.setTitle(R.string.main_activity_menu_hide_waypoints);
                } else {
                    menuItem.setTitle(R.string.main_activity_menu_show_waypoints);
                }
            }
        }
    }

    public void refreshNavigationDrawerFragmentItems() {
        mNavigationDrawerFragment.refreshItems();
    }

    public void refreshToolbarActionButtons() {
        for (int i = 0; i < AppSettings.getInstance().mToolbarActionButtons.size(); i++) {
            setToolbarActionButton(i, AppSettings.getInstance().mToolbarActionButtons.get(i));
        }
    }

    public void setCameraSouthwestNortheast(LatLng southwest, LatLng northeast) {
        if (southwest != null && northeast != null) {
            mMapWrapper.setCanUpdateCamera(false);

            final float cameraPositionTilt;
            if (mMapWrapper.getCameraPosition() != null) {
                cameraPositionTilt = mMapWrapper.getCameraPosition().tilt;
            } else {
                cameraPositionTilt = 0;
            }

            SimpleCallback callbackFinish = new SimpleCallback() {
                @Override
                public void call() {
                    if (cameraPositionTilt != 0) {
                        mMapWrapper.stopCameraAnimation();

                        CameraPosition cameraPositionNew = mMapWrapper.getCameraPosition();
                        if (cameraPositionNew != null) {
                            cameraPositionNew = new CameraPosition(cameraPositionNew.target, cameraPositionNew.zoom, cameraPositionTilt, 0.0F);
                            mMapWrapper.animateCamera(cameraPositionNew, -1, false, getCameraFinishCallback(MainActivity.this), getCameraCancelCallback(MainActivity.this));
                        } else {
                            getCameraFinishCallback(MainActivity.this).call();
                        }
                    } else {
                        getCameraFinishCallback(MainActivity.this).call();
                    }
                }
            };
            SimpleCallback callbackCancel = new SimpleCallback() {
                @Override
                public void call() {
                    getCameraCancelCallback(MainActivity.this).call();
                }
            };

            android.graphics.Point mapSize = getMapSize();
            int boundsPadding = Util.dpToPx(Util.getDisplayMetrics(this), 30);

            if (!southwest.equals(northeast) && northeast.latitude > southwest.latitude && northeast.longitude > southwest.longitude) {
                mMapWrapper.stopCameraAnimation();
                LatLngBounds bounds = new LatLngBounds(southwest, northeast);
                mMapWrapper.animateCamera(bounds, mapSize.x, mapSize.y, boundsPadding, -1, false, callbackFinish, callbackCancel);
            } else {
                mMapWrapper.stopCameraAnimation();
                if (northeast.latitude < southwest.latitude || northeast.longitude < southwest.longitude) {
                    LatLng southwestNew = southwest;
                    LatLng northeastNew = northeast;
                    if (northeast.latitude < southwest.latitude) {
                        southwestNew = new LatLng(northeast.latitude, southwestNew.longitude);
                        northeastNew = new LatLng(southwest.latitude, northeastNew.longitude);
                    }
                    if (northeast.longitude < southwest.longitude) {
                        southwestNew = new LatLng(southwestNew.latitude, northeast.longitude);
                        northeastNew = new LatLng(northeastNew.latitude, southwest.longitude);
                    }
                    LatLngBounds bounds = new LatLngBounds(southwestNew, northeastNew);
                    mMapWrapper.animateCamera(bounds, mapSize.x, mapSize.y, boundsPadding, -1, false, callbackFinish, callbackCancel);
                } else {
                    mMapWrapper.animateCamera(southwest, -1, false, callbackFinish, callbackCancel);
                }
            }
        }
    }

    public void setCanUpdateCameraExt(boolean canUpdateCameraExt) {
        mMapWrapper.setCanUpdateCameraExt(canUpdateCameraExt);
    }

    public void setIsActivityInForeground(boolean isActivityInForeground) {
        mIsActivityInForeground = isActivityInForeground;
        if (isActivityInForeground) {
            mFollowGPSLocationChangedCallback.setUpdateCameraCooldownEnabled(true);
        }
    }

    public void setIsTouchingGraph(boolean isTouchingGraph) {
        mIsTouchingGraph = isTouchingGraph;

        if (!isTouchingGraph) {
            mFollowGPSLocationChangedCallback.setUpdateCameraCooldownEnabled(true);
        }
    }

    public void setMapPadding() {
        if (mMapWrapper.isInited()) {
            // Set map padding
            int topHeight = getTopHeight();
            int bottomHeight = getBottomHeight();

            // Move Google map location button
            if (mImageViewGoogleMapLocationButton != null) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mImageViewGoogleMapLocationButton.getLayoutParams();
                layoutParams.topMargin = topHeight + Util.dpToPx(Util.getDisplayMetrics(this), 12);
                mImageViewGoogleMapLocationButton.setLayoutParams(layoutParams);
            }

            mMapWrapper.setPadding(new Rect(0, topHeight, 0, bottomHeight));
        }
    }

    public void setTrackNameMargin() {
        int topHeight = getActionBarHeight();
        if (topHeight <= 0) {
            mImageViewTrackNameBorder.setVisibility(View.GONE);
        } else {
            mImageViewTrackNameBorder.setVisibility(View.VISIBLE);
        }

        // Move border of track name
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mImageViewTrackNameBorder.getLayoutParams();
        layoutParams.topMargin = topHeight;
        mImageViewTrackNameBorder.setLayoutParams(layoutParams);

        // Move track name text
        layoutParams = (RelativeLayout.LayoutParams) mTextViewTrackName.getLayoutParams();
        layoutParams.topMargin = topHeight;
        mTextViewTrackName.setLayoutParams(layoutParams);

        mNavigationDrawerFragment.setMargin(topHeight);
    }

    public void setViewsPositions() {
        setMapPadding();
        setFlavorSpecificViewsPositions();

        // REPEAT the same process after 2s
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setMapPadding();
                setFlavorSpecificViewsPositions();
            }
        }, 2000);

        setTrackNameMargin();
    }

    @Override
    public boolean showCustomOnBackPressedDialog() {
        if (super.showCustomOnBackPressedDialog()) {
            return true;
        } else if (AppSettings.getInstance() != null && !AppSettings.getInstance().mRateDialogShowed && AppSettings.getInstance().mApplicationLaunchCount >= 5) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(String.format(getString(R.string.dialog_quit_rate), getString(R.string.app_name)));
            builder.setPositiveButton(getString(R.string.dialog_button_rate_it), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppSettings.getInstance().mRateDialogShowed = true;
                    Util.openPlayStore(MainActivity.this, "com.velsarel.android.app.gpxviewer", 0);
                    MainActivity.this.finish();
                }
            });
            builder.setNegativeButton(getString(R.string.dialog_button_no_thanks), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppSettings.getInstance().mRateDialogShowed = true;
                    MainActivity.this.finish();
                }
            });
            builder.show();
            return true;
        }

        return false;
    }

    public void showGoogleMapLocationButton() {
        if (mImageViewGoogleMapLocationButton != null) {
            if (mImageViewGoogleMapLocationButton.getVisibility() != View.VISIBLE) {
                mImageViewGoogleMapLocationButton.setVisibility(View.VISIBLE);
            }
        }
    }

    public void showGraph(Track track) {
        showGraph(track, true);
    }

    public void showLineDataLegend() {
        if (mRelativeLayoutLineDataLegend != null) {
            if (mRelativeLayoutLineDataLegend.getVisibility() != View.VISIBLE) {
                mRelativeLayoutLineDataLegend.setVisibility(View.VISIBLE);
            }
        }
    }

    public void showOpenWeatherMapLegend() {
        if (mRelativeLayoutOpenWeatherMapLegend != null) {
            if (mRelativeLayoutOpenWeatherMapLegend.getVisibility() != View.VISIBLE) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mRelativeLayoutOpenWeatherMapLegend.getLayoutParams();
                layoutParams.topMargin = getTopHeight();
                mRelativeLayoutOpenWeatherMapLegend.setLayoutParams(layoutParams);

                mRelativeLayoutOpenWeatherMapLegend.setVisibility(View.VISIBLE);
            }
        }
    }

    public void showSearchTracksFilesElements() {
        Dialog.showSearchDialog(this, new SimpleCallbackParam<Dialog.SearchDialogOptions>() {
            @Override
            public void call(Dialog.SearchDialogOptions searchDialogOptions) {
                if (!searchDialogOptions.mSearchText.equals("") && searchDialogOptions.mSearchElementsFlag > 0 &&
                        (getSearchTracksFilesElementsTask(MainActivity.this) == null || getSearchTracksFilesElementsTask(MainActivity.this).getStatus() != AsyncTask.Status.RUNNING)) {
                    LatLng currentCenter = new LatLng(0, 0);
                    CameraPosition cameraPosition = MainActivity.this.mMapWrapper.getCameraPosition();
                    if (cameraPosition != null) {
                        currentCenter = cameraPosition.target;
                    }
                    setSearchTracksFilesElementsTask(MainActivity.this, new SearchTracksFilesElementsTask(currentCenter));
                    getSearchTracksFilesElementsTask(MainActivity.this).execute(searchDialogOptions);
                }
            }
        });
    }

    public void showTrackName(GlobalTracksFilesIndex globalTrackFileIndex) {
        final TracksFiles tracksFiles = AppState.getInstance().getAllTracksFiles();
        final int tracksCount = tracksFiles.getTracksCount(false);
        if (globalTrackFileIndex == null) {
            if (tracksCount == 1) {
                Track track = null;
                GlobalTracksFilesIndex tfIndex = tracksFiles.getTrackFirstIndex();
                while (tfIndex != null) {
                    track = tracksFiles.getTrack(tfIndex);
                    TracksFile tracksFile = tracksFiles.getTracksFileForTrack(track);
                    if (track != null) {
                        if (track.mVisible && tracksFile.mTracksVisible) {
                            break;
                        }
                    } else {
                        break;
                    }
                    tfIndex = tracksFiles.getTrackNextIndex(tfIndex);
                }
                mTextViewTrackName.setText(track != null ? track.mName : "");
            } else if (tracksCount > 1) {
                mTextViewTrackName.setText(String.format(getString(R.string.main_activity_track_route_name_all_track_routes), tracksCount));
            } else {
                mTextViewTrackName.setText("");
            }
        } else if (tracksFiles.getTrack(globalTrackFileIndex) != null) {
            mTextViewTrackName.setText(tracksFiles.getTrack(globalTrackFileIndex).mName);
        }

        if (AppSettings.getInstance().mShowTrackName && mTextViewTrackName.getText() != null && !mTextViewTrackName.getText().toString().equals("")) {
            mTextViewTrackName.setVisibility(View.VISIBLE);
            setViewsPositions();
        } else {
            mTextViewTrackName.setVisibility(View.INVISIBLE);
        }

        mTextViewTrackName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tracksFiles.getTracksCount() > 0) {
                    moveCameraToTrackWithWaypoints(mMapWrapper.getDrawingTrack());
                }
            }
        });
    }

    public void updateGraph(Track track) {
        if (track == mMapWrapper.getShowingGraphTrack()) {
            if (track.mTrackPoints.size() % 1000 == 0) { // Redraw the whole graph every 1000 points
                Graph.showGraph(this, track, mGraph, AppSettings.getInstance().mTrackMapGraphData, -1, true);
            } else { // Otherwise only update the existing graph
                Graph.updateGraph(track, mGraph, mMapWrapper.getShowingGraphData());
            }
        }
    }

    public void updateMapType(final boolean invokeClearTilesCache, final boolean saveCurrentCameraPosition, final boolean forceUpdate, final SimpleCallback callbackUpdate) {
        if (!mMapWrapper.isInited()) {
            return;
        }

        SimpleCallback callbackUpdateStart = new SimpleCallback() {
            @Override
            public void call() {
                invokeRefreshWeatherStart(MainActivity.this);
            }
        };
        SimpleCallback callbackUpdateStop = new SimpleCallback() {
            @Override
            public void call() {
                invokeRefreshWeatherStop(MainActivity.this);
            }
        };

        mMapWrapper.updateMapType(invokeClearTilesCache, saveCurrentCameraPosition, forceUpdate, callbackUpdateStart, callbackUpdateStop, callbackUpdate);

        setMapPadding();
    }

}
