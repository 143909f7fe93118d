package com.velsarel.android.app.gpxviewer.activity;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;
import com.google.android.gms.maps.model.CameraPosition;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.fragment.SearchResultsFragment;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.OpenedState;
import com.velsarel.android.app.gpxviewer.preference.TrackbookState;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.Billing;
import com.velsarel.android.app.gpxviewer.util.DiskCache;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.view.GaugeView;
import com.velsarel.android.app.gpxviewer.wrapper.RequestPermissionsWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.TTSWrapper;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends MainBaseActivity implements SearchResultsFragment.SearchResultsFragmentListener, SensorEventListener {

    private final static int MENU_ORDER_OPEN = 0;
    private final static int MENU_ORDER_CLOSE = 1;
    private final static int MENU_ORDER_TRACKBOOK = 2;
    private final static int MENU_ORDER_TRACKS = 3;
    private final static int MENU_ORDER_WAYPOINTS = 4;
    private final static int MENU_ORDER_TRACK_PREVIOUS = 5;
    private final static int MENU_ORDER_TRACK_NEXT = 6;
    private final static int MENU_ORDER_TRACK_ALL = 7;
    private final static int MENU_ORDER_SEARCH = 8;
    private final static int MENU_ORDER_MAP_TYPE = 9;
    private final static int MENU_ORDER_MAP_WMS = 11;
    private final static int MENU_ORDER_MAP_OWM = 12;
    private final static int MENU_ORDER_FOLLOW_GPS = 13;
    private final static int MENU_ORDER_ROTATE_MAP = 14;
    private final static int MENU_ORDER_SHOW_WAYPOINTS = 15;
    private final static int MENU_ORDER_SCREENSHOT = 16;
    private final static int MENU_ORDER_TOOLBAR_ACTION_BUTTONS = 17;
    private final static int MENU_ORDER_ADVANCED = 18;

    private final TTSWrapper mTTSWrapper = new TTSWrapper();

    private UpdateGraphGPSMarkerTask mUpdateGraphGPSMarkerOnGraphTask = null;
    private RefreshWeatherTask mRefreshWeatherTask = null;
    private CheckWaypointsTask mCheckWaypointsTask = null;
    private OpenAndDrawTrackFilesTask mOpenAndDrawTrackFilesTask = null;
    private RegenerateTracksTask mRegenerateTracksTask = null;
    private DrawWaypointsTask mDrawWaypointsTask = null;
    private SynchronizeAndDrawTrackbookTask mSynchronizeAndDrawTrackbookTask = null;
    private SearchTracksFilesElementsTask mSearchTracksFilesElementsTask = null;

    private ImageButton mImageButtonFollowGPS = null;
    private RelativeLayout mRelativeLayoutSpeed = null;
    private GaugeView mGaugeViewSpeed = null;
    private TextView mTextViewRotateMap = null;

    private ConnectivityChangeReceiver mConnectivityChangeReceiver = null;
    private MediaPlayer mMediaPlayer = null;
    public Billing mBilling = null;

    private SimpleCallback mCameraFinishCallback = new SimpleCallback() {
        @Override
        public void call() {
            mMapWrapper.setCanUpdateCamera(true);
        }
    };

    private SimpleCallback mCameraCancelCallback = new SimpleCallback() {
        @Override
        public void call() {
            mMapWrapper.setCanUpdateCamera(true);
        }
    };

    private void updateVisibilityFollowGPS(boolean animate) {
        if (AppSettings.getInstance().mFollowGPSPosition) {
            if (animate) {
                if (AppSettings.getInstance().mRotateMap) {
                    if (mTextViewRotateMap.getVisibility() != View.VISIBLE) {
                        mTextViewRotateMap.setAlpha(0.0f);
                        mTextViewRotateMap.setVisibility(View.VISIBLE);
                        mTextViewRotateMap.animate().alpha(1.0f).setDuration(500).setListener(null);
                    }
                } else {
                    if (mTextViewRotateMap.getVisibility() == View.VISIBLE) {
                        mTextViewRotateMap.setAlpha(1.0f);
                        mTextViewRotateMap.animate().alpha(0.0f).setDuration(500).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                getTextViewRotateMap(MainActivity.this).setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {
                                getTextViewRotateMap(MainActivity.this).setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {
                            }
                        });
                    }
                }

                if (mRelativeLayoutSpeed.getVisibility() != View.VISIBLE) {
                    mGaugeViewSpeed.animateSweepAngle();

                    mGaugeViewSpeed.setVisibility(View.VISIBLE);
                    mGaugeViewSpeed.setAlpha(0.0f);
                    mGaugeViewSpeed.setVisibility(View.VISIBLE);
                    mGaugeViewSpeed.animate().alpha(1.0f).setDuration(10).setListener(null);

                    mRelativeLayoutSpeed.setAlpha(0.0f);
                    mRelativeLayoutSpeed.setVisibility(View.VISIBLE);
                    mRelativeLayoutSpeed.animate().alpha(1.0f).setDuration(500).setListener(null);
                }

                if (mImageButtonFollowGPS.getVisibility() == View.VISIBLE) {
                    mImageButtonFollowGPS.setAlpha(1.0f);
                    mImageButtonFollowGPS.animate().alpha(0.0f).setDuration(500).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            getImageButtonFollowGPS(MainActivity.this).setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            getImageButtonFollowGPS(MainActivity.this).setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    });
                }
            } else {
                mTextViewRotateMap.setVisibility(AppSettings.getInstance().mRotateMap ? View.VISIBLE : View.GONE);

                mGaugeViewSpeed.setVisibility(View.VISIBLE);

                mRelativeLayoutSpeed.setVisibility(View.VISIBLE);

                mImageButtonFollowGPS.setVisibility(View.GONE);
            }
        } else {
            if (animate) {
                if (mTextViewRotateMap.getVisibility() == View.VISIBLE) {
                    mTextViewRotateMap.setAlpha(1.0f);
                    mTextViewRotateMap.animate().alpha(0.0f).setDuration(500).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            getTextViewRotateMap(MainActivity.this).setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            getTextViewRotateMap(MainActivity.this).setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    });
                }

                if (mRelativeLayoutSpeed.getVisibility() == View.VISIBLE) {
                    mGaugeViewSpeed.setAlpha(1.0f);
                    mGaugeViewSpeed.animate().alpha(0.0f).setDuration(500).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            getGaugeViewSpeed(MainActivity.this).setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            getGaugeViewSpeed(MainActivity.this).setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    });

                    mRelativeLayoutSpeed.setAlpha(1.0f);
                    mRelativeLayoutSpeed.animate().alpha(0.0f).setDuration(500).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            getRelativeLayoutSpeed(MainActivity.this).setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            getRelativeLayoutSpeed(MainActivity.this).setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    });
                }

                if (AppSettings.getInstance().mShowFollowGPSButton) {
                    if (mImageButtonFollowGPS.getVisibility() != View.VISIBLE) {
                        mImageButtonFollowGPS.setAlpha(0.0f);
                        mImageButtonFollowGPS.setVisibility(View.VISIBLE);
                        mImageButtonFollowGPS.animate().alpha(1.0f).setDuration(500).setListener(null);
                    }
                } else {
                    mImageButtonFollowGPS.setVisibility(View.GONE);
                }
            } else {
                mTextViewRotateMap.setVisibility(View.GONE);

                mGaugeViewSpeed.setVisibility(View.GONE);

                mRelativeLayoutSpeed.setVisibility(View.GONE);

                if (AppSettings.getInstance().mShowFollowGPSButton) {
                    mImageButtonFollowGPS.setVisibility(View.VISIBLE);
                } else {
                    mImageButtonFollowGPS.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MainApplication.setLanguage(this, base);
    }

    public boolean canExecuteDrawWaypoints() {
        return mDrawWaypointsTask == null || mDrawWaypointsTask.getStatus() != AsyncTask.Status.RUNNING;
    }

    public boolean canExecuteOpenAndDrawTrackFiles() {
        return mOpenAndDrawTrackFilesTask == null || mOpenAndDrawTrackFilesTask.getStatus() != AsyncTask.Status.RUNNING;
    }

    public boolean canExecuteRegenerateTracks() {
        return mRegenerateTracksTask == null || mRegenerateTracksTask.getStatus() != AsyncTask.Status.RUNNING;
    }

    public boolean canExecuteSynchronizeAndDrawTrackbook() {
        return mSynchronizeAndDrawTrackbookTask == null || mSynchronizeAndDrawTrackbookTask.getStatus() != AsyncTask.Status.RUNNING;
    }

    public boolean canOpenFilesFromIntent(Intent intent) {
        return ((Intent.ACTION_VIEW.equals(intent.getAction())) && (intent.getData() != null) && (intent.getData().getPath() != null))
                || ((Intent.ACTION_SEND.equals(intent.getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) &&
                ((intent.getStringExtra(Intent.EXTRA_TEXT) != null) || ((intent.getExtras() != null) && (intent.getExtras().get(Intent.EXTRA_STREAM) != null))));
    }

    public void checkTTSData() {
        // Check the availability of text to speech data
        mTTSWrapper.checkData(this, false);
    }

    @Override
    public void cleanup() {
        super.cleanup();

        if (mOpenAndDrawTrackFilesTask != null) {
            mOpenAndDrawTrackFilesTask.cancel(true);
            mOpenAndDrawTrackFilesTask = null;
        }

        if (mRegenerateTracksTask != null) {
            mRegenerateTracksTask.cancel(true);
            mRegenerateTracksTask = null;
        }

        if (mDrawWaypointsTask != null) {
            mDrawWaypointsTask.cancel(true);
            mDrawWaypointsTask = null;
        }

        if (mSynchronizeAndDrawTrackbookTask != null) {
            mSynchronizeAndDrawTrackbookTask.cancel(true);
            mSynchronizeAndDrawTrackbookTask = null;
        }

        if (mSearchTracksFilesElementsTask != null) {
            mSearchTracksFilesElementsTask.cancel(true);
            mSearchTracksFilesElementsTask = null;
        }

        AppSettings.destroyInstance();
        AppState.destroyInstance();
        TrackbookState.destroyInstance();
        OpenedState.destroyInstance();
        Unit.destroyInstance();
        DiskCache.cleanMapImagesShareDir(this);

        if (mBilling != null) {
            mBilling.deinit();
        }

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }

        if (mUpdateGraphGPSMarkerOnGraphTask != null) {
            updateGraphGPSMarkerOnGraphStop();
        }

        if (mRefreshWeatherTask != null) {
            refreshWeatherStop();
        }

        if (mCheckWaypointsTask != null) {
            checkWaypointsStop();
        }

        if (mConnectivityChangeReceiver != null) {
            unregisterReceiver(mConnectivityChangeReceiver);
        }

        deinitTTS();
    }

    public void clearStateRegenerateTracks() {
        AppState.getInstance().mGraphActivity.mShowOptionsChanged = false;
        AppState.getInstance().mTrackColorsActivity.mTrackColorsChanged = false;
        AppState.getInstance().mTrackIconsActivity.mIconsChanged = false;
        AppState.getInstance().mWaypointIconsActivity.mSymbolsChanged = false;

        AppState.getInstance().mMainActivity.mRegenerateGraphs = false;
        AppState.getInstance().mMainActivity.mRegeneratePreviews = false;
        AppState.getInstance().mMainActivity.mRedrawTracks = false;
        AppState.getInstance().mMainActivity.mRedrawMarkers = false;
    }

    @Override
    public void closeOpenedFiles() {
        // Stop checking waypoints
        checkWaypointsStop();

        // Stop text to speech synthesis
        deinitTTS();

        // Hide graph if needed
        if (mMapWrapper.isInited() && OpenedState.getInstance().getTracksFiles().getTrackIndex(mMapWrapper.getShowingGraphTrack()) != null) {
            hideGraph();
        }

        // Clear opened state
        OpenedState.getInstance().clearState(mMapWrapper);

        // Stop updating location if not needed anymore
        if (!isLocationUpdatesNeeded()) {
            stopLocationUpdates();
        }

        // Clear list of last removed tracks and files
        AppSettings.getInstance().clearLastOpenedFilesRemoved();

        // Clear opened files in file browser
        AppState.getInstance().mFileBrowserActivity.setOpenedFiles(new ArrayList<String>(), false);

        // Unselect
        if (mMapWrapper.isInited()) {
            mMapWrapper.setDrawingTrack(null);
            mMapWrapper.setLastClickedTrack(null);
            mMapWrapper.setLastClickedWaypoint(null);
        }

        // Hide off track warning
        if (isShowingOffTrackWarning()) {
            hideOffTrackWarning();
        }

        // Clear current info activities
        AppState.getInstance().mTrackInfoActivity.mCurrent = null;
        AppState.getInstance().mWaypointInfoActivity.mCurrent = null;

        setMapPadding();
        generateLineDataLegend();

        // Request garbage collection
        System.gc();

        super.closeOpenedFiles();
    }

    public void deinitTTS() {
        if (!AppSettings.getInstance().mFollowGPSPosition && (!AppSettings.getInstance().mWaypointNotification || (AppState.getInstance().getNavigableTracksFiles().getWaypointsCount() <= 0))) {
            mTTSWrapper.deinit();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (AppSettings.getInstance().mVolumeButtonsAsZoom) {
                    if (action == KeyEvent.ACTION_UP && mMapWrapper != null) {
                        CameraPosition pos = mMapWrapper.getCameraPosition();
                        if (pos != null) {
                            float newZoom = pos.zoom + 1.0f;
                            CameraPosition newPos = CameraPosition.builder().target(pos.target).zoom(newZoom).tilt(pos.tilt).bearing(pos.bearing).build();
                            mMapWrapper.animateCamera(newPos, 300, false, mCameraFinishCallback, mCameraCancelCallback);
                        }
                    }
                    return true;
                }
                return false;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (AppSettings.getInstance().mVolumeButtonsAsZoom) {
                    if (action == KeyEvent.ACTION_UP && mMapWrapper != null) {
                        CameraPosition pos = mMapWrapper.getCameraPosition();
                        if (pos != null) {
                            float newZoom = pos.zoom - 1.0f;
                            CameraPosition newPos = CameraPosition.builder().target(pos.target).zoom(newZoom).tilt(pos.tilt).bearing(pos.bearing).build();
                            mMapWrapper.animateCamera(newPos, 300, false, mCameraFinishCallback, mCameraCancelCallback);
                        }
                    }
                    return true;
                }
                return false;
        }

        return super.dispatchKeyEvent(event);
    }

    public class ConnectivityChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((System.currentTimeMillis() - AppSettings.getInstance().mLastWeatherRefreshTime) >= 1000 * 60 * 30) {
                invokeRefreshWeather(MainActivity.this);
            }
        }
    }

    @Override
    public void doToolbarAction(View view, int order) {
        super.doToolbarAction(view, order);

        switch (order) {
            case MENU_ORDER_OPEN:
                openFiles();
                break;
            case MENU_ORDER_CLOSE:
                closeOpenedFiles();
                break;

            case MENU_ORDER_TRACKBOOK:
                showTrackbookDialog();
                break;
            case MENU_ORDER_TRACKS:
                showTracksListActivity();
                break;
            case MENU_ORDER_WAYPOINTS:
                showWaypointsListActivity();
                break;
            case MENU_ORDER_TRACK_PREVIOUS:
                switchTrackPrev();
                break;
            case MENU_ORDER_TRACK_NEXT:
                switchTrackNext();
                break;
            case MENU_ORDER_TRACK_ALL:
                switchTracksAll();
                break;

            case MENU_ORDER_SCREENSHOT:
                final CharSequence[] items = {
                        getString(R.string.dialog_save),
                        getString(R.string.dialog_save_to),
                        getString(R.string.dialog_share)
                };

                AlertDialog.Builder builderScreenshot = new AlertDialog.Builder(this);
                builderScreenshot.setTitle(getString(R.string.main_activity_menu_take_screenshot));
                builderScreenshot.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0) {
                            // Get the whole file path with name
                            final String filePath = AppSettings.getInstance().mScreenshotsDir + File.separator + FileSystem.getMapScreenshotName();

                            final RequestPermissionsWrapper.OnPermissionListener onPermissionListener = new RequestPermissionsWrapper.OnPermissionListener() {
                                @Override
                                public void onPermission() {
                                    if (!AppSettings.getInstance().isDirsSet()) {
                                        AppSettings.getInstance().setDefaultDirs(true);
                                    }

                                    // Save
                                    invokeScreenshotImageSave(MainActivity.this, filePath);
                                }
                            };

                            if (Build.VERSION.SDK_INT >= 30) {
                                if (!Environment.isExternalStorageManager()) {
                                    try {
                                        Intent intentPerm = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                                        intentPerm.setData(Uri.fromParts("package", "com.velsarel.android.app.gpxviewer", null));
                                        startActivityForResult(intentPerm, 1018);
                                        setSaveScreenshotFile(MainActivity.this, new File(filePath));
                                    } catch (Exception e) {
                                        // Ignore
                                    }
                                } else {
                                    onPermissionListener.onPermission();
                                }
                            } else {
                                mRequestPermissionsWrapper.requestReadWriteStoragePermission(MainActivity.this, onPermissionListener, null, onPermissionListener);
                            }
                        } else if (item == 1) {
                            invokeScreenshotImageSaveTo(MainActivity.this);
                        } else if (item == 2) {
                            invokeScreenshotImageShare(MainActivity.this);
                        }
                    }
                });
                builderScreenshot.show();
                break;
            case MENU_ORDER_SEARCH:
                showSearchTracksFilesElements();
                break;
            case MENU_ORDER_MAP_TYPE:
                setNextTMSMapType();
                switchMapType();
                break;
            case MENU_ORDER_MAP_WMS:
                showWMSDialog();
                break;
            case MENU_ORDER_MAP_OWM:
                showOpenWeatherMapDialog();
                break;
            case MENU_ORDER_FOLLOW_GPS:
                toggleFollowGPS();
                break;
            case MENU_ORDER_ROTATE_MAP:
                toggleRotateMap();
                break;
            case MENU_ORDER_SHOW_WAYPOINTS:
                AppSettings.getInstance().mShowWaypoints = !AppSettings.getInstance().mShowWaypoints;
                executeDrawWaypoints(AppSettings.getInstance().mShowWaypoints);
                break;

            case MENU_ORDER_TOOLBAR_ACTION_BUTTONS:
                showToolbarActionButtonsActivity();
                break;

            case MENU_ORDER_ADVANCED:
                if (view != null) {
                    try {
                        PopupMenu popup = new PopupMenu(this, view);
                        popup.inflate(R.menu.main_action);
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                doToolbarAction(null, item.getOrder());
                                return true;
                            }
                        });

                        int color = AppSettings.getInstance().getColor(R.attr.default_text_primary);
                        Menu menu = popup.getMenu();
                        for (int i = 0; i < menu.size(); ++i) {
                            MenuItem item = menu.getItem(i);
                            Drawable drawable = item.getIcon();
                            drawable.mutate();
                            Util.setColorFilter(drawable, color);
                        }

                        refreshMenuAction(menu);
                        Util.showPopupMenuWithIcons(this, (MenuBuilder) menu, view);
                    } catch (NoClassDefFoundError e) {
                        // Ignore
                    }
                }
                break;

            default:
                break;
        }

        refreshToolbarActionButtons();
        refreshNavigationDrawerFragmentItems();
    }
}
