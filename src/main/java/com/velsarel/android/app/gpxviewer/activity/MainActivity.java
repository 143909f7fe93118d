package com.velsarel.android.app.gpxviewer.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriPermission;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.mapzen.pelias.PeliasService;
import com.mapzen.pelias.gson.Feature;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.callback.OnScreenshotReadyCallback;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.enumeration.DistanceUnits;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserFilterType;
import com.velsarel.android.app.gpxviewer.enumeration.OffTrackWarningVoiceNotificationType;
import com.velsarel.android.app.gpxviewer.enumeration.TMSMapType;
import com.velsarel.android.app.gpxviewer.enumeration.ThemeType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackFileType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackGraphXAxis;
import com.velsarel.android.app.gpxviewer.enumeration.TrackLineDataGradientMode;
import com.velsarel.android.app.gpxviewer.enumeration.WaypointNotificationVoiceNotificationType;
import com.velsarel.android.app.gpxviewer.fragment.FileBrowserChooserDialogFragment;
import com.velsarel.android.app.gpxviewer.fragment.FileBrowserFragment;
import com.velsarel.android.app.gpxviewer.fragment.NavigationDrawerFragment;
import com.velsarel.android.app.gpxviewer.fragment.SearchResultsFragment;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.OpenWeatherMapProvider;
import com.velsarel.android.app.gpxviewer.model.Point;
import com.velsarel.android.app.gpxviewer.model.ToolbarActionButton;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TrackPoint;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.model.WMSProvider;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.parser.TracksFileParserMultiple;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.OpenedState;
import com.velsarel.android.app.gpxviewer.preference.TrackbookState;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.Billing;
import com.velsarel.android.app.gpxviewer.util.Connectivity;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.DiskCache;
import com.velsarel.android.app.gpxviewer.util.FileBrowserFilterTypeFiles;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.Graph;
import com.velsarel.android.app.gpxviewer.util.MapMarker;
import com.velsarel.android.app.gpxviewer.util.Network;
import com.velsarel.android.app.gpxviewer.util.TLSSocketFactory;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.view.GaugeView;
import com.velsarel.android.app.gpxviewer.view.StrokeTextView;
import com.velsarel.android.app.gpxviewer.wrapper.MapWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.MarkerOptionsWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.MarkerWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.PolylineOptionsWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.PolylineWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.RequestPermissionsWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.TTSWrapper;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import javax.net.ssl.HttpsURLConnection;
import lecho.lib.hellocharts.computator.ChartComputator;
import lecho.lib.hellocharts.formatter.SimpleAxisValueFormatter;
import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

@SuppressWarnings({"WeakerAccess", "deprecation"})
public class MainActivity extends MainBaseActivity implements SearchResultsFragment.SearchResultsFragmentListener, SensorEventListener, FileBrowserChooserDialogFragment.FileBrowserChooserDialogListener {

    private static final String ARG_OPENED_FILES = "ARG_OPENED_FILES";

    public static final int INTENT_ACTION_UNSUPPORTED = -1;
    public static final int INTENT_ACTION_VIEW = 0;
    public static final int INTENT_ACTION_SEND_EXTRA_STREAM = 1;
    public static final int INTENT_ACTION_SEND_EXTRA_TEXT = 2;
    public static final int INTENT_ACTION_SEND_MULTIPLE = 3;
    public static final int INTENT_ACTION_RUN = 4;

    private static final int SHOW_GRAPH_MOVE_TO_TRACK_ANIMATION_DURATION = 500;
    private static final int UPDATE_GRAPH_GPS_MARKER_ON_GRAPH_PERIOD = 2000;
    private static final int CHECK_WAYPOINTS_PERIOD = 5000; // 5 seconds
    private static final int OFF_TRACK_WARNING_PERIOD = 20;
    private static final int REFRESH_WEATHER_PERIOD = 30 * 60 * 1000; // 30 minutes
    /** The geocoder's base address (README "Outside services"). */
    public static String sGeocoderUrl = "https://geocoding.example";

    public abstract class FollowGPSLocationChangedCallback implements SimpleCallbackParam<Location> {
        @Override
        public void call(Location location) {}

        public void setUpdateCameraCooldownEnabled(long cooldown, boolean enabled) {}

        public void setUpdateCameraCooldownEnabled(boolean enabled) {}

        public void updateCameraFollowGPS(Location location, int animationDuration) {}

        public void updateCameraFollowGPS(Location location, long cooldown, int zoom, int animationDuration) {}
    }

    public class ConnectivityChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refresh the weather only if the last refresh is at least 30 minutes old
            if (System.currentTimeMillis() - AppSettings.getInstance().mLastWeatherRefreshTime >= 1800000L) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        invokeRefreshWeather(MainActivity.this);
                    }
                }).start();
            }
        }
    }

    public class UpdateGraphGPSMarkerTask extends TimerTask {
        private UpdateGraphGPSMarkerTask() {}

        @Override
        public void run() {
            if (getIsActivityInForeground()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (MainActivity.this.isGPSEnabled()) {
                            invokeUpdateGPSMarkerOnGraph(MainActivity.this);
                        }
                    }
                });
            }
        }
    }

    public class RefreshWeatherTask extends TimerTask {
        private RefreshWeatherTask() {}

        @Override
        public void run() {
            if (getIsActivityInForeground()) {
                invokeRefreshWeather(MainActivity.this);
            }
        }
    }

    public class OffTrackWarningTask extends TimerTask {
        private OffTrackWarningTask() {}

        @Override
        public void run() {
            if (getIsActivityInForeground()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.isGPSEnabled();
                    }
                });
            }
        }
    }

    // Lets a long running drawing stop early when its task has been cancelled
    public interface OnCancelAsyncTaskListener {
        boolean onCancel();
    }

    private final TTSWrapper mTTSWrapper = new TTSWrapper();

    // TimerTasks
    private Timer mOffTrackWarningTaskTimer = null;
    private OffTrackWarningTask mOffTrackWarningTask = null;

    private UpdateGraphGPSMarkerTask mUpdateGraphGPSMarkerOnGraphTask = null;
    private Timer mUpdateGraphGPSMarkerOnGraphTaskTimer = null;

    private RefreshWeatherTask mRefreshWeatherTask = null;
    private Timer mRefreshWeatherTaskTimer = null;

    private CheckWaypointsTask mCheckWaypointsTask = null;
    private Timer mCheckWaypointsTaskTimer = null;

    private OpenAndDrawTrackFilesTask mOpenAndDrawTrackFilesTask = null;
    private RegenerateTracksTask mRegenerateTracksTask = null;
    private DrawWaypointsTask mDrawWaypointsTask = null;
    private SynchronizeAndDrawTrackbookTask mSynchronizeAndDrawTrackbookTask = null;
    private SearchTracksFilesElementsTask mSearchTracksFilesElementsTask = null;

    // Layout related vars
    public NavigationDrawerFragment mNavigationDrawerFragment;

    public RelativeLayout mRelativeLayoutMain = null;

    public DrawerLayout mDrawerLayout = null;
    private Toolbar mToolbarActionbar = null;

    public ImageView mImageViewTrackNameBorder = null;
    public TextView mTextViewTrackName = null;

    private TextView mTextViewCoordinates = null;

    private ImageView mImageViewGoogleMapLocationButton = null;

    public RelativeLayout mRelativeLayoutCrosshair = null;
    public TextView mTextViewCrosshairTitle = null;
    public ImageView mImageViewCrosshair = null;
    private TextView mTextViewScaleBar = null;
    private ImageView mImageViewScaleBar = null;

    private RelativeLayout mRelativeLayoutFollowGPS = null;
    private ImageButton mImageButtonFollowGPS = null;

    private RelativeLayout mRelativeLayoutSpeed = null;
    private GaugeView mGaugeViewSpeed = null;
    private TextView mTextViewRotateMap = null;
    private StrokeTextView mStrokeTextViewSpeed = null;
    private StrokeTextView mStrokeTextViewSpeedUnit = null;
    public TextView mTextViewElevation = null;
    public TextView mTextViewElevationHeading = null; // name MainBaseActivity.updateElevation uses; same view as mTextViewElevation

    private RelativeLayout mRelativeLayoutGraph = null;
    private ImageView mImageViewSelectGraphData = null;
    private ImageView mImageViewGraphTrackInfo = null;
    private ImageView mImageViewGraphTimeInGraph = null;
    private ImageView mImageViewGraphPin = null;
    private ImageView mImageViewGraphMenu = null;
    private LineChartView mGraph = null;
    private TextView mTextViewGraphTrackName = null;
    private TextView mTextViewGraphLabelX = null;
    private TextView mTextViewGraphLabelY = null;
    private RelativeLayout mRelativeLayoutGraphSelection = null;
    private TextView mTextViewGraphEmpty = null;

    private RelativeLayout mRelativeLayoutOpenWeatherMapLegend = null;
    private ImageView mImageViewOpenWeatherMapLegendLeft = null;
    private LinearLayout mLinearLayoutOpenWeatherMapLegendRight = null;

    private RelativeLayout mRelativeLayoutLineDataLegend = null;
    private LinearLayout mLinearLayoutLineDataLegendTop = null;
    private LinearLayout mLinearLayoutLineDataLegendBottom = null;
    private TextView mTextViewDataLegendUnit = null;

    private Menu mMenu = null;

    // Screen vars
    private Display mDisplay = null;

    public boolean mIsTouchingGraph = false;

    // Utility vars
    public boolean mDoubleBackToExitPressedOnce = false;
    public boolean mIsActivityInForeground = false;

    private float mAzimuth = 0.0f;
    private float mAzimuthCorrection = 0.0f;
    private int mScreenOrientation = Surface.ROTATION_0;

    private LocationManager mLocationManager = null;
    private SensorManager mSensorManager = null;
    private Sensor mSensorAccelerometer = null;
    private Sensor mSensorMagnetometer = null;
    private float[] mLastAccelerometerValue = null;
    private float[] mLastMagnetometerValue = null;
    private float[] mRotationMatrix = new float[9];
    private float[] mOrientation = new float[5];

    private File mSaveScreenshotFile = null;

    private RequestPermissionsWrapper.OnPermissionListener mPendingOpenFilesListener = null;

    private OrientationEventListener mOrientationEventListener = null;

    private ConnectivityChangeReceiver mConnectivityChangeReceiver = null;

    private MediaPlayer mMediaPlayer = null;

    public Billing mBilling = null;

    private FollowGPSLocationChangedCallback mFollowGPSLocationChangedCallback = new MainActivityFollowGPSCallback(this);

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

    private void checkOffTrack(Location location) {
        if (mMapWrapper.isInited() && isGPSEnabled() && Util.isLocationValid(location)) {
            LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
            TracksFiles navigableTracksFiles = AppState.getInstance().getNavigableTracksFiles();
            Track nearestTrack = null;
            LatLng nearestPoint = null;
            float minDistance = Float.MAX_VALUE;

            // Find the nearest point on any visible track that contains the current position
            for (GlobalTracksFilesIndex index = navigableTracksFiles.getTrackFirstIndex(); index != null; index = navigableTracksFiles.getTrackNextIndex(index)) {
                Track currentTrack = navigableTracksFiles.getTrack(index);
                TracksFile tracksFile = navigableTracksFiles.getTracksFileForTrack(currentTrack);
                if (currentTrack != null && currentTrack.isInside(position) && currentTrack.mVisible && tracksFile.mTracksVisible) {
                    LatLng trackNearestPoint = currentTrack.getNearestPointLatLng(position);
                    if (trackNearestPoint != null) {
                        float distance = Util.distance(position, trackNearestPoint);
                        if (distance < minDistance) {
                            nearestTrack = currentTrack;
                            nearestPoint = trackNearestPoint;
                            minDistance = distance;
                        }
                    }
                }
            }

            if (minDistance != Float.MAX_VALUE) {
                if (minDistance <= AppSettings.getInstance().mOffTrackWarningDistance) {
                    hideOffTrackWarning();
                }
                else {
                    showOffTrackWarning(nearestTrack.getColor(navigableTracksFiles.getTrackIndex(nearestTrack)), nearestPoint, position);
                }
            }
            else if (isShowingOffTrackWarning()) {
                hideOffTrackWarning();
            }
        }
    }

    private void checkWaypointsStart() {
        if (mCheckWaypointsTaskTimer == null && mCheckWaypointsTask == null) {
            mCheckWaypointsTaskTimer = new Timer();
            mCheckWaypointsTask = new CheckWaypointsTask();
            mCheckWaypointsTaskTimer.schedule(mCheckWaypointsTask, CHECK_WAYPOINTS_PERIOD, CHECK_WAYPOINTS_PERIOD);
        }
    }

    private void checkWaypointsStop() {
        if (mCheckWaypointsTask != null) {
            mCheckWaypointsTask.cancel();
            mCheckWaypointsTask = null;
        }
        if (mCheckWaypointsTaskTimer != null) {
            mCheckWaypointsTaskTimer.cancel();
            mCheckWaypointsTaskTimer.purge();
            mCheckWaypointsTaskTimer = null;
        }
    }

    private void drawOpenedTracksFiles(GlobalTracksFilesIndex index, boolean updateMinMarkerDistance, boolean zoomToTracks,
            OnCancelAsyncTaskListener listener) {
        TracksFiles tracksFiles = OpenedState.getInstance().getTracksFiles();
        updateTrackNameViews(index);

        if (mMapWrapper.getDrawingTrack() == null) {
            tracksFiles.showTracks(this, mMapWrapper, false);
        }
        else {
            Track track = tracksFiles.getTrack(mMapWrapper.getDrawingTrack());
            if (track != null) {
                track.showTrack(this, mMapWrapper, false);
            }
        }

        if (listener != null && listener.onCancel()) {
            return;
        }

        if (updateMinMarkerDistance) {
            updateLatLngToMinMarkerDistance(tracksFiles);
        }

        if (listener != null && listener.onCancel()) {
            return;
        }

        tracksFiles.showWaypoints(mMapWrapper, false);
        if (AppSettings.getInstance().mShowWaypoints) {
            drawWaypoints(tracksFiles);
        }

        if (listener != null && listener.onCancel()) {
            return;
        }

        drawTracks(tracksFiles, index, zoomToTracks);
    }

    private void drawTrackbookTracksFiles(GlobalTracksFilesIndex index, boolean zoomToTracks, OnCancelAsyncTaskListener listener) {
        TracksFiles tracksFiles = TrackbookState.getInstance().getTracksFiles(true);
        updateTrackNameViews(index);

        if (mMapWrapper.getDrawingTrack() == null) {
            tracksFiles.showTracks(this, mMapWrapper, false);
        }
        else {
            Track track = tracksFiles.getTrack(mMapWrapper.getDrawingTrack());
            if (track != null) {
                track.showTrack(this, mMapWrapper, false);
            }
        }

        if (listener != null && listener.onCancel()) {
            return;
        }

        tracksFiles.showWaypoints(mMapWrapper, false);
        if (AppSettings.getInstance().mShowWaypoints && AppSettings.getInstance().isLoggedInTrackbook()
                && AppSettings.getInstance().mTrackbookShowWaypoints) {
            drawWaypoints(tracksFiles);
        }

        if (listener != null && listener.onCancel()) {
            return;
        }

        if (AppSettings.getInstance().isLoggedInTrackbook() && AppSettings.getInstance().mTrackbookShowTracks) {
            drawTracks(TrackbookState.getInstance().getTracksFiles(), index, zoomToTracks);
        }
    }

    public class ScreenshotBitmaps {

        public Bitmap mGraphBitmap = null;
        public Bitmap mLineDataLegendBitmap = null;

        public ScreenshotBitmaps(Bitmap graphViewBitmap, Bitmap lineDataLegendBitmap) {
            mGraphBitmap = graphViewBitmap;
            mLineDataLegendBitmap = lineDataLegendBitmap;
        }
    }

    private void drawTracks(TracksFiles tracksFiles, GlobalTracksFilesIndex globalTracksFilesIndex, boolean recreateTrackPolylines) {

        DisplayMetrics displayMetrics = Util.getDisplayMetrics(this);

        int trackWidthPx = Util.dpToPx(displayMetrics, AppSettings.getInstance().mTrackWidth);
        int trackOutlineWidthDp = (int) (AppSettings.getInstance().mTrackWidth / 1.2f);
        int trackOutlineWidthPx = Util.dpToPx(displayMetrics, trackOutlineWidthDp);

        int tracksCount = AppState.getInstance().getCoreTracksFiles(true).getTracksCount();

        GlobalTracksFilesIndex ti = tracksFiles.getTrackFirstIndex();

        while (ti != null) {
            if (globalTracksFilesIndex == null || globalTracksFilesIndex.equals(ti)) {
                Track track = tracksFiles.getTrack(ti);
                TracksFile tracksFile = tracksFiles.getTracksFileForTrack(track);

                if (track != null && track.mVisible && tracksFile.mTracksVisible) {

                    ArrayList<TrackPoint> trackPoints = track.mTrackPoints;

                    if (trackPoints.size() > 0) {

                        int trackColor = track.getColor(ti);

                        LatLng startLatLng = track.getStartLatLng();
                        LatLng endLatLng = track.getEndLatLng();

                        track.showDirectionMarkers(mMapWrapper, ti, AppSettings.getInstance().mShowDirectionMarkers);
                        track.showDistanceMarkers(this, mMapWrapper, AppSettings.getInstance().mShowDistanceMarkers);

                        if (track.mEndBaseMarker == -1) {
                            int endBaseMarkerIndex = mMapWrapper.addMarker(track.getEndBaseMarkerOptions());
                            track.mEndBaseMarker = endBaseMarkerIndex;
                            MarkerWrapper endBaseMarker = mMapWrapper.getMarker(endBaseMarkerIndex);
                            if (endBaseMarker != null) {
                                endBaseMarker.setTitle(ti + "|" + endBaseMarker.getTitle());
                            }
                        } else if (AppSettings.getInstance().mShowBaseMarkers) {
                            MarkerWrapper endBaseMarker = mMapWrapper.getMarker(track.mEndBaseMarker);
                            if (endBaseMarker != null) {
                                LatLng ll = endBaseMarker.getPosition();
                                if (ll.latitude != endLatLng.latitude || ll.longitude != endLatLng.longitude) {
                                    endBaseMarker.setPosition(endLatLng);
                                }
                                endBaseMarker.setVisibility(true);
                            }
                        }

                        if (track.mEndMarker == -1) {
                            int endMarkerIndex = mMapWrapper.addMarker(track.getEndMarkerOptions(this));
                            track.mEndMarker = endMarkerIndex;
                            MarkerWrapper endMarker = mMapWrapper.getMarker(endMarkerIndex);
                            if (endMarker != null) {
                                endMarker.setTitle(ti + "|" + endMarker.getTitle());
                            }
                        } else if (AppSettings.getInstance().mShowMarkers) {
                            MarkerWrapper endMarker = mMapWrapper.getMarker(track.mEndMarker);
                            if (endMarker != null) {
                                LatLng ll = endMarker.getPosition();
                                if (ll.latitude != endLatLng.latitude || ll.longitude != endLatLng.longitude) {
                                    endMarker.setPosition(endLatLng);
                                }
                                endMarker.setVisibility(true);
                            }
                        }

                        if (track.mStartBaseMarker == -1) {
                            int startBaseMarkerIndex = mMapWrapper.addMarker(track.getStartBaseMarkerOptions());
                            track.mStartBaseMarker = startBaseMarkerIndex;
                            MarkerWrapper startBaseMarker = mMapWrapper.getMarker(startBaseMarkerIndex);
                            if (startBaseMarker != null) {
                                startBaseMarker.setTitle(ti + "|" + startBaseMarker.getTitle());
                            }
                        } else if (AppSettings.getInstance().mShowBaseMarkers) {
                            MarkerWrapper startBaseMarker = mMapWrapper.getMarker(track.mStartBaseMarker);
                            if (startBaseMarker != null) {
                                LatLng ll = startBaseMarker.getPosition();
                                if (ll.latitude != startLatLng.latitude || ll.longitude != startLatLng.longitude) {
                                    startBaseMarker.setPosition(startLatLng);
                                }
                                startBaseMarker.setVisibility(true);
                            }
                        }

                        if (track.mStartMarker == -1) {
                            int startMarkerIndex = mMapWrapper.addMarker(track.getStartMarkerOptions(this));
                            track.mStartMarker = startMarkerIndex;
                            MarkerWrapper startMarker = mMapWrapper.getMarker(startMarkerIndex);
                            if (startMarker != null) {
                                startMarker.setTitle(ti + "|" + startMarker.getTitle());
                            }
                        } else if (AppSettings.getInstance().mShowMarkers) {
                            MarkerWrapper startMarker = mMapWrapper.getMarker(track.mStartMarker);
                            if (startMarker != null) {
                                LatLng ll = startMarker.getPosition();
                                if (ll.latitude != startLatLng.latitude || ll.longitude != startLatLng.longitude) {
                                    startMarker.setPosition(startLatLng);
                                }
                                startMarker.setVisibility(true);
                            }
                        }

                        if (globalTracksFilesIndex == null && tracksCount > 1) {
                            try {
                                String trackColorRGB = Util.color2argb(trackColor);
                                float[] trackColorHSV = Util.argb2hsvArray(trackColorRGB);
                                float markerHue = trackColorHSV[0];
                                setIconStartEndMarker(track, track.mStartMarker, track.mEndMarker, markerHue);
                            } catch (IllegalArgumentException e) {
                                setIconStartEndMarker(track, track.mStartMarker, track.mEndMarker);
                            }
                        } else {
                            setIconStartEndMarker(track, track.mStartMarker, track.mEndMarker);
                        }

                        if (!AppSettings.getInstance().mTrackLineSegments && (AppSettings.getInstance().mTrackLineData == 0 && track.hasData(0)
                                || AppSettings.getInstance().mTrackLineData == 1 && track.hasData(1)
                                || AppSettings.getInstance().mTrackLineData == 2 && track.hasData(2)
                                || AppSettings.getInstance().mTrackLineData == 3 && track.hasData(3)
                                || AppSettings.getInstance().mTrackLineData == 4 && track.hasData(4)
                                || AppSettings.getInstance().mTrackLineData == 5 && track.hasData(5)
                                || AppSettings.getInstance().mTrackLineData == 6 && track.hasData(6)
                                || AppSettings.getInstance().mTrackLineData == 7 && track.hasData(7)
                                )
                        ) {

                            if (track.mDataPolylines == null || recreateTrackPolylines) {

                                if (track.mDataPolylines != null) {
                                    for (int trackDataPolyline : track.mDataPolylines) {
                                        mMapWrapper.removePolyline(trackDataPolyline);
                                    }
                                    track.mDataPolylines.clear();
                                }

                                PolylineOptionsWrapper trackLine = new PolylineOptionsWrapper();
                                trackLine.setWidth(trackWidthPx);
                                trackLine.setClickable(true);
                                trackLine.setGeodesic(true);
                                trackLine.setZIndex(2.0f);
                                trackLine.getPoints().add(trackPoints.get(0).mLatLng);

                                track.mDataPolylines = new ArrayList<Integer>();

                                int ti1 = 1;
                                int displayTrackPointsPerCoordinate = Math.max(2, trackPoints.size() / ((int) Math.sqrt(trackPoints.size()) + 100));
                                TracksFiles allTracksFiles = AppState.getInstance().getAllTracksFiles();
                                boolean nth = AppSettings.getInstance().mTrackLineData == 1;
                                float trackLineDataMin = allTracksFiles.getDataColorMin(AppSettings.getInstance().mTrackLineData);
                                float trackLineDataSlice = allTracksFiles.getDataColorSlice(AppSettings.getInstance().mTrackLineData);
                                int di = 0;
                                float d = 0;
                                // each polyline piece is colored by the average data value of its points
                                while (ti1 < trackPoints.size()) {
                                    TrackPoint trackPoint = trackPoints.get(ti1);
                                    trackLine.getPoints().add(trackPoint.mLatLng);

                                    d += Unit.getInstance().convertCurrentTrackLineDataToCurrentUnits(trackPoint);
                                    di++;

                                    boolean trackPointReached = ti1 % displayTrackPointsPerCoordinate == 0;
                                    boolean trackPointIsLast = ti1 == trackPoints.size() - 1;
                                    boolean segmentEnd = track.mSegments.contains(ti1 + 1);

                                    if (trackPointReached || trackPointIsLast || segmentEnd) {
                                        d = d / di;

                                        trackLine.setColor(AppSettings.getInstance().getTrackDataColor(
                                                trackLineDataMin, trackLineDataSlice, d, nth));

                                        int trackDataPolylineIndex = mMapWrapper.addPolyline(trackLine);
                                        track.mDataPolylines.add(trackDataPolylineIndex);
                                        trackLine.getPoints().clear();

                                        if (trackPointReached || trackPointIsLast) {
                                            trackLine.getPoints().add(trackPoint.mLatLng);
                                        }

                                        di = 0;
                                        d = 0;
                                    }

                                    ti1++;
                                }

                            } else {

                                for (int trackDataPolyline : track.mDataPolylines) {
                                    PolylineWrapper polyline = mMapWrapper.getPolyline(trackDataPolyline);

                                    if (polyline != null) {
                                        polyline.setWidth(trackWidthPx);
                                        polyline.setVisibility(true);
                                    }
                                }

                            }

                        } else {

                            if (track.mDataPolylines != null) {
                                for (int trackDataPolyline : track.mDataPolylines) {
                                    mMapWrapper.removePolyline(trackDataPolyline);
                                }
                                track.mDataPolylines.clear();
                                track.mDataPolylines = null;
                            }

                            int trackSegmentsColor = Util.color2darkerColor(trackColor);

                            if (track.mPolylines == null) {

                                track.mPolylines = new ArrayList<Integer>();

                                for (int si = 0; si < track.mSegments.size(); si++) {

                                    PolylineOptionsWrapper trackLine = new PolylineOptionsWrapper();
                                    trackLine.setWidth(trackWidthPx);
                                    trackLine.setColor(AppSettings.getInstance().mTrackLineSegments && si % 2 == 1 ? trackSegmentsColor : trackColor);
                                    trackLine.setClickable(true);
                                    trackLine.setGeodesic(true);
                                    trackLine.setZIndex(2.0f);
                                    trackLine.setOutlineEnabledCheck(new PolylineOptionsWrapper.OutlineEnabledCheck() {
                                        @Override
                                        public int getOutlineColor() {
                                            return AppSettings.getInstance().mTrackOutline ? Color.WHITE : Color.TRANSPARENT;
                                        }

                                        @Override
                                        public int getOutlineWidth() {
                                            return AppSettings.getInstance().mTrackOutline ? (trackOutlineWidthDp / 2) : 0;
                                        }
                                    });

                                    List<TrackPoint> segmentTrackPoints = track.getSegmentTrackPoints(si);
                                    for (int ti1 = 0; ti1 < segmentTrackPoints.size(); ti1++) {
                                        trackLine.getPoints().add(segmentTrackPoints.get(ti1).mLatLng);
                                    }
                                    int trackSegmentPolylineIndex = mMapWrapper.addPolyline(trackLine);

                                    track.mPolylines.add(trackSegmentPolylineIndex);
                                }
                            } else {

                                for (int si = 0; si < track.mPolylines.size(); si++) {
                                    PolylineWrapper polyline = mMapWrapper.getPolyline(track.mPolylines.get(si));

                                    if (polyline != null) {
                                        polyline.setWidth(trackWidthPx);
                                        polyline.setColor(AppSettings.getInstance().mTrackLineSegments && si % 2 == 1 ? trackSegmentsColor : trackColor);
                                        polyline.setVisibility(true);
                                    }
                                }

                            }

                            if (AppSettings.getInstance().mTrackOutline) {
                                if (track.mPolylinesOutlines == null) {

                                    track.mPolylinesOutlines = new ArrayList<Integer>();

                                    for (int si = 0; si < track.mSegments.size(); si++) {

                                        PolylineOptionsWrapper trackLineOutline = new PolylineOptionsWrapper();
                                        trackLineOutline.setWidth(trackWidthPx + trackOutlineWidthPx);
                                        trackLineOutline.setColor(Color.WHITE);
                                        trackLineOutline.setClickable(true);
                                        trackLineOutline.setGeodesic(true);
                                        trackLineOutline.setZIndex(1.0f);
                                        trackLineOutline.setOutline(true);

                                        List<TrackPoint> segmentTrackPoints = track.getSegmentTrackPoints(si);
                                        for (int ti1 = 0; ti1 < segmentTrackPoints.size(); ti1++) {
                                            trackLineOutline.getPoints().add(segmentTrackPoints.get(ti1).mLatLng);
                                        }
                                        int trackSegmentPolylineOutlineIndex = mMapWrapper.addPolyline(trackLineOutline);

                                        track.mPolylinesOutlines.add(trackSegmentPolylineOutlineIndex);
                                    }
                                } else {
                                    for (int trackSegmentPolylineOutline : track.mPolylinesOutlines) {
                                        PolylineWrapper polyline = mMapWrapper.getPolyline(trackSegmentPolylineOutline);

                                        if (polyline != null) {
                                            polyline.setWidth(trackWidthPx + trackOutlineWidthPx);
                                            polyline.setColor(Color.WHITE);
                                            polyline.setVisibility(true);
                                            polyline.setOutline(true);
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
            }

            ti = tracksFiles.getTrackNextIndex(ti);
        }

    }

    private void drawWaypoints(TracksFiles tracksFiles) {

        MarkerOptionsWrapper waypointMarker = new MarkerOptionsWrapper();
        waypointMarker.setAlpha(AppSettings.getInstance().mTransparentMarkers ? 0.8f : 1.0f);

        GlobalTracksFilesIndex wi = tracksFiles.getWaypointFirstIndex();

        while (wi != null) {
            Waypoint waypoint = tracksFiles.getWaypoint(wi);
            TracksFile tracksFile = tracksFiles.getTracksFileForWaypoint(waypoint);

            if (waypoint != null && waypoint.mVisible && tracksFile.mWaypointsVisible) {
                if (waypoint.mMarker == -1) {
                    Bitmap icon = MapMarker.getWaypointMarkerBitmap(this, waypoint);
                    Bitmap iconWithName = AppSettings.getInstance().mShowWaypointNames ? MapMarker.getWaypointMarkerWithNameBitmap(icon, waypoint.mName) : icon;
                    waypointMarker.setIcon(iconWithName);
                    waypointMarker.setAnchor(0.5f, (float) icon.getHeight() / iconWithName.getHeight()); // the icon's bottom centre
                    waypointMarker.setTitle("");
                    waypointMarker.setSnippet("");
                    waypointMarker.setPosition(waypoint.mLatLng);

                    if (!waypoint.mName.equals("")) {
                        waypointMarker.setTitle(waypoint.mName);
                        if (!waypoint.mDesc.equals("")) {
                            waypointMarker.setSnippet(waypoint.mDesc);
                        }
                    } else if (!waypoint.mDesc.equals("")) {
                        waypointMarker.setTitle(waypoint.mDesc);
                    }

                    if (!waypointMarker.getTitle().equals("")) {
                        waypointMarker.setTitle(wi + "#" + waypointMarker.getTitle());
                    }

                    int waypointMarkerIndex = mMapWrapper.addMarker(waypointMarker);

                    waypoint.mMarker = waypointMarkerIndex;
                } else {
                    MarkerWrapper waypointMarkerWrapper = mMapWrapper.getMarker(waypoint.mMarker);
                    if (waypointMarkerWrapper != null) {
                        waypointMarkerWrapper.setVisibility(true);
                    }
                }
            }

            wi = tracksFiles.getWaypointNextIndex(wi);
        }
    }

    private float getBearing() {
        float bearing = (float) Math.toDegrees(mAzimuth) - mAzimuthCorrection;

        if (AppSettings.getInstance().mRotateCameraAccordingToGPS && mMapWrapper.isLocationValid()) {
            bearing = mMapWrapper.getLocation().getBearing();
        }

        return bearing;
    }

    // 0 = view, 1 = send stream, 2 = send text, 3 = send multiple, 4 = run with text, -1 = none
    public static int getIntentAction(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null && intent.getData().getPath() != null) {
            return 0;
        }

        if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.getExtras() != null && intent.getExtras().get(Intent.EXTRA_STREAM) != null) {
            return 1;
        }

        if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
            return 2;
        }

        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()) && intent.getExtras() != null) {
            return 3;
        }

        if (Intent.ACTION_RUN.equals(intent.getAction()) && intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
            return 4;
        }

        return -1;
    }

    private Bitmap getMergedScreenshotBitmap(ScreenshotBitmaps screenshotBitmaps, Bitmap mapBitmap) {
        int offsetY = mapBitmap.getHeight();

        int mergedHeight = offsetY;
        if (screenshotBitmaps.mGraphBitmap != null) {
            mergedHeight += screenshotBitmaps.mGraphBitmap.getHeight();
        }
        if (screenshotBitmaps.mLineDataLegendBitmap != null) {
            mergedHeight += screenshotBitmaps.mLineDataLegendBitmap.getHeight();
        }

        Bitmap mergedBitmap = Bitmap.createBitmap(mapBitmap.getWidth(), mergedHeight, mapBitmap.getConfig());
        Canvas canvas = new Canvas(mergedBitmap);
        canvas.drawBitmap(mapBitmap, 0.0f, 0.0f, null);

        if (screenshotBitmaps.mGraphBitmap != null) {
            canvas.drawBitmap(screenshotBitmaps.mGraphBitmap, 0.0f, offsetY, null);
            offsetY += screenshotBitmaps.mGraphBitmap.getHeight();
        }

        if (screenshotBitmaps.mLineDataLegendBitmap != null) {
            canvas.drawBitmap(screenshotBitmaps.mLineDataLegendBitmap, 0.0f, offsetY, null);
        }

        return mergedBitmap;
    }

    private void hideOffTrackWarning() {
        if (mMapWrapper.isInited()) {
            mMapWrapper.hideOffTrackWarning();
        }
    }

    private boolean isLocationUpdatesNeeded() {
        return AppSettings.getInstance().mFollowGPSPosition
                || AppSettings.getInstance().mRotateMap && AppSettings.getInstance().mRotateCameraAccordingToGPS
                || AppSettings.getInstance().mWaypointNotification && AppState.getInstance().getNavigableTracksFiles().getWaypointsCount() > 0
                || isShowingGraph();
    }

    private boolean isShowingOffTrackWarning() {
        if (mMapWrapper.isInited()) {
            return mMapWrapper.isShowingOffTrackWarning();
        }

        return false;
    }

    private void offTrackWarningStart() {
        if (mOffTrackWarningTaskTimer == null && mOffTrackWarningTask == null) {
            mOffTrackWarningTaskTimer = new Timer();
            mOffTrackWarningTask = new OffTrackWarningTask();
            mOffTrackWarningTaskTimer.schedule(mOffTrackWarningTask, 20, 20);
        }
    }

    private void offTrackWarningStop() {
        if (mOffTrackWarningTask != null) {
            mOffTrackWarningTask.cancel();
            mOffTrackWarningTask = null;
        }

        if (mOffTrackWarningTaskTimer != null) {
            mOffTrackWarningTaskTimer.cancel();
            mOffTrackWarningTaskTimer.purge();
            mOffTrackWarningTaskTimer = null;
        }
    }


    private void registerOrientationListener()
    {
        if (mSensorManager != null)
        {
            if (mSensorAccelerometer != null)
            {
                mSensorManager.registerListener(this, mSensorAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            }
            if (mSensorMagnetometer != null)
            {
                mSensorManager.registerListener(this, mSensorMagnetometer, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    private void openFiles()
    {
        if (AppSettings.getInstance().mFileBrowserShowInternalFileBrowserQuestion)
        {
            new FileBrowserChooserDialogFragment().show(getSupportFragmentManager(), FileBrowserChooserDialogFragment.TAG_FILE_BROWSER_CHOOSER);
        }
        else if (AppSettings.getInstance().mFileBrowserUseExternalBrowser)
        {
            try
            {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(intent, 1001);
            }
            catch (SecurityException e)
            {
                Dialog.showOkDialog(MainActivity.this, R.string.dialog_external_file_browser_permission_denied);
            }
            catch (ActivityNotFoundException e)
            {
                Dialog.showOkDialog(MainActivity.this, R.string.dialog_no_external_file_browser);
            }
        }
        else
        {
            showFileBrowserActivity();
        }
    }

    // The chooser asked which file browser to use: the choice is kept, the question dropped if so ticked, then the files are opened
    @Override
    public void onFileBrowserChooserDialogPositiveClickListener(boolean dontShowAgain, boolean firstOptionSelected)
    {
        AppSettings.getInstance().mFileBrowserUseExternalBrowser = !firstOptionSelected;
        AppSettings.getInstance().mFileBrowserShowInternalFileBrowserQuestion = false;
        openFiles();
        AppSettings.getInstance().mFileBrowserShowInternalFileBrowserQuestion = !dontShowAgain;
    }

    private void requestLocationUpdates()
    {
        if (RequestPermissionsWrapper.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION))
        {
            if (!mMapWrapper.getMyLocationEnabled())
            {
                if (!mMapWrapper.getLocationUpdatesEnabled())
                {
                    mMapWrapper.requestLocationUpdates(true);
                }

                mMapWrapper.setMyLocationEnabled(true);
            }
        }
    }

    private void resetSpeed()
    {
        if (mGaugeViewSpeed != null)
        {
            mGaugeViewSpeed.setValue(0.0, false);
            mGaugeViewSpeed.setEndValue((int) Unit.convertMetersPerSecondToCurrentSpeedUnits(AppSettings.getInstance().mMaxSpeedOnSpeedometer));
            mGaugeViewSpeed.setDividerStep(10);
        }

        if (mStrokeTextViewSpeed != null)
        {
            mStrokeTextViewSpeed.setText("0");
        }

        if (mStrokeTextViewSpeedUnit != null)
        {
            mStrokeTextViewSpeedUnit.setText(Unit.getInstance().getCurrentSpeedUnitsShort());
        }
    }

    private void resetElevation()
    {
        if (mTextViewElevation != null)
        {
            mTextViewElevation.setText("");
        }
    }

    private void restartActivity()
    {
        Intent mainIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        startActivity(Intent.makeRestartActivityTask(mainIntent.getComponent()));
        finish();
    }

    @SuppressLint("NewApi")
    private void screenshotImageSave(String file)
    {
        FileOutputStream fileOutputStream = null;
        File compatFile = new File(file);
        try
        {
            fileOutputStream = new FileOutputStream(compatFile);
        }
        catch (Exception e)
        {
        }

        boolean success = false;
        if (fileOutputStream != null)
        {
            try
            {
                screenshotImageSave(file, fileOutputStream);
                success = true;
            }
            catch (Exception e)
            {
            }
        }
        else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P))
        {
            StorageManager storageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
            StorageVolume storageVolume = storageManager.getStorageVolume(compatFile);
            if (storageVolume != null)
            {
                Intent intent = storageVolume.createAccessIntent(null);
                if (intent != null)
                {
                    mSaveScreenshotFile = compatFile;
                    try
                    {
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                        startActivityForResult(intent, 1009);
                        success = true;
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
        else if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.N) || (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q))
        {
            // try every persisted writable tree permission before asking the user for one
            for (UriPermission uriPermission : getContentResolver().getPersistedUriPermissions())
            {
                if (!uriPermission.isWritePermission())
                {
                    continue;
                }

                DocumentFile dirFile = FileSystem.createDocumentFileDir(this, uriPermission.getUri(), compatFile.getParentFile());
                if (dirFile == null)
                {
                    continue;
                }

                DocumentFile docFile;
                if (compatFile.exists())
                {
                    docFile = FileSystem.getDocumentFile(this, compatFile);
                }
                else
                {
                    docFile = dirFile.createFile("", compatFile.getName());
                }

                if (docFile == null)
                {
                    continue;
                }

                try
                {
                    screenshotImageSave(file, getContentResolver().openOutputStream(docFile.getUri()));
                    success = true;
                    break;
                }
                catch (Exception e)
                {
                }
            }

            if (!success)
            {
                mSaveScreenshotFile = compatFile;

                try
                {
                    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 1009);
                    success = true;
                }
                catch (Exception e)
                {
                }
            }
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            mSaveScreenshotFile = compatFile;
            try
            {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.fromParts("package", "com.velsarel.android.app.gpxviewer", null));
                startActivityForResult(intent, 1018);
                success = true;
            }
            catch (Exception e)
            {
            }
        }

        if (!success)
        {
            Dialog.showOkDialog(this, R.string.dialog_failure_take_screenshot);
        }
    }

    private void screenshotImageSaveTo()
    {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        Fragment prevFragment = getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_DIRECTORY");
        if (prevFragment != null)
        {
            fragmentTransaction.remove(prevFragment);
        }
        fragmentTransaction.addToBackStack(null);

        if (!isFinishing() && !isDestroyed())
        {
            FileBrowserFragment fileBrowserFragment = new FileBrowserFragment();
            AppState.getInstance().mFileBrowserFragment.setCurrentDir(FileBrowserFilterType.DIRECTORY_SCREENSHOTS, AppSettings.getInstance().mScreenshotsDir);

            Bundle args = new Bundle();
            args.putInt("ARG_FILTER_TYPE", FileBrowserFilterType.DIRECTORY_SCREENSHOTS.ordinal());
            args.putBoolean("ARG_MULTISELECTION", false);
            args.putString("ARG_DIRECTORY", "VALUE_ARG_DIRECTORY_MAP_SCREENSHOTS");
            fileBrowserFragment.setArguments(args);
            fileBrowserFragment.setRetainInstance(true);
            try
            {
                fileBrowserFragment.show(fragmentTransaction, "TAG_DIALOG_DIRECTORY");
            }
            catch (IllegalStateException e)
            {
            }
        }
    }

    private void refreshWeather()
    {
        if (getIsActivityInForeground())
        {
            HttpURLConnection urlConnection = null;
            try
            {
                URL url = new URL("https://openweathermap.org");
                urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                if (urlConnection instanceof HttpsURLConnection)
                {
                    ((HttpsURLConnection) urlConnection).setSSLSocketFactory(new TLSSocketFactory());
                }
                urlConnection.connect();
                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            updateMapType(false, false, true, null);
                        }
                    });
                }
            }
            catch (Exception e)
            {
            }
            finally
            {
                if (urlConnection != null)
                {
                    urlConnection.disconnect();
                }
            }
        }
    }

    private void refreshWeatherStart()
    {
        if ((mRefreshWeatherTaskTimer == null) && (mRefreshWeatherTask == null))
        {
            mRefreshWeatherTaskTimer = new Timer();
            mRefreshWeatherTask = new RefreshWeatherTask();
            // refresh every 30 minutes
            mRefreshWeatherTaskTimer.schedule(mRefreshWeatherTask, 1800000L, 1800000L);
        }
    }

    private void refreshWeatherStop()
    {
        TimerTask refreshWeatherTask = mRefreshWeatherTask;
        if (refreshWeatherTask != null)
        {
            refreshWeatherTask.cancel();
            mRefreshWeatherTask = null;
        }

        Timer refreshWeatherTaskTimer = mRefreshWeatherTaskTimer;
        if (refreshWeatherTaskTimer != null)
        {
            refreshWeatherTaskTimer.cancel();
            mRefreshWeatherTaskTimer.purge();
            mRefreshWeatherTaskTimer = null;
        }
    }

    private void playSound(int rawResource)
    {
        try
        {
            mMediaPlayer = MediaPlayer.create(this, rawResource);
            if (mMediaPlayer != null)
            {
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer)
                    {
                        mediaPlayer.release();
                    }
                });
                mMediaPlayer.start();
            }
        }
        catch (Exception e)
        {
        }
    }

    private void redrawMarkers()
    {
        TracksFile tracksFile;
        Track track;
        float color2hue;
        MarkerWrapper marker;
        Waypoint waypoint;
        boolean drawTrack;
        MarkerOptionsWrapper markerOptions = null;

        GlobalTracksFilesIndex globalTracksFilesIndex;
        GlobalTracksFilesIndex tracksFileIndex;
        TracksFiles tracksFiles = AppState.getInstance().getCoreTracksFiles(true);
        boolean multipleTracks = tracksFiles.getTracksCount() > 1;

        globalTracksFilesIndex = tracksFiles.getWaypointFirstIndex();

        while (globalTracksFilesIndex != null)
        {
            waypoint = tracksFiles.getWaypoint(globalTracksFilesIndex);
            if (waypoint != null)
            {
                if (waypoint.mMarker > -1)
                {
                    marker = mMapWrapper.getMarker(waypoint.mMarker);
                    if (marker != null)
                    {
                        boolean showInfoWindow = marker.getInfoWindowShown();
                        marker.setTitle("");
                        marker.setSnippet("");

                        if (!waypoint.mName.equals(""))
                        {
                            marker.setTitle(waypoint.mName);
                            if (!waypoint.mDesc.equals(""))
                            {
                                marker.setSnippet(waypoint.mDesc);
                            }
                        }
                        else if (!waypoint.mDesc.equals(""))
                        {
                            marker.setTitle(waypoint.mDesc);
                        }

                        if (!marker.getTitle().equals(""))
                        {
                            marker.setTitle(globalTracksFilesIndex + "#" + marker.getTitle());
                        }

                        Bitmap icon = MapMarker.getWaypointMarkerBitmap(this, waypoint);
                        Bitmap iconWithName = AppSettings.getInstance().mShowWaypointNames ? MapMarker.getWaypointMarkerWithNameBitmap(icon, waypoint.mName) : icon;
                        marker.setIcon(iconWithName);
                        marker.setAnchor(0.5f, (float) icon.getHeight() / iconWithName.getHeight()); // the icon's bottom centre
                        marker.setAlpha(AppSettings.getInstance().mTransparentMarkers ? 0.8F : 1.0F);

                        if (showInfoWindow)
                        {
                            marker.showInfoWindow();
                        }
                    }
                }
            }
            globalTracksFilesIndex = tracksFiles.getWaypointNextIndex(globalTracksFilesIndex);
        }

        tracksFileIndex = tracksFiles.getTrackFirstIndex();

        while (tracksFileIndex != null)
        {
            track = tracksFiles.getTrack(tracksFileIndex);
            if (track != null)
            {
                tracksFile = tracksFiles.getTracksFileForTrack(track);
                color2hue = Util.argb2hsvArray(Util.color2argb(track.getColor(tracksFileIndex)))[0];

                track.clearDirectionMarkers(mMapWrapper);

                drawTrack = (mMapWrapper.getDrawingTrack() == null) || mMapWrapper.getDrawingTrack().equals(tracksFileIndex);
                if (drawTrack && AppSettings.getInstance().mShowDirectionMarkers)
                {
                    track.showDirectionMarkers(mMapWrapper, tracksFileIndex, true);
                }

                track.clearDistanceMarkers(mMapWrapper);

                drawTrack = (mMapWrapper.getDrawingTrack() == null) || mMapWrapper.getDrawingTrack().equals(tracksFileIndex);
                if (drawTrack && AppSettings.getInstance().mShowDistanceMarkers)
                {
                    track.showDistanceMarkers(MainActivity.this, mMapWrapper, true);
                }

                if (track.mStartBaseMarker > -1)
                {
                    marker = mMapWrapper.getMarker(track.mStartBaseMarker);
                    if (marker != null)
                    {
                        if (track.mVisible && tracksFile.mTracksVisible && ((mMapWrapper.getDrawingTrack() == null) || mMapWrapper.getDrawingTrack().equals(tracksFileIndex)))
                        {
                            marker.setVisibility(AppSettings.getInstance().mShowBaseMarkers);
                        }

                        markerOptions = track.getStartBaseMarkerOptions();
                        marker.setTitle(tracksFileIndex + "|" + markerOptions.getTitle());
                    }
                }

                if (track.mStartMarker > -1)
                {
                    marker = mMapWrapper.getMarker(track.mStartMarker);
                    if (marker != null)
                    {
                        if (track.mVisible && tracksFile.mTracksVisible && ((mMapWrapper.getDrawingTrack() == null) || mMapWrapper.getDrawingTrack().equals(tracksFileIndex)))
                        {
                            marker.setVisibility(AppSettings.getInstance().mShowMarkers);
                        }

                        marker.setAlpha(AppSettings.getInstance().mTransparentMarkers ? 0.8F : 1.0F);

                        markerOptions = track.getStartMarkerOptions(this);

                        marker.setIcon(MapMarker.getTrackStartMarkerBitmap(MainActivity.this, ((mMapWrapper.getDrawingTrack() == null) && multipleTracks) ? color2hue : -1.0F));
                        marker.setTitle(tracksFileIndex + "|" + markerOptions.getTitle());
                        marker.setSnippet(markerOptions.getSnippet());
                    }
                }

                if (track.mEndBaseMarker > -1)
                {
                    marker = mMapWrapper.getMarker(track.mEndBaseMarker);
                    if (marker != null)
                    {
                        if (track.mVisible && tracksFile.mTracksVisible && ((mMapWrapper.getDrawingTrack() == null) || mMapWrapper.getDrawingTrack().equals(tracksFileIndex)))
                        {
                            marker.setVisibility(AppSettings.getInstance().mShowBaseMarkers);
                        }

                        markerOptions = track.getEndBaseMarkerOptions();
                        marker.setTitle(tracksFileIndex + "|" + markerOptions.getTitle());
                    }
                }

                if (track.mEndMarker > -1)
                {
                    marker = mMapWrapper.getMarker(track.mEndMarker);
                    if (marker != null)
                    {
                        if (track.mVisible && tracksFile.mTracksVisible && ((mMapWrapper.getDrawingTrack() == null) || mMapWrapper.getDrawingTrack().equals(tracksFileIndex)))
                        {
                            marker.setVisibility(AppSettings.getInstance().mShowMarkers);
                        }

                        marker.setAlpha(AppSettings.getInstance().mTransparentMarkers ? 0.8F : 1.0F);

                        markerOptions = track.getEndMarkerOptions(this);

                        marker.setIcon(MapMarker.getTrackEndMarkerBitmap(MainActivity.this, ((mMapWrapper.getDrawingTrack() == null) && multipleTracks) ? color2hue : -1.0F));
                        marker.setTitle(tracksFileIndex + "|" + markerOptions.getTitle());
                        marker.setSnippet(markerOptions.getSnippet());
                    }
                }
            }

            tracksFileIndex = tracksFiles.getTrackNextIndex(tracksFileIndex);
        }
    }

    /**
     * Takes a map screenshot and shares it as an image file.
     */
    private void screenshotShare()
    {
        OnScreenshotReadyCallback screenshotReadyCallback = new OnScreenshotReadyCallback()
        {
            @Override
            public void onScreenshotReady(final Bitmap bitmap)
            {
                // Callback that saves the merged screenshot into a file and shares it
                SimpleCallbackParam mergeBitmapCallback = new SimpleCallbackParam<ScreenshotBitmaps>()
                {
                    @Override
                    public void call(ScreenshotBitmaps screenshotBitmaps)
                    {
                        FileOutputStream fos = null;

                        String shareFilePath = DiskCache.getMapImagesShareDir(MainActivity.this);
                        String shareFileName = FileSystem.getMapScreenshotName();

                        Bitmap screenshotBitmap = getMergedScreenshotBitmap(MainActivity.this, screenshotBitmaps, bitmap);

                        try
                        {
                            File shareFileDir = new File(shareFilePath);
                            FileSystem.mkDirs(MainActivity.this, shareFileDir);

                            fos = new FileOutputStream(shareFilePath + File.separator + shareFileName);
                            screenshotBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                            fos.flush();

                            final File fileScreenshot = new File(shareFilePath, shareFileName);
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Dialog.showShareFileDialog(MainActivity.this, fileScreenshot, "image/*");
                                }
                            });
                        }
                        catch (Exception ex)
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Dialog.showOkDialog(MainActivity.this, R.string.dialog_failure_take_screenshot);
                                }
                            });
                        }
                        finally
                        {
                            try
                            {
                                if (fos != null)
                                {
                                    fos.flush();
                                    fos.close();
                                }
                            }
                            catch (Exception ex)
                            {
                                // Do nothing
                            }
                        }
                    }
                };

                // First, we need to make image from graph and line data legend layout
                final ScreenshotBitmaps screenshotBitmaps = new ScreenshotBitmaps(null, null);

                if (isShowingGraph())
                {
                    Util.createBitmapFromView(MainActivity.this, getRelativeLayoutGraph(MainActivity.this), new SimpleCallbackParam<Bitmap>()
                    {
                        @Override
                        public void call(Bitmap bitmap)
                        {
                            screenshotBitmaps.mGraphBitmap = bitmap;

                            if (isShowingLineDataLegend())
                            {
                                Util.createBitmapFromView(MainActivity.this, getRelativeLayoutLineDataLegend(MainActivity.this), new SimpleCallbackParam<Bitmap>()
                                {
                                    @Override
                                    public void call(Bitmap bitmap)
                                    {
                                        screenshotBitmaps.mLineDataLegendBitmap = bitmap;
                                        mergeBitmapCallback.call(screenshotBitmaps);
                                    }
                                });
                            }
                            else
                            {
                                mergeBitmapCallback.call(screenshotBitmaps);
                            }
                        }
                    });
                }
                else
                {
                    mergeBitmapCallback.call(screenshotBitmaps);
                }
            }
        };

        mMapWrapper.makeScreenshot(screenshotReadyCallback);
    }

    /**
     * Enables/disables following GPS position.
     *
     * @param followGPSPosition If true GPS following will be enabled.
     */
    private void setFollowGPS(boolean followGPSPosition)
    {
        if (isGPSEnabled() && followGPSPosition)
        {
            AppSettings.getInstance().mFollowGPSPosition = followGPSPosition;

            requestLocationUpdates();

            startFollowGPS();
            initTTS();
        }
        else
        {
            AppSettings.getInstance().mFollowGPSPosition = false;
            stopFollowGPS();

            if (!isLocationUpdatesNeeded())
            {
                stopLocationUpdates();
            }

            if (followGPSPosition)
            {
                Dialog.showEnableLocationDialog(this);
            }

            deinitTTS();
        }
    }

    private void setIconStartEndMarker(Track track, int markerType, int startEnd)
    {
        setIconStartEndMarker(track, markerType, startEnd, -1.0f);
    }

    /**
     * Enables/disables rotate map.
     *
     * @param rotateMap If true rotate map will be enabled.
     */
    private void setRotateMap(boolean rotateMap)
    {
        if (!AppSettings.getInstance().mFollowGPSPosition && rotateMap)
        {
            // GPS following must be enabled for map rotate
            if (!AppSettings.getInstance().mFollowGPSPosition && rotateMap)
            {
                Dialog.showOkDialog(this, R.string.dialog_cannot_enable_rotate_map);
            }
        }
        else
        {
            AppSettings.getInstance().mRotateMap = rotateMap;

            if (!isGPSEnabled() && AppSettings.getInstance().mRotateCameraAccordingToGPS)
            {
                if (AppSettings.getInstance().mRotateMap)
                {
                    AppSettings.getInstance().mRotateMap = false;

                    Dialog.showEnableLocationDialog(this);
                }
            }
            else
            {
                updateRotateMap();
            }

            updateVisibilityFollowGPS(true);
        }
    }

    /**
     * Sets the toolbar action button.
     *
     * @param buttonIndex Index of button.
     * @param buttonId ID of button.
     */
    private void setToolbarActionButton(int buttonIndex, int buttonId)
    {
        AppSettings.getInstance().mToolbarActionButtons.set(buttonIndex, buttonId);

        if (mMenu != null && mMenu.size() > buttonIndex)
        {
            ToolbarActionButton.setToolbarActionButton(this, mMenu.getItem(buttonIndex), buttonId);
        }
    }

    /**
     * Shows AboutActivity.
     */
    private void showAboutActivity()
    {
        Intent intent = new Intent(MainActivity.this, AboutActivity.class);
        startActivity(intent);
    }

    /**
     * Shows file browser activity.
     */
    private void showFileBrowserActivity()
    {
        showFileBrowserActivity(null);
    }

    /**
     * Changes visibility of the graph selection layout.
     *
     * @param show If true layout will be visible.
     */
    private void showGraphSelection(boolean show)
    {
        if (show && mRelativeLayoutGraphSelection.getVisibility() != View.VISIBLE)
        {
            mTextViewGraphLabelX.setVisibility(View.VISIBLE);
            mTextViewGraphLabelY.setVisibility(View.VISIBLE);
            mRelativeLayoutGraphSelection.setVisibility(View.VISIBLE);
        }
        else if (!show && mRelativeLayoutGraphSelection.getVisibility() != View.GONE)
        {
            mTextViewGraphLabelX.setVisibility(View.GONE);
            mTextViewGraphLabelY.setVisibility(View.GONE);
            mRelativeLayoutGraphSelection.setVisibility(View.GONE);
        }
    }

    /**
     * Shows markers for off track warning on nearest point near user current GPS position.
     *
     * @param trackIndex Index of track that is nearest.
     * @param currentGPSPoint Current GPS position.
     * @param nearestPointOnTrack Nearest point on track.
     */
    private void showOffTrackWarning(int trackIndex, LatLng currentGPSPoint, LatLng nearestPointOnTrack)
    {
        if (mMapWrapper.isInited())
        {
            if (!isShowingOffTrackWarning())
            {
                if (AppSettings.getInstance().mOffTrackWarningVoiceNotificationType == OffTrackWarningVoiceNotificationType.NONE ||
                        AppSettings.getInstance().mOffTrackWarningVoiceNotificationSound)
                {
                    // Alert rings
                    playSound(R.raw.off_track_warning);
                }

                // If voice notification is allowed, start voice notification
                if (AppSettings.getInstance().mOffTrackWarningVoiceNotificationType != OffTrackWarningVoiceNotificationType.NONE)
                {
                    // Play voice notification off track
                    float distanceBetweenPoints = Util.distance(currentGPSPoint, nearestPointOnTrack);
                    double formattedDistance = Unit.convertMetersToCurrentDistanceUnits(distanceBetweenPoints);
                    String distance = Unit.formatDistance(formattedDistance, distanceBetweenPoints, true, true);

                    String message = String.format(getString(R.string.other_off_track_notification_tts), distance);
                    mTTSWrapper.speak(this, message);
                }
            }

            // Show warning markers
            mMapWrapper.showOffTrackWarning(trackIndex, currentGPSPoint, nearestPointOnTrack);
        }
    }

    /**
     * Shows OpenWeatherMap map providers.
     */
    private void showOpenWeatherMapDialog()
    {
        final AppSettings.MapItems items = AppSettings.getInstance().getOpenWeatherMapItems(this);

        Dialog.showMapItemsDialog(this, R.string.other_openweathermap, items, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                boolean update = false;

                if (which == -1 || items.mAvailable[which])
                {
                    update = true;

                    if (which != -1)
                    {
                        AppSettings.getInstance().mOpenWeatherMapProviderId = items.mIds[which];
                    }
                }
                else
                {
                    if (mBilling != null)
                    {
                        mBilling.launchBillingFlow(MainActivity.this,
                                "inapp",
                                AppSettings.getInstance().getOpenWeatherMapProviderSku(items.mIds[which]));
                    }
                }

                if (update)
                {
                    if (canShowOpenWeatherMapLegend())
                    {
                        generateOpenWeatherMapLegend();
                        showOpenWeatherMapLegend();
                    }
                    else
                    {
                        hideOpenWeatherMapLegend();
                    }

                    updateMapType(false, false, true, null);
                }
            }
        });
    }

    /**
     * Shows dialog with information about missing sensor.
     */
    private void showOrientationSensorErrorDialog()
    {
        Dialog.showOkDialog(this,
                String.format(getString(R.string.dialog_error_orientation_sensor),
                        (mSensorAccelerometer == null)
                                ? getString(R.string.main_activity_accelerometer_senzor)
                                : "",
                        (mSensorAccelerometer == null && mSensorMagnetometer == null)
                                ? (" " + getString(R.string.other_and) + " ")
                                : "",
                        (mSensorMagnetometer == null)
                                ? getString(R.string.main_activity_magnetic_senzor)
                                : ""));
    }

    /**
     * Shows SettingsActivity.
     */
    private void showSettingsActivity()
    {
        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Shows ToolbarActionButtonsActivity.
     */
    private void showToolbarActionButtonsActivity()
    {
        Intent intent = new Intent(MainActivity.this, ToolbarActionButtonsActivity.class);
        startActivity(intent);
    }

    /**
     * Start TrackInfoActivity call appropriated method depending on data.
     */
    private void showTrackInfoActivity()
    {
        if (mMapWrapper.getDrawingTrack() != null)
        {
            showTrackInfoActivity(mMapWrapper.getDrawingTrack());
        }
        else
        {
            showTrackInfoActivity(mMapWrapper.getLastClickedTrack());
        }
    }

    /**
     * Shows trackbook dialog.
     */
    private void showTrackbookDialog()
    {
        Dialog.showTrackbookDialog(this, getLayoutInflater(), mMapWrapper, null, new SimpleCallback()
        {
            @Override
            public void call()
            {
                // On refresh
                if (AppSettings.getInstance().isLoggedInTrackbook())
                {
                    executeSynchronizeAndDrawTrackbook(false, true, true);
                }
            }
        }, null);
    }

    /**
     * Shows TrackListActivity.
     */
    private void showTracksListActivity()
    {
        Intent intent = new Intent(MainActivity.this, TrackListActivity.class);
        startActivityForResult(intent, 1002);
    }

    private void showUserGuide()
    {
        Util.openInternetBrowser(this, getString(R.string.other_faq_website), 0);
    }

    /**
     * Shows WMS server names.
     */
    private void showWMSDialog()
    {
        final AppSettings.MapItems items = AppSettings.getInstance().getWMSProviderItems(this);

        Dialog.showMapItemsDialog(this, R.string.settings_item_map_wms_map_provider_name, items, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                boolean update = false;

                WMSProvider wmsProvider = AppSettings.getInstance().getWMSProviderById(items.mIds[which]);

                if (wmsProvider != null)
                {
                    if (!wmsProvider.isCorrectlySet())
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage(getString(R.string.dialog_wms_use_no_image_format_or_layers));
                        builder.setNegativeButton(getString(R.string.dialog_button_cancel), null);
                        builder.setPositiveButton(getString(R.string.dialog_button_settings), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog1, int which1)
                            {
                                invokeShowWMSProviderActivity(MainActivity.this, wmsProvider);
                            }
                        });
                        builder.show();
                    }
                    else
                    {
                        update = true;

                        AppSettings.getInstance().mWMSProviderId = wmsProvider.mId;
                    }
                }
                else
                {
                    if (items.mIds[which] == -1)
                    {
                        update = true;

                        AppSettings.getInstance().mWMSProviderId = -1;
                    }
                }

                if (update)
                {
                    updateMapType(false, true, false, null);
                }
            }
        });
    }

    /**
     * Shows WMSProviderActivity.
     *
     * @param wmsProvider WMS provider.
     */
    private void showWMSProviderActivity(WMSProvider wmsProvider)
    {
        Intent intent = new Intent(MainActivity.this, WMSProviderActivity.class);
        intent.putExtra("EXTRA_WMS_PROVIDER_ID", wmsProvider.mId);
        startActivity(intent);
    }

    /**
     * Start WaypointsInfoActivity call appropriated method depending on data.
     */
    private void showWaypointsInfoActivity()
    {
        showWaypointsInfoActivity(mMapWrapper.getLastClickedWaypoint());
    }

    /**
     * Shows WaypointListActivity.
     */
    private void showWaypointsListActivity()
    {
        Intent intent = new Intent(MainActivity.this, WaypointListActivity.class);
        startActivityForResult(intent, 1004);
    }

    /**
     * Starts following GPS position.
     */
    private void startFollowGPS()
    {
        mMapWrapper.setLocationChangedCallback(mFollowGPSLocationChangedCallback);

        followGPSMoveCameraToLastLocation(-1);
    }

    /**
     * Stops following GPS position.
     */
    private void stopFollowGPS()
    {
        mMapWrapper.setLocationChangedCallback(null);

        if (isShowingOffTrackWarning())
        {
            hideOffTrackWarning();
        }
    }

    /**
     * Stops map to use user location updates.
     */
    private void stopLocationUpdates()
    {
        if (RequestPermissionsWrapper.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION))
        {
            if (mMapWrapper.getLocationUpdatesEnabled())
            {
                mMapWrapper.requestLocationUpdates(false);
            }

            mMapWrapper.setMyLocationEnabled(false);
        }
    }

    private void switchTrackNext()
    {
        switchTrack(1);
    }

    private void switchTrackPrev()
    {
        switchTrack(-1);
    }

    private void switchTracksAll()
    {
        switchTrack(0);
    }

    /**
     * Switches (shows/hides) tracks.
     *
     * @param trackDirection Switching direction (0 - all, 1 - next visible track, other values - prev visible track).
     */
    private void switchTrack(int trackDirection)
    {
        TracksFiles tracksFiles = AppState.getInstance().getAllTracksFiles();

        int countTracks = tracksFiles.getTracksCount(false);

        if (countTracks > 1)
        {
            generateLineDataLegend();

            GlobalTracksFilesIndex drawingTrackIndex = mMapWrapper.getDrawingTrack();
            GlobalTracksFilesIndex newDrawingTrackIndex = null;

            // Unhighlight track shown in graph
            Track prevTrackGraph = mMapWrapper.getShowingGraphTrack();

            if (prevTrackGraph != null)
            {
                prevTrackGraph.setHighlighted(mMapWrapper, false);
            }

            // Unhighlight currently drawn track
            Track currentTrack = tracksFiles.getTrack(drawingTrackIndex);

            if (currentTrack != null)
            {
                currentTrack.setHighlighted(mMapWrapper, false);
            }

            if (trackDirection != 0)
            {
                if (trackDirection == 1)
                {
                    GlobalTracksFilesIndex firstIndex = tracksFiles.getTrackFirstIndex();

                    if (drawingTrackIndex == null)
                    {
                        Track firstTrack = tracksFiles.getTrack(firstIndex);
                        TracksFile firstTracksFile = tracksFiles.getTracksFileForTrack(firstTrack);

                        newDrawingTrackIndex = (firstTrack != null && firstTrack.mVisible && firstTracksFile.mTracksVisible)
                                ? firstIndex
                                : tracksFiles.getTrackNextIndexVisible(firstIndex);
                    }
                    else
                    {
                        newDrawingTrackIndex = tracksFiles.getTrackNextIndexVisible(drawingTrackIndex);
                    }

                    if (firstIndex != null && firstIndex.equals(newDrawingTrackIndex) && drawingTrackIndex != null)
                    {
                        newDrawingTrackIndex = null;
                    }
                }
                else
                {
                    GlobalTracksFilesIndex lastIndex = tracksFiles.getTrackLastIndex();

                    if (drawingTrackIndex == null)
                    {
                        Track lastTrack = tracksFiles.getTrack(lastIndex);
                        TracksFile lastTracksFile = tracksFiles.getTracksFileForTrack(lastTrack);

                        newDrawingTrackIndex = (lastTrack != null && lastTrack.mVisible && lastTracksFile.mTracksVisible)
                                ? lastIndex
                                : tracksFiles.getTrackPrevIndexVisible(lastIndex);
                    }
                    else
                    {
                        newDrawingTrackIndex = tracksFiles.getTrackPrevIndexVisible(drawingTrackIndex);
                    }

                    if (lastIndex != null && lastIndex.equals(newDrawingTrackIndex) && drawingTrackIndex != null)
                    {
                        newDrawingTrackIndex = null;
                    }
                }
            }

            // Delete newDrawingTrackIndex if is not visible
            if (newDrawingTrackIndex != null)
            {
                Track track = tracksFiles.getTrack(newDrawingTrackIndex);
                TracksFile tracksFile = tracksFiles.getTracksFileForTrack(track);

                if (track == null || !track.mVisible || !tracksFile.mTracksVisible)
                {
                    newDrawingTrackIndex = null;
                }
            }

            if (newDrawingTrackIndex == null && drawingTrackIndex != null)
            {
                mMapWrapper.setLastClickedTrack(null); // Clear tracks for info window
                AppState.getInstance().mTrackInfoActivity.mCurrent = null;
            }

            drawOpenedTracksFiles(newDrawingTrackIndex, false, false, null);
            drawTrackbookTracksFiles(newDrawingTrackIndex, false, null);
            drawFlavorSpecificTracks(newDrawingTrackIndex);

            // Set highlighted track index
            mMapWrapper.setDrawingTrack(newDrawingTrackIndex);

            if (isShowingGraphLayout())
            {
                // Show on graph if graph is visible
                if (newDrawingTrackIndex == null)
                {
                    hideGraph();
                }
                else
                {
                    showGraph(tracksFiles.getTrack(newDrawingTrackIndex), AppSettings.getInstance().mMoveToTrack);
                }
            }
            else if (AppSettings.getInstance().mMoveToTrack)
            {
                moveCameraToTrackWithWaypoints(newDrawingTrackIndex);
            }

            // Highlight newly drawn track
            Track nextTrackGraph = tracksFiles.getTrack(newDrawingTrackIndex);

            if (nextTrackGraph != null)
            {
                TracksFile tracksFile = tracksFiles.getTracksFileForTrack(nextTrackGraph);

                if (tracksFile != null)
                {
                    nextTrackGraph.setHighlighted(mMapWrapper, true);
                }
            }
        }
        else if (countTracks == 1)
        {
            GlobalTracksFilesIndex firstIndex = tracksFiles.getTrackFirstIndex();

            Track track = tracksFiles.getTrack(firstIndex);
            TracksFile tracksFile = tracksFiles.getTracksFileForTrack(track);

            if (track != null && track.mVisible && tracksFile.mTracksVisible)
            {
                moveCameraToTrackWithWaypoints(firstIndex);
            }
        }
    }

    private void toggleFollowGPS()
    {
        RequestPermissionsWrapper.OnPermissionListener onSuccessListener = new RequestPermissionsWrapper.OnPermissionListener()
        {
            @Override
            public void onPermission()
            {
                invokeSetFollowGPS(MainActivity.this, !AppSettings.getInstance().mFollowGPSPosition);

                if (AppSettings.getInstance().mFollowGPSPosition)
                {
                    invokeResetSpeed(MainActivity.this);
                    invokeResetElevation(MainActivity.this);
                }
                else
                {
                    invokeSetRotateMap(MainActivity.this, false);
                }

                invokeUpdateVisibilityFollowGPS(MainActivity.this, true);
            }
        };

        RequestPermissionsWrapper.OnPermissionListener onFailureListener = new RequestPermissionsWrapper.OnPermissionListener()
        {
            @Override
            public void onPermission()
            {
                invokeSetFollowGPS(MainActivity.this, false);
                invokeSetRotateMap(MainActivity.this, false);
                invokeUpdateVisibilityFollowGPS(MainActivity.this, true);
            }
        };

        mRequestPermissionsWrapper.requestAccessLocationPermission(this, onSuccessListener, onFailureListener, onSuccessListener);
    }

    private void toggleRotateMap()
    {
        setRotateMap(!AppSettings.getInstance().mRotateMap);
    }

    /**
     * Unregister from orientation sensor updates.
     */
    private void unregisterOrientationListener()
    {
        if (mSensorManager != null)
        {
            mSensorManager.unregisterListener(this);
        }
    }

    /**
     * Updates map camera to the given location.
     *
     * @param location Location data object (current GPS location).
     * @param forced Passed on to the camera update.
     */
    private void updateCamera(Location location, boolean forced)
    {
        updateCamera(location, forced, -1, -1);
    }

    private void updateCameraOnlyRotate()
    {
        updateCameraOnlyRotate(-1);
    }

    private void updateGPSMarkerOnGraph()
    {
        if (!isShowingGraph())
        {
            return;
        }

        if (mGraph.getHeight() > 0)
        {
            if (!mMapWrapper.isLocationValid())
            {
                return;
            }
            else
            {
                // Only when the graph selection marker exists and is hidden
                if (mMapWrapper.getMarker(mMapWrapper.getMapGraphSelectionMarker()) == null || mMapWrapper.getMarker(mMapWrapper.getMapGraphSelectionMarker()).getVisibility())
                {
                    return;
                }
            }

            Track track = mMapWrapper.getShowingGraphTrack();

            if (track != null)
            {
                LatLng postion = new LatLng(mMapWrapper.getLocation().getLatitude(), mMapWrapper.getLocation().getLongitude());

                if (track.isInside(postion) && shouldShowGPSMarkerOnGraph())
                {
                    // Get nearest track point
                    int nearestPointIdx = track.getNearestPointIndex(postion);

                    if (nearestPointIdx > -1)
                    {
                        LatLng nearestTrackPointLocation = track.mTrackPoints.get(nearestPointIdx).mLatLng;

                        float trackPointsLength = track.mLength;

                        LatLng projectedPintInLineIfExists = null;

                        float graphMarkerX = 0.0f;

                        if (nearestPointIdx > 0)
                        {
                            // Calculate if GPS point is on virtual line between points nearestPointIdx - 1 and nearestPointIdx
                            LatLng previousTrackPointLocation = track.mTrackPoints.get(nearestPointIdx - 1).mLatLng;

                            projectedPintInLineIfExists = Util.pointOnLine(previousTrackPointLocation, nearestTrackPointLocation, postion);

                            if (projectedPintInLineIfExists != null)
                            {
                                // P1, P2, nearestPointIdx - 1, nearestPointIdx
                                float distancePreviousPointToProjectedPoint = Util.distance(previousTrackPointLocation, projectedPintInLineIfExists);

                                if (TrackGraphXAxis.isTime(AppSettings.getInstance().mTrackGraphXAxis) &&
                                    track.hasTimeData())
                                {
                                    float distanceControlPointToPreviousPoint = Util.distance(previousTrackPointLocation, nearestTrackPointLocation);
                                    float control = distancePreviousPointToProjectedPoint / distanceControlPointToPreviousPoint;

                                    float previousTimeFromStart = track.mTrackPoints.get(nearestPointIdx - 1).mTimeFromStart;
                                    float nearestTimeFromStart = track.mTrackPoints.get(nearestPointIdx).mTimeFromStart;

                                    graphMarkerX = previousTimeFromStart + (nearestTimeFromStart - previousTimeFromStart) * control;
                                }
                                else
                                {
                                    graphMarkerX = track.mTrackPoints.get(nearestPointIdx - 1).mDistanceFromStart + distancePreviousPointToProjectedPoint;
                                    graphMarkerX = Unit.convertMetersToCurrentDistanceUnits(graphMarkerX, trackPointsLength);
                                }
                            }
                        }

                        if (nearestPointIdx < track.mTrackPoints.size() - 1)
                        {
                            if (projectedPintInLineIfExists == null)
                            {
                                // Calculate if GPS point is on virtual line between points nearestPointIdx and nearestPointIdx + 1
                                LatLng nextTrackPointLocation = track.mTrackPoints.get(nearestPointIdx + 1).mLatLng;

                                projectedPintInLineIfExists = Util.pointOnLine(nearestTrackPointLocation, nextTrackPointLocation, postion);

                                if (projectedPintInLineIfExists != null)
                                {
                                    // P1, P2, nearestPointIdx, nearestPointIdx + 1
                                    float distanceNearPointNearToProjectedPoint = Util.distance(nearestTrackPointLocation, projectedPintInLineIfExists);

                                    if (TrackGraphXAxis.isTime(AppSettings.getInstance().mTrackGraphXAxis) &&
                                            track.hasTimeData())
                                    {
                                        float distanceNearestPointToNextPoint = Util.distance(nearestTrackPointLocation, nextTrackPointLocation);
                                        float control = distanceNearPointNearToProjectedPoint / distanceNearestPointToNextPoint;

                                        float nearestTimeFromStart = track.mTrackPoints.get(nearestPointIdx).mTimeFromStart;
                                        float nextTimeFromStart = track.mTrackPoints.get(nearestPointIdx + 1).mTimeFromStart;

                                        graphMarkerX = nearestTimeFromStart + (nextTimeFromStart - nearestTimeFromStart) * control;
                                    }
                                    else
                                    {
                                        graphMarkerX = track.mTrackPoints.get(nearestPointIdx).mDistanceFromStart + distanceNearPointNearToProjectedPoint;
                                        graphMarkerX = Unit.convertMetersToCurrentDistanceUnits(graphMarkerX, trackPointsLength);
                                    }
                                }
                            }
                        }

                        // P1
                        if (projectedPintInLineIfExists == null)
                        {
                            projectedPintInLineIfExists = nearestTrackPointLocation;

                            if (TrackGraphXAxis.isTime(AppSettings.getInstance().mTrackGraphXAxis) &&
                                track.hasTimeData())
                            {
                                graphMarkerX = track.mTrackPoints.get(nearestPointIdx).mTimeFromStart;
                            }
                            else
                            {
                                graphMarkerX = track.mTrackPoints.get(nearestPointIdx).mDistanceFromStart;
                                graphMarkerX = Unit.convertMetersToCurrentDistanceUnits(graphMarkerX, trackPointsLength);
                            }
                        }

                        final float MAGNET_LINE_CONST_METERS = 500.0f; // Maximal distance between the position and the projected point

                        if (projectedPintInLineIfExists != null && Util.distance(postion, projectedPintInLineIfExists) <= MAGNET_LINE_CONST_METERS)
                        {
                            Graph.GraphData graphData = mMapWrapper.getShowingGraphData();

                            Axis graphXAxis = graphData.mData.getAxisXBottom();
                            Axis graphYAxis = graphData.mData.getAxisYLeft() != null ? graphData.mData.getAxisYLeft() : graphData.mData.getAxisYRight();

                            SimpleAxisValueFormatter labelXValueFormatter = (SimpleAxisValueFormatter)graphXAxis.getFormatter();
                            SimpleAxisValueFormatter labelYValueFormatter = (SimpleAxisValueFormatter)graphYAxis.getFormatter();

                            ChartComputator computator = mGraph.getChartComputator();
                            Rect contentRect = computator.getContentRectMinusAllMargins();

                            List<PointValue> values = graphData.mData.getLines().get(graphData.mFirstDataLineIdx).getValues();

                            for(int valueItx = 1; valueItx < values.size(); valueItx++)
                            {
                                PointValue point2 = values.get(valueItx);

                                if (point2.getX() > graphMarkerX)
                                {
                                    PointValue point1 = values.get(valueItx - 1);

                                    int graphMarkerRawX = (int)computator.computeRawX(graphMarkerX);

                                    float graphMarkerControl = (graphMarkerX - point1.getX()) / (point2.getX() - point1.getX());

                                    updateGraphSelection(computator, contentRect, graphXAxis, graphYAxis, labelXValueFormatter, labelYValueFormatter, point2, point1, graphMarkerRawX, graphMarkerControl);

                                    showGraphSelection(true);

                                    if (AppSettings.getInstance().mTrackMapGraphDataZooming &&
                                        AppSettings.getInstance().mFollowGPSPosition)
                                    {
                                        float centerX = point1.getX() + (point2.getX() - point1.getX()) * graphMarkerControl;
                                        float centerY = point1.getY() + (point2.getY() - point1.getY()) * graphMarkerControl;
                                        mGraph.moveToWithAnimation(centerX, centerY);
                                    }

                                    break;
                                }
                            }

                            return;
                        }
                    }
                }

                showGraphSelection(false);
            }
        }
    }

    private void updateGraphGPSMarkerOnGraphStart()
    {
        // If there is no timer, create new timer and task
        if (mUpdateGraphGPSMarkerOnGraphTaskTimer == null &&
            mUpdateGraphGPSMarkerOnGraphTask == null)
        {
            mUpdateGraphGPSMarkerOnGraphTaskTimer = new Timer();
            mUpdateGraphGPSMarkerOnGraphTask = new UpdateGraphGPSMarkerTask();

            final int CHECK_MAPS_FOR_GPS_SIGNAL_RATE_IN_MS = 2000;

            mUpdateGraphGPSMarkerOnGraphTaskTimer.schedule(mUpdateGraphGPSMarkerOnGraphTask, CHECK_MAPS_FOR_GPS_SIGNAL_RATE_IN_MS, CHECK_MAPS_FOR_GPS_SIGNAL_RATE_IN_MS);
        }
    }

    private void updateGraphGPSMarkerOnGraphStop()
    {
        // Cancel the task
        if (mUpdateGraphGPSMarkerOnGraphTask != null)
        {
            mUpdateGraphGPSMarkerOnGraphTask.cancel();
            mUpdateGraphGPSMarkerOnGraphTask = null;
        }

        // Stop the current timer
        if (mUpdateGraphGPSMarkerOnGraphTaskTimer != null)
        {
            mUpdateGraphGPSMarkerOnGraphTaskTimer.cancel();
            mUpdateGraphGPSMarkerOnGraphTaskTimer.purge();
            mUpdateGraphGPSMarkerOnGraphTaskTimer = null;
        }
    }

    private void updateGraphSelection(ChartComputator computator, Rect contentRect, Axis graphXAxis, Axis graphYAxis, SimpleAxisValueFormatter labelXValueFormatter, SimpleAxisValueFormatter labelYValueFormatter, PointValue right, PointValue left, int graphMarkerRawX, float graphMarkerControl)
    {
        float graphMarkerRightAndLeftDistX = right.getX() - left.getX();
        float graphMarkerX = left.getX() + graphMarkerRightAndLeftDistX * graphMarkerControl;

        float graphMarkerLeftY = computator.computeRawY(left.getY());
        float graphMarkerRightY = computator.computeRawY(right.getY());
        float graphMarkerRightAndLeftDistY = graphMarkerRightY - graphMarkerLeftY;
        int graphMarkerY = (int)(graphMarkerLeftY + graphMarkerRightAndLeftDistY * graphMarkerControl);

        float graphMarkerRightAndLeftValuesDistY = right.getY() - left.getY();
        float graphMarkerRawY = left.getY() + graphMarkerRightAndLeftValuesDistY * graphMarkerControl;

        DisplayMetrics dm = Util.getDisplayMetrics(this);

        final int markerHalfSize = Util.dpToPx(dm, 3);
        final int graphLabelHorizontalPadding = Util.dpToPx(dm, 6);

        final int measureSpecMode = View.MeasureSpec.makeMeasureSpec(Util.getDisplaySize(this).x, View.MeasureSpec.AT_MOST);
        final int measureSpecModeUnspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        // Move selection icon
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mRelativeLayoutGraphSelection.getLayoutParams();

        layoutParams.setMargins(graphMarkerRawX - markerHalfSize,
                                graphMarkerY - markerHalfSize,
                                0,
                                mGraph.getHeight() - contentRect.bottom);

        mRelativeLayoutGraphSelection.setLayoutParams(layoutParams);

        // Set label X
        char[] labelXChars = new char[graphXAxis.getMaxLabelChars() + 10];
        float labelXNumber = graphMarkerX;

        final int FORMAT_X_PRECISION = 1;
        Track showingGraphTrack = mMapWrapper.getShowingGraphTrack();
        float xAxisUnitConversion = showingGraphTrack != null ? showingGraphTrack.mLength : 1.0f;

        DistanceUnits distanceUnits = Unit.resolveDistanceUnits(xAxisUnitConversion);

        int formatXPrecision = distanceUnits == DistanceUnits.KILOMETERS ||
                distanceUnits == DistanceUnits.MILES ||
                distanceUnits == DistanceUnits.NAUTICAL_MILES ? FORMAT_X_PRECISION : 0;

        labelXValueFormatter.formatValueForAutoGeneratedAxis(labelXChars, labelXNumber, formatXPrecision);

        layoutParams = (RelativeLayout.LayoutParams)mTextViewGraphLabelX.getLayoutParams();

        layoutParams.setMargins(0,
                                0,
                                mGraph.getWidth() - graphMarkerRawX + graphLabelHorizontalPadding,
                                mGraph.getHeight() - contentRect.bottom);

        mTextViewGraphLabelX.setLayoutParams(layoutParams);
        mTextViewGraphLabelX.setText(String.valueOf(labelXChars));
        mTextViewGraphLabelX.measure(measureSpecMode, measureSpecModeUnspecified);

        // Set label Y
        char[] labelYChars = new char[graphYAxis.getMaxLabelChars() + 10];
        float labelYNumber = graphMarkerRawY;

        final int FORMAT_Y_PRECISION = 0;

        labelYValueFormatter.formatValueForAutoGeneratedAxis(labelYChars, labelYNumber, FORMAT_Y_PRECISION);
        mTextViewGraphLabelY.setText(String.valueOf(labelYChars));
        mTextViewGraphLabelY.measure(measureSpecMode, measureSpecModeUnspecified);

        layoutParams = (RelativeLayout.LayoutParams)mTextViewGraphLabelY.getLayoutParams();

        int marginTop = Math.max(0, graphMarkerY - mTextViewGraphLabelY.getMeasuredHeight() / 2);
        int marginBottom = contentRect.bottom - mTextViewGraphLabelX.getMeasuredHeight() - mTextViewGraphLabelY.getMeasuredHeight();

        layoutParams.setMargins(0,
                               Math.min(marginTop, marginBottom),
                                mGraph.getWidth() - graphMarkerRawX + graphLabelHorizontalPadding,
                                mGraph.getHeight() - contentRect.bottom);

        mTextViewGraphLabelY.setLayoutParams(layoutParams);
    }

    private void updateGraphZooming()
    {
        if (AppSettings.getInstance().mTrackMapGraphDataZooming)
        {
            mGraph.setZoomEnabled(true);
            mGraph.setZoomType(ZoomType.HORIZONTAL);
        }
        else
        {
            mGraph.setZoomEnabled(false);
            mGraph.setZoomLevel(0.0f, 0.0f, 1.0f);
        }
    }

    private void updateLatLngToMinMarkerDistance(final Track track, Point point)
    {
        LatLng minLatLng = null;

        if (track != null && track.mTrackPoints != null)
        {
            if (track.mTrackPoints.size() > 0 &&
                Util.distance(track.mTrackPoints.get(0).mLatLng, point.mLatLng) < 5.0f)
            {
                minLatLng = track.mTrackPoints.get(0).mLatLng;
            }
            else if (track.mTrackPoints.size() > 1 &&
                     Util.distance(track.mTrackPoints.get(track.mTrackPoints.size() - 1).mLatLng, point.mLatLng) < 5.0f)
            {
                minLatLng = track.mTrackPoints.get(track.mTrackPoints.size() - 1).mLatLng;
            }
        }

        if (minLatLng != null)
        {
            // #2. Calculate vector from the first track point or last track point to POI
            double vx = point.mLatLng.latitude - minLatLng.latitude;
            double vy = point.mLatLng.longitude - minLatLng.longitude;

            // #3. Special case = in same coordinates
            vx = (vx == 0) ? 1 : vx;
            vy = (vy == 0) ? 1 : vy;

            // #4. Calculate vector length of latitude and longitude
            double vxyLen = Math.sqrt(vx * vx + vy * vy);

            // #5. Move the point away from the track point by a fixed offset in degrees
            double tx = point.mLatLng.latitude + vx / vxyLen * 4.5232494013400496e-05;
            double ty = point.mLatLng.longitude + vy / vxyLen * 4.5232494013400496e-05;

            point.mLatLng = new LatLng(tx, ty);
        }
    }

    private void updateRotateMap()
    {
        if ((AppSettings.getInstance().mRotateMap))
        {
            if (mSensorAccelerometer == null || mSensorMagnetometer == null)
            {
                if (!AppSettings.getInstance().mRotateCameraAccordingToGPS)
                {
                    showOrientationSensorErrorDialog();
                }
            }

            registerOrientationListener();
        }
        else
        {
            unregisterOrientationListener();
        }
    }

    private void updateSpeed(Location location)
    {
        if (mMapWrapper.isInited() && isGPSEnabled() && Util.isLocationValid(location))
        {
            final int speed = Math.round(Unit.convertMetersPerSecondToCurrentSpeedUnits(location.getSpeed()));

            if (mGaugeViewSpeed != null)
            {
                mGaugeViewSpeed.setValue(speed, true);
            }

            if (mStrokeTextViewSpeed != null)
            {
                mStrokeTextViewSpeed.setText(Unit.formatSpeed(speed, false, false));
            }

            if (mStrokeTextViewSpeedUnit != null)
            {
                mStrokeTextViewSpeedUnit.setText(Unit.getInstance().getCurrentSpeedUnitsShort());
            }
        }
    }

    private void updateStatusImageViewGraphPin()
    {
        if (AppSettings.getInstance().mTrackMapGraphPin)
        {
            mImageViewGraphPin.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_enabled));
        }
        else
        {
            mImageViewGraphPin.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_disabled));
        }
    }

    private void updateStatusImageViewGraphTimeInGraph()
    {
        if (TrackGraphXAxis.isTime(AppSettings.getInstance().mTrackGraphXAxis))
        {
            mImageViewGraphTimeInGraph.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_enabled));
        }
        else
        {
            mImageViewGraphTimeInGraph.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_disabled));
        }
    }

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
                            // The default directories are needed for the path (the first save has none yet)
                            if (!AppSettings.getInstance().isDirsSet()) {
                                AppSettings.getInstance().setDefaultDirs(false);
                            }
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
                                        onPermissionListener.onPermission();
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

    public boolean executeDrawWaypoints(boolean drawGPSMarker) {
        if (mDrawWaypointsTask != null && mDrawWaypointsTask.getStatus() == AsyncTask.Status.RUNNING) {
            return false;
        }
        mDrawWaypointsTask = new DrawWaypointsTask();
        mDrawWaypointsTask.execute(drawGPSMarker);
        return true;
    }

    public void executeOpenAndDrawTrackFiles(ArrayList<String> files, boolean openingCrashedOnes, boolean onInitialization, boolean moveCameraToTracks) {
        executeOpenAndDrawTrackFiles(files, openingCrashedOnes, onInitialization, moveCameraToTracks, null, null);
    }

    public boolean executeRegenerateTracks(boolean regenerateAllTracks, boolean isDrawWaypointsScheduled, boolean moveCamera, boolean forceRegenerate) {
        if (mRegenerateTracksTask != null && mRegenerateTracksTask.getStatus() == AsyncTask.Status.RUNNING) {
            return false;
        }
        mRegenerateTracksTask = new RegenerateTracksTask();
        mRegenerateTracksTask.execute(regenerateAllTracks, isDrawWaypointsScheduled, moveCamera, forceRegenerate);
        return true;
    }

    public void executeReopenAndDrawTrackFiles() {
        executeOpenAndDrawTrackFiles(AppState.getInstance().mFileBrowserActivity.mOpenedFiles, false, false, false);
    }

    /**
     * Executes synchronization with Trackbook and draws all actual tracks to map after.
     *
     * @return Whether the synchronization started in AsyncTask.
     */
    public boolean executeSynchronizeAndDrawTrackbook(boolean showRegenerateTracksProgress, boolean isDrawWaypointsScheduled, boolean forceSync) {
        if (mSynchronizeAndDrawTrackbookTask != null && mSynchronizeAndDrawTrackbookTask.getStatus() == AsyncTask.Status.RUNNING) {
            return false;
        }
        mSynchronizeAndDrawTrackbookTask = new SynchronizeAndDrawTrackbookTask();
        mSynchronizeAndDrawTrackbookTask.execute(showRegenerateTracksProgress, isDrawWaypointsScheduled, forceSync);
        return true;
    }

    public void followGPSMoveCameraToLastLocation(final int zoom) {
        if (!AppSettings.getInstance().mFollowGPSPosition) {
            return;
        }
        if (!RequestPermissionsWrapper.checkPermission(this, "android.permission.ACCESS_FINE_LOCATION")) {
            return;
        }

        mMapWrapper.getLastLocation(new SimpleCallbackParam<Location>() {
            @Override
            public void call(Location param) {
                if (AppSettings.getInstance().mFollowGPSPosition) {
                    getFollowGPSLocationChangedCallback2(MainActivity.this).updateCameraFollowGPS(param, 0L, zoom, -1);
                }
            }
        });
    }

    public void generateLineDataLegend() {
        if (mLinearLayoutLineDataLegendTop == null || mLinearLayoutLineDataLegendBottom == null || mTextViewDataLegendUnit == null) {
            return;
        }

        mLinearLayoutLineDataLegendTop.removeAllViews();
        mLinearLayoutLineDataLegendBottom.removeAllViews();

        DisplayMetrics displayMetrics = Util.getDisplayMetrics(this);
        TracksFiles tracksFiles = AppState.getInstance().getAllTracksFiles();
        boolean isSpeedAndCadenceType = AppSettings.getInstance().mTrackLineData == 1;

        float value = tracksFiles.getDataColorMin(AppSettings.getInstance().mTrackLineData);
        float increment = tracksFiles.getDataColorSlice(AppSettings.getInstance().mTrackLineData);
        float middleValue = value + (increment / 2f);

        int rightWeightIndex = 1;

        LinearLayout.LayoutParams numberLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, rightWeightIndex);
        LinearLayout.LayoutParams endNumberLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, rightWeightIndex / 2f);
        LinearLayout.LayoutParams colorLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);

        int[] colors = AppSettings.getInstance().getTrackLineDataColors();

        //noinspection ForLoopReplaceableByForEach
        for (int i = 0; i < colors.length; ++i) {
            TextView textViewNumber = new TextView(this);
            textViewNumber.setLayoutParams(i > 0 ? numberLayoutParams : endNumberLayoutParams);
            textViewNumber.setGravity((i > 0 ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT) | Gravity.TOP);
            textViewNumber.setTextColor(AppSettings.getInstance().getColor(R.attr.default_text_primary));
            textViewNumber.setPadding(Util.dpToPx(displayMetrics, 1), 0, 0, 0);
            textViewNumber.setTextSize(8f);

            String number;
            if (increment >= 1.0f) {
                number = String.format(AppSettings.LOCALE, "%.0f", value + (i * increment));
            } else {
                number = String.format(AppSettings.LOCALE, "%.1f", value + (i * increment));
            }

            textViewNumber.setText(number);

            ImageView imageViewColor = new ImageView(this);
            imageViewColor.setLayoutParams(colorLayoutParams);
            imageViewColor.setBackgroundColor(AppSettings.getInstance().getTrackDataColor(value, increment, middleValue, isSpeedAndCadenceType));

            mLinearLayoutLineDataLegendTop.addView(textViewNumber);
            mLinearLayoutLineDataLegendBottom.addView(imageViewColor);

            middleValue += increment;
        }

        TextView textViewNumber = new TextView(this);
        textViewNumber.setLayoutParams(endNumberLayoutParams);
        textViewNumber.setText("");

        mLinearLayoutLineDataLegendTop.addView(textViewNumber);

        mTextViewDataLegendUnit.setText(Unit.getInstance().getCurrentTrackLineDataUnitsShort());
    }

    public void generateOpenWeatherMapLegend() {
        if (mImageViewOpenWeatherMapLegendLeft == null || mLinearLayoutOpenWeatherMapLegendRight == null) {
            return;
        }

        OpenWeatherMapProvider provider = AppSettings.getInstance().getOpenWeatherMapProviderById(AppSettings.getInstance().mOpenWeatherMapProviderId);

        // No provider found or the provider has no legend.
        if (provider == null || provider.mLegendResId == 0 || provider.mLegendValues == null) {
            return;
        }

        mImageViewOpenWeatherMapLegendLeft.setImageResource(provider.mLegendResId);

        if (provider.mLegendValues.length != mLinearLayoutOpenWeatherMapLegendRight.getChildCount()) {
            return;
        }

        for (int i = 0; i < mLinearLayoutOpenWeatherMapLegendRight.getChildCount(); ++i) {
            TextView textView = (TextView)mLinearLayoutOpenWeatherMapLegendRight.getChildAt(i);

            String number;
            if (provider.mLegendUnit.equals("°C")) {
                number = Unit.formatTemperature(Unit.convertCelsiusToCurrentTemperatureUnits(provider.mLegendValues[i]), true, false);
            } else {
                number = String.format(AppSettings.LOCALE, "%.0f %s", (float)provider.mLegendValues[i], provider.mLegendUnit);
            }
            textView.setText(number);
        }
    }

    public int getActionBarHeight() {
        int actionBarHeight = 0;
        if (AppSettings.getInstance().mShowToolbar) {
            TypedArray styledAttributes = getTheme().obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
            actionBarHeight = (int) styledAttributes.getDimension(0, 0);
            styledAttributes.recycle();
        }
        return actionBarHeight;
    }

    public int getBottomHeight() {
        int result = 0;
        result += Util.dpToPx(Util.getDisplayMetrics(this), 6);
        return result;
    }

    public boolean getCanUpdateCameraExt() {
        return mMapWrapper.getCanUpdateCameraExt();
    }

    public FollowGPSLocationChangedCallback getFollowGPSLocationChangedCallback() {
        return mFollowGPSLocationChangedCallback;
    }

    public boolean getIsActivityInForeground() {
        return mIsActivityInForeground;
    }

    public boolean getIsTouchingGraph() {
        return mIsTouchingGraph;
    }

    /**
     * Function for getting camera position ignoring all padding.
     * The padding is set back on the map after the camera position is read.
     * @return The camera position or null if no available.
     */
    public CameraPosition getMapCameraPositionWithoutPadding() {
        CameraPosition cameraPosition = null;
        if (mMapWrapper != null && mMapWrapper.isInited()) {
            mMapWrapper.setPadding(new Rect(0, 0, 0, 0));
            cameraPosition = mMapWrapper.getCameraPosition();
            // Set map padding back.
            setMapPadding();
        }
        return cameraPosition;
    }

    public android.graphics.Point getMapSize() {
        View mapView = mMapWrapper.getMapView();

        if (mapView == null) {
            return Util.getDisplaySize(this);
        }

        android.graphics.Point mapSize = new android.graphics.Point();
        mapSize.set(mapView.getMeasuredWidth(), mapView.getMeasuredHeight());

        if (mapSize.x == 0 || mapSize.y == 0) {
            mapSize = Util.getDisplaySize(this);
        }

        return mapSize;
    }

    public int getStatusBarHeight() {
        int result = 0;
        result += Util.getWindowRectangle(this).top;
        return result;
    }

    public int getTopHeight() {
        int result = 0;
        int lineCount = mTextViewTrackName.getLineCount();

        if (mTextViewTrackName.getText().toString().equals("") || !AppSettings.getInstance().mShowTrackName) {
            lineCount = 0;
        }

        int toolbarHeight = lineCount * mTextViewTrackName.getLineHeight();
        result += getActionBarHeight() + toolbarHeight + Util.dpToPx(Util.getDisplayMetrics(this), 10);
        return result;
    }

    @Override
    public boolean handleIntentAction(Intent intent) {
        if (super.handleIntentAction(intent)) {
            return true;
        }

        // Fill up tracks to open from intent.
        ArrayList<String> openFilesList = new ArrayList<>();

        int action = getIntentAction(intent);
        switch (action) {
            case 0: {
                String scheme = intent.getData().getScheme();
                if (scheme != null && scheme.equals("gpxviewer-open")) {
                    String link = intent.getDataString();
                    if (link != null) {
                        // Strip beginning string "gpxviewer-open://" (17 characters).
                        openFilesList.add(link.substring(17));
                    }
                } else {
                    String path = intent.getData().getPath();
                    String directory = null;
                    int index = path.lastIndexOf(File.separator);
                    if (index != -1) {
                        directory = path.substring(0, index);
                        AppState.getInstance().mFileBrowserFragment.setCurrentDir(FileBrowserFilterType.TRACKS, directory);
                    }

                    if (scheme != null && (scheme.equals("content")
                            || scheme.equals("http")
                            || scheme.equals("https"))) {
                        openFilesList.add(intent.getDataString());
                    } else {
                        openFilesList.add(intent.getData().getPath());
                    }
                }
                break;
            }

            case 1: {
                Object extra = intent.getExtras().get(Intent.EXTRA_STREAM);
                if (extra instanceof ArrayList) {
                    ArrayList<Uri> uriArrayListExtra = (ArrayList<Uri>) extra;
                    for (Uri uri : uriArrayListExtra) {
                        openFilesList.add(uri.toString());
                    }
                } else if (extra instanceof String) {
                    openFilesList.add((String) extra);
                } else if (extra instanceof File) {
                    openFilesList.add(((File) extra).getAbsolutePath());
                } else {
                    Uri uri = (Uri) extra;
                    openFilesList.add(uri.toString());
                }
                break;
            }

            case 3: {
                ArrayList<Uri> uriArrayListExtra = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (uriArrayListExtra != null) {
                    for (Uri uri : uriArrayListExtra) {
                        openFilesList.add(uri.toString());
                    }
                }
                break;
            }

            case 2: {
                String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                openFilesList.add(text);
                break;
            }
        }

        // Clear the previously opened files and open these files.
        AppState.getInstance().mFileBrowserActivity.mOpenedFiles.clear();
        executeOpenAndDrawTrackFiles(openFilesList, false, false, true);

        return false;
    }

    public boolean hasGPS() {
        if (mLocationManager == null) {
            return false;
        }

        List<String> providers = mLocationManager.getAllProviders();
        //noinspection RedundantIfStatement
        if (providers != null && providers.contains(LocationManager.GPS_PROVIDER)) {
            return true;
        }
        return false;
    }

    public void hideGoogleMapLocationButton() {
        if (mImageViewGoogleMapLocationButton != null && mImageViewGoogleMapLocationButton.getVisibility() != View.GONE) {
            mImageViewGoogleMapLocationButton.setVisibility(View.GONE);
        }
    }

    public void hideGraph() {
        if (!isShowingGraphLayout()) {
            return;
        }

        TracksFiles tracksFiles = AppState.getInstance().getAllTracksFiles();
        Track showingGraphTrack = mMapWrapper.getShowingGraphTrack();
        GlobalTracksFilesIndex showingGraphGlobalTracksFilesIndex = tracksFiles.getTrackIndex(showingGraphTrack);

        // if graph drawn from non "selected track" (or from a track no longer open) we need to turn of
        // highlight of this track again also selected track highlight is turned off
        if (showingGraphTrack != null && (showingGraphGlobalTracksFilesIndex == null || !showingGraphGlobalTracksFilesIndex.equals(mMapWrapper.getDrawingTrack()))) {

            showingGraphTrack.setHighlighted(mMapWrapper, false);
            Track selectedTrack = tracksFiles.getTrack(mMapWrapper.getDrawingTrack());
            if (selectedTrack != null) {
                selectedTrack.setHighlighted(mMapWrapper, false);
            }
        }

        mMapWrapper.setShowingGraphTrack(null);
        mMapWrapper.setShowingGraphData(null);

        // Clears up GPS marker logic.
        updateGraphGPSMarkerOnGraphStop();

        // Stop location updates when nothing else needs them.
        if (!isLocationUpdatesNeeded()) {
            stopLocationUpdates();
        }

        final SimpleCallback callback = new SimpleCallback() {
            @Override
            public void call() {
                getRelativeLayoutGraph(MainActivity.this).setVisibility(View.GONE);
                getGraph(MainActivity.this).setVisibility(View.GONE);
            }
        };

        mRelativeLayoutGraph.animate().alpha(0.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                callback.call();
            }
        });
    }

    public void hideLineDataLegend() {
        if (mRelativeLayoutLineDataLegend != null && mRelativeLayoutLineDataLegend.getVisibility() != View.GONE) {
            mRelativeLayoutLineDataLegend.setVisibility(View.GONE);
        }
    }

    public void hideOpenWeatherMapLegend() {
        if (mRelativeLayoutOpenWeatherMapLegend != null && mRelativeLayoutOpenWeatherMapLegend.getVisibility() != View.GONE) {
            mRelativeLayoutOpenWeatherMapLegend.setVisibility(View.GONE);
        }
    }

    public void initTTS() {
        if (AppSettings.getInstance().mOffTrackWarningVoiceNotificationType == OffTrackWarningVoiceNotificationType.NONE
                && AppSettings.getInstance().mWaypointNotificationVoiceNotificationType == WaypointNotificationVoiceNotificationType.NONE) {
            return;
        }
        mTTSWrapper.init(this, false);
    }

    public boolean isGPSEnabled() {
        if (mLocationManager == null) {
            return false;
        }
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && RequestPermissionsWrapper.checkPermission(this, "android.permission.ACCESS_FINE_LOCATION");
    }

    public boolean isShowingGraph() {
        return mGraph != null && mGraph.getVisibility() == View.VISIBLE;
    }

    public boolean isShowingGraphLayout() {
        return mRelativeLayoutGraph != null && mRelativeLayoutGraph.getVisibility() == View.VISIBLE;
    }

    public boolean isShowingLineDataLegend() {
        return mRelativeLayoutLineDataLegend != null && mRelativeLayoutLineDataLegend.getVisibility() == View.VISIBLE;
    }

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
        } else if (requestCode == 1016) {
            RequestPermissionsWrapper.OnPermissionListener pendingOpenFilesListener = mPendingOpenFilesListener;
            mPendingOpenFilesListener = null;
            if (pendingOpenFilesListener != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
                pendingOpenFilesListener.onPermission();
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
    /* <<<<<<<<<< Capitola sulla classe ConnectivityChangeReceiver */

    /* >>>>>>>>>> Capitola sugli eventi generali delle attività */
    // Eventi
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Capitola sulle impostazioni di start della attività MainActivity
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        // Provider dei fusi orari usato da Joda-Time
        System.setProperty("org.joda.time.DateTimeZone.Provider", "com.velsarel.android.app.gpxviewer.util.FastDateTimeZoneProvider");

        // Capitola sull'opzioni dell'app relative la privacy generale
        // Utilizzo di Firebase Crashlytics per il sistema di report degli errori
        AppState.getInstance();
        AppSettings.getInstance();
        AppState.getInstance().mPrivacy.enableFirebaseCrashlytics(MainApplication.getAppContext(), AppSettings.getInstance().mEnableCrashlytics);
        // Utilizzo del framework Analytics Google
        AppState.getInstance().mPrivacy.enableFirebaseAnalytics(MainApplication.getAppContext(), AppSettings.getInstance().mEnableGoogleAnalytics);

        // Verifica della disponibilità dei servizi Google Play
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.getApplicationContext()) != ConnectionResult.SUCCESS)
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Presentiamo un messaggio correlato all'errore
            builder.setMessage(getString(R.string.dialog_incorrect_play_services));
            builder.setCancelable(false);
            // Apriamo il Play Store per installare i servizi e chiudiamo l'attività
            builder.setPositiveButton(getString(R.string.dialog_button_install), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Util.openPlayStore(MainActivity.this, "com.google.android.gms", 0);
                    MainActivity.this.finish();
                }
            });
            // Annulla: chiudiamo l'attività
            builder.setNegativeButton(getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    MainActivity.this.finish();
                }
            });
            builder.show();
            return;
        }

        setTheme(AppSettings.getInstance().getThemeId(AppTheme.MAIN_ACTIVITY));

        // Layout principale, con un layout alternativo in caso di errore
        try
        {
            setContentView(R.layout.activity_main);
        }
        catch (RuntimeException exception)
        {
            setContentView(R.layout.activity_main_support);
        }

        // Adesso otteniamo gli elementi descritti nel layout e nelle corrette variabili
        // Principali
        mRelativeLayoutMain = findViewById(R.id.relativeLayoutMain);
        mDrawerLayout = findViewById(R.id.drawerLayout);

        // Altre
        mImageViewTrackNameBorder = findViewById(R.id.imageViewTrackNameBorder);
        mTextViewTrackName = findViewById(R.id.textViewTrackName);
        mImageViewGoogleMapLocationButton = findViewById(R.id.imageViewGoogleMapLocationButton);
        mTextViewCoordinates = findViewById(R.id.textViewCoordinates);
        mRelativeLayoutCrosshair = findViewById(R.id.relativeLayoutCrosshair);
        mTextViewCrosshairTitle = findViewById(R.id.textViewCrosshairTitle);
        mImageViewCrosshair = findViewById(R.id.imageViewCrosshair);
        mTextViewScaleBar = findViewById(R.id.textViewScaleBar);
        mImageViewScaleBar = findViewById(R.id.imageViewScaleBar);
        mRelativeLayoutFollowGPS = findViewById(R.id.relativeLayoutFollowGPS);
        mImageButtonFollowGPS = findViewById(R.id.imageButtonFollowGPS);
        mRelativeLayoutSpeed = findViewById(R.id.relativeLayoutSpeed);
        mGaugeViewSpeed = findViewById(R.id.gaugeViewSpeed);
        mTextViewRotateMap = findViewById(R.id.textViewRotateMap);
        mStrokeTextViewSpeed = findViewById(R.id.textViewSpeed);
        mStrokeTextViewSpeedUnit = findViewById(R.id.textViewSpeedUnit);
        mTextViewElevation = findViewById(R.id.textViewElevation);
        mTextViewElevationHeading = mTextViewElevation;
        mRelativeLayoutGraph = findViewById(R.id.relativeLayoutGraph);
        mImageViewSelectGraphData = findViewById(R.id.imageViewSelectGraphData);
        mImageViewGraphTrackInfo = findViewById(R.id.imageViewGraphTrackInfo);
        mImageViewGraphTimeInGraph = findViewById(R.id.imageViewGraphTimeInGraph);
        mImageViewGraphPin = findViewById(R.id.imageViewGraphPin);
        mImageViewGraphMenu = findViewById(R.id.imageViewGraphMenu);
        mGraph = findViewById(R.id.graph);
        mTextViewGraphTrackName = findViewById(R.id.textViewGraphTrackName);
        mTextViewGraphLabelX = findViewById(R.id.textViewGraphLabelX);
        mTextViewGraphLabelY = findViewById(R.id.textViewGraphLabelY);
        mRelativeLayoutGraphSelection = findViewById(R.id.relativeLayoutGraphSelection);
        mTextViewGraphEmpty = findViewById(R.id.textViewGraphEmpty);
        mRelativeLayoutOpenWeatherMapLegend = findViewById(R.id.relativeLayoutOpenWeatherMapLegend);
        mImageViewOpenWeatherMapLegendLeft = findViewById(R.id.imageViewOpenWeatherMapLegendLeft);
        mLinearLayoutOpenWeatherMapLegendRight = findViewById(R.id.linearLayoutOpenWeatherMapLegendRight);
        mRelativeLayoutLineDataLegend = findViewById(R.id.relativeLayoutLineDataLegend);
        mLinearLayoutLineDataLegendTop = findViewById(R.id.linearLayoutLineDataLegendTop);
        mLinearLayoutLineDataLegendBottom = findViewById(R.id.linearLayoutLineDataLegendBottom);
        mTextViewDataLegendUnit = findViewById(R.id.textViewDataLegendUnit);

        AppState.getInstance();
        AppSettings.getInstance().mApplicationLaunchCount++;

        // Abilitiamo i vettori di risorsa (icone etc.) tramite AppCompat
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Capitola sul toolbar di risorsa come ActionBar
        mToolbarActionbar = findViewById(R.id.toolbarActionbar);
        setSupportActionBar(mToolbarActionbar);

        /// Capitola sul navigatore principale
        mNavigationDrawerFragment = (NavigationDrawerFragment)getSupportFragmentManager().findFragmentById(R.id.navigationDrawer);
        mNavigationDrawerFragment.setUp(mToolbarActionbar);

        mToolbarActionbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Se il cassetto navigatore è chiuso lo apriamo
                if (!mNavigationDrawerFragment.isDrawerOpen())
                {
                    mNavigationDrawerFragment.openDrawer();
                }
                // Altrimenti lo chiudiamo
                else
                {
                    mNavigationDrawerFragment.closeDrawer();
                }
            }
        });

        if (getSupportActionBar() != null)
        {
            // Mostriamo la barra delle azioni
            if (AppSettings.getInstance().mShowToolbar)
            {
                getSupportActionBar().show();
            }
            // Oppure nascondiamola
            else
            {
                getSupportActionBar().hide();
            }
        }

        // Definiamo le variabili del display popolate in questo caso (metodo deprecato)
        mDisplay = getWindowManager().getDefaultDisplay();

        // Definiamo distintamente i nostri sensori abilitati in questo caso
        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);

        if (mSensorManager != null)
        {
            mSensorAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mSensorMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }

        // Impostiamo l'orientamento dell'app, quando la pagina Portrait è attiva
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            mScreenOrientation = Configuration.ORIENTATION_PORTRAIT;
            switch (Util.getScreenOrientation(this))
            {
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                    mAzimuthCorrection = 180.0f;
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                    mAzimuthCorrection = 0.0f;
                    break;
            }
        }
        // Impostiamo l'orientamento dell'app, quando stabilito in Landscape
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            mScreenOrientation = Configuration.ORIENTATION_LANDSCAPE;
            switch (Util.getScreenOrientation(this))
            {
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                    mAzimuthCorrection = -90.0f;
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                    mAzimuthCorrection = 90.0f;
                    break;
            }
        }

        mOrientationEventListener = new OrientationEventListener(this)
        {
            @Override
            public void onOrientationChanged(int i)
            {
                // Correzione di 180° (verticale capovolto)
                if (MainActivity.getScreenOrientation(MainActivity.this) == Configuration.ORIENTATION_PORTRAIT &&
                    i >= 150 && i <= 210)
                {
                    MainActivity.setAzimuthCorrection(MainActivity.this, 180.0f);
                }
                // Correzione di 0° (verticale)
                else if (MainActivity.getScreenOrientation(MainActivity.this) == Configuration.ORIENTATION_PORTRAIT &&
                         (i >= 330 && i <= 360 || i >= 0 && i <= 30))
                {
                    MainActivity.setAzimuthCorrection(MainActivity.this, 0.0f);
                }
                // Correzione di 90° (orizzontale)
                else if (MainActivity.getScreenOrientation(MainActivity.this) == Configuration.ORIENTATION_LANDSCAPE &&
                         i >= 60 && i <= 120)
                {
                    MainActivity.setAzimuthCorrection(MainActivity.this, 90.0f);
                }
                // Correzione di -90° (orizzontale)
                else if (MainActivity.getScreenOrientation(MainActivity.this) == Configuration.ORIENTATION_LANDSCAPE &&
                         i >= 240 && i <= 300)
                {
                    MainActivity.setAzimuthCorrection(MainActivity.this, -90.0f);
                }
            }
        };

        mBilling = new Billing();
        mBilling.init(this, new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult)
            {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    BillingClient billingClient = mBilling.getBillingClient();

                    if (billingClient != null)
                    {
                        // Per prima cosa prendiamo gli acquisti non consumabili (prodotti IAB)
                        Purchase.PurchasesResult purchasesResultInApp = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                        if (purchasesResultInApp.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        {
                            List<Purchase> purchases = purchasesResultInApp.getPurchasesList();
                            if (purchases != null)
                            {
                                for (final Purchase purchase : purchases)
                                {
                                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                                    {
                                        ArrayList<String> newTMSProviderItems = new ArrayList<>();
                                        ArrayList<String> newOpenWeatherMapProviderItems = new ArrayList<>();

                                        if (purchase.getSkus().contains("sku_mapbox_online_maps"))
                                        {
                                            newTMSProviderItems.add("sku_mapbox_online_maps");
                                        }

                                        if (purchase.getSkus().contains("sku_here_online_maps"))
                                        {
                                            newTMSProviderItems.add("sku_here_online_maps");
                                        }

                                        if (purchase.getSkus().contains("sku_thunderforest_online_maps"))
                                        {
                                            newTMSProviderItems.add("sku_thunderforest_online_maps");
                                        }

                                        if (purchase.getSkus().contains("sku_openweathermap_maps"))
                                        {
                                            newOpenWeatherMapProviderItems.add("sku_openweathermap_maps");
                                        }

                                        boolean tmsProviderTypeChanged = AppSettings.getInstance().updateTMSProviderItemsAvailability(newTMSProviderItems);
                                        boolean openWeatherMapProviderTypeChanged = AppSettings.getInstance().updateOpenWeatherMapProviderItemsAvailability(newOpenWeatherMapProviderItems);

                                        if (tmsProviderTypeChanged || openWeatherMapProviderTypeChanged)
                                        {
                                            updateMapType(tmsProviderTypeChanged, false, openWeatherMapProviderTypeChanged, null);
                                        }
                                    }
                                }
                            }
                        }

                        // Ora prendiamo gli acquisti in sottoscrizione
                        Purchase.PurchasesResult purchasesResultSubs = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                        if (purchasesResultSubs.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        {
                            List<Purchase> purchases = purchasesResultSubs.getPurchasesList();
                            if (purchases != null)
                            {
                                for (final Purchase purchase : purchases)
                                {
                                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                                    {
                                        if (purchase.getSkus().contains("sku_sub_online_services") || purchase.getSkus().contains("sku_sub_trackbook_unlimited"))
                                        {
                                            AppState.getInstance().mOnlineServices = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected()
            {
            }
        }, () -> runOnUiThread(() -> updateMapType(true, false, true, null))); // purchase acknowledged: provider availability changed

        /* >>>>>>>>>> Capitola sugli eventi delle viste */
        // Registriamo l'evento broadcast che ascolta il cambio di connessione alla rete per aggiornare le previsioni del tempo
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mConnectivityChangeReceiver = new ConnectivityChangeReceiver();
        registerReceiver(mConnectivityChangeReceiver, intentFilter);

        mImageViewGoogleMapLocationButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Verifica del permesso di localizzazione
                if (RequestPermissionsWrapper.checkPermission(MainActivity.this, "android.permission.ACCESS_FINE_LOCATION"))
                {
                    // Ottieni la posizione attuale
                    mMapWrapper.getLastLocation(new SimpleCallbackParam<Location>()
                    {
                        @Override
                        public void call(Location location)
                        {
                            CameraPosition cameraPosition = mMapWrapper.getCameraPosition();
                            if (cameraPosition != null)
                            {
                                mMapWrapper.animateCamera(new LatLng(location.getLatitude(), location.getLongitude()), -1, false, null, null);
                            }
                        }
                    });
                }
            }
        });

        // Il pulsante della posizione viene nascosto
        mImageViewGoogleMapLocationButton.setVisibility(View.GONE);

        mTextViewCoordinates.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CameraPosition cameraPosition = mMapWrapper.getCameraPosition();
                    if (cameraPosition != null)
                    {
                        LatLng position = cameraPosition.target;

                        final String[] coordinates = Unit.formatCoordinate(MainActivity.this, position);
                        String prefillCoordinatesString = Unit.coordinatesArrayToString(new ArrayList<>(Arrays.asList(coordinates)), " ", true, false);

                        Dialog.showCoordinatesDialog(MainActivity.this, prefillCoordinatesString, new SimpleCallbackParam<EditText>()
                        {
                            @Override
                            public void call(EditText editText)
                            {
                                // Ottiene il nuovo LatLng dall'input formattato
                                LatLng newPosition = Unit.convertCurrentCoordinateUnitsToLatLng(editText.getText().toString(), " ");

                                // Sposta la camera sul nuovo LatLng
                                if (newPosition.latitude != 0 && newPosition.longitude != 0)
                                {
                                    mMapWrapper.animateCamera(newPosition, -1, false, null, null);
                                }
                                updateCrosshairVisibility();
                            }
                        });
                    }
                }
            });

        mImageButtonFollowGPS.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!AppSettings.getInstance().mFollowGPSPosition)
                {
                    MainActivity.invokeToggleFollowGPS(MainActivity.this);
                }
            }
        });

        mRelativeLayoutSpeed.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (AppSettings.getInstance().mFollowGPSPosition)
                {
                    if (AppSettings.getInstance().mRotateMap)
                    {
                        MainActivity.invokeToggleFollowGPS(MainActivity.this);
                    }
                    else
                    {
                        MainActivity.invokeToggleRotateMap(MainActivity.this);
                    }
                }
            }
        });

        mImageViewOpenWeatherMapLegendLeft.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MainActivity.invokeShowOpenWeatherMapDialog(MainActivity.this);
            }
        });

        mLinearLayoutOpenWeatherMapLegendRight.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MainActivity.invokeShowOpenWeatherMapDialog(MainActivity.this);
            }
        });

        mRelativeLayoutLineDataLegend.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final int previousTrackLineData = AppSettings.getInstance().mTrackLineData;
                final TrackLineDataGradientMode previousTrackLineDataGradientMode = AppSettings.getInstance().mTrackLineDataGradientMode;
                final float previousTrackLineDataGradientModeMinValue = AppSettings.getInstance().mTrackLineDataGradientModeMinValue;
                final float previousTrackLineDataGradientModeMaxValue = AppSettings.getInstance().mTrackLineDataGradientModeMaxValue;
                final int previousTrackLineDataGradientNumColors = AppSettings.getInstance().mTrackLineDataGradientNumColors;

                Dialog.showTrackLineDataDialog(MainActivity.this, getLayoutInflater(), new SimpleCallback()
                {
                    @Override
                    public void call()
                    {
                        if ((AppSettings.getInstance().mTrackLineData != previousTrackLineData ||
                             AppSettings.getInstance().mTrackLineDataGradientMode != previousTrackLineDataGradientMode ||
                             AppSettings.getInstance().mTrackLineDataGradientModeMinValue != previousTrackLineDataGradientModeMinValue ||
                             AppSettings.getInstance().mTrackLineDataGradientModeMaxValue != previousTrackLineDataGradientModeMaxValue ||
                             AppSettings.getInstance().mTrackLineDataGradientNumColors != previousTrackLineDataGradientNumColors) &&
                             canExecuteRegenerateTracks())
                        {
                            AppState.getInstance().mMainActivity.mRedrawTracks = true;
                            regenerateTracksBase();
                            executeRegenerateTracks();
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (AppSettings.getInstance().mTrackLineData != -1)
                                    {
                                        showLineDataLegend();
                                        generateLineDataLegend();
                                    }
                                    else
                                    {
                                        hideLineDataLegend();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });

        mImageViewSelectGraphData.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
        mImageViewSelectGraphData.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Track track = mMapWrapper.getShowingGraphTrack();
                if (track != null)
                {
                    Dialog.showGraphWithDataDialog(MainActivity.this, track, R.string.settings_item_track_route_show_graph_data_name, AppSettings.getInstance().mTrackMapGraphData, false, false, new SimpleCallbackParam<Integer>()
                    {
                        @Override
                        public void call(Integer data)
                        {
                            int previousData = AppSettings.getInstance().mTrackMapGraphData;
                            AppSettings.getInstance().mTrackMapGraphData = data;

                            if (previousData != AppSettings.getInstance().mTrackMapGraphData)
                            {
                                if (AppSettings.getInstance().mTrackMapGraphData != -1)
                                {
                                    if (mMapWrapper.getShowingGraphTrack() != null)
                                    {
                                        showGraph(mMapWrapper.getShowingGraphTrack(), false);
                                    }
                                }
                                else
                                {
                                    hideGraph();
                                }
                            }
                        }
                    });
                }
            }
        });

        mImageViewGraphTrackInfo.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
        mImageViewGraphTrackInfo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Track track = mMapWrapper.getShowingGraphTrack();
                GlobalTracksFilesIndex globalTrackFilesIndex = AppState.getInstance().getAllTracksFiles().getTrackIndex(track);

                if (globalTrackFilesIndex != null)
                {
                    MainActivity.invokeShowTrackInfoActivity(MainActivity.this, globalTrackFilesIndex);
                }
            }
        });

        mImageViewGraphTimeInGraph.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
        mImageViewGraphTimeInGraph.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (canExecuteRegenerateTracks())
                {
                    Dialog.showTrackGraphXAxisDialog(MainActivity.this, new SimpleCallbackParam<TrackGraphXAxis>()
                    {
                        @Override
                        public void call(TrackGraphXAxis graphXAxis)
                        {
                            AppSettings.getInstance().mTrackGraphXAxis = graphXAxis;
                            executeRegenerateTracks(true, false, false, false);

                            if (mMapWrapper.getShowingGraphTrack() != null)
                            {
                                MainActivity.invokeUpdateStatusImageViewGraphTimeInGraph(MainActivity.this);
                                showGraph(mMapWrapper.getShowingGraphTrack(), false);
                            }
                        }
                    });
                }
            }
        });

        mImageViewGraphPin.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
        mImageViewGraphPin.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppSettings.getInstance().mTrackMapGraphPin = !AppSettings.getInstance().mTrackMapGraphPin;
                MainActivity.invokeUpdateStatusImageViewGraphPin(MainActivity.this);
            }
        });

        mImageViewGraphMenu.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
        mImageViewGraphMenu.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PopupMenu popupMenu = new PopupMenu(MainActivity.this, v);
                popupMenu.inflate(R.menu.main_graph);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.menu_show_direction_icons)
                        {
                            if (canExecuteRegenerateTracks())
                            {
                                item.setChecked(!item.isChecked());
                                AppSettings.getInstance().mShowDirectionMarkers = item.isChecked();
                                regenerateTracksBase();
                                executeRegenerateTracks(false, false, false, true);
                            }
                        } else if (item.getItemId() == R.id.menu_show_distance_icons)
                        {
                            if (canExecuteRegenerateTracks())
                            {
                                item.setChecked(!item.isChecked());
                                AppSettings.getInstance().mShowDistanceMarkers = item.isChecked();
                                regenerateTracksBase();
                                executeRegenerateTracks(false, false, false, true);
                            }
                        } else if (item.getItemId() == R.id.menu_graph_zooming)
                        {
                            item.setChecked(!item.isChecked());
                            AppSettings.getInstance().mTrackMapGraphDataZooming = item.isChecked();

                            if (mMapWrapper.getShowingGraphTrack() != null)
                            {
                                MainActivity.invokeUpdateGraphZooming(MainActivity.this);
                            }
                        }

                        return true;
                    }
                });

                int primaryColor = AppSettings.getInstance().getColor(R.attr.default_text_primary);

                Menu menu = popupMenu.getMenu();
                for (int i = 0; i < menu.size(); i++)
                {
                    MenuItem menuItem = menu.getItem(i);

                    if (menuItem.getItemId() == R.id.menu_show_direction_icons)
                    {
                        menuItem.setChecked(AppSettings.getInstance().mShowDirectionMarkers);
                    }
                    else if (menuItem.getItemId() == R.id.menu_show_distance_icons)
                    {
                        menuItem.setChecked(AppSettings.getInstance().mShowDistanceMarkers);
                    }
                    else if (menuItem.getItemId() == R.id.menu_graph_zooming)
                    {
                        menuItem.setChecked(AppSettings.getInstance().mTrackMapGraphDataZooming);
                    }

                    Drawable drawable = menuItem.getIcon();
                    drawable.mutate();
                    Util.setColorFilter(drawable, primaryColor);
                }

                Util.showPopupMenuWithIcons(MainActivity.this, (MenuBuilder)menu, v);
            }
        });
        /* <<<<<<<<<< Capitola sugli eventi delle viste */

        MainActivityStartupCallback initializer = new MainActivityStartupCallback(this, savedInstanceState, AppSettings.getInstance().mApplicationLastVersionCode);

        initFlavorSpecificViews();

        createMapWrappers(initializer);
    }
    // <<<<<<<<<< Capitola sugli eventi generali delle attività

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
            mMapWrapper.startLocationAlarmManagerUpdates(); // while updates are on: re-requested in the background (LocationAlarmReceiver)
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

		if (mMapWrapper != null) mMapWrapper.stopLocationAlarmManagerUpdates(); // back in the foreground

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
			java.util.List<Double> bbox = null; // the served pelias 1.2.0 Feature has no bbox field, so only the point branch applies
			// show whole result bbox area in map
			if (bbox != null && bbox.size() == 4 ||
					feature.geometry != null && feature.geometry.type.equalsIgnoreCase("point") && feature.geometry.coordinates.size() >= 2)
			{
				// bounding box
				if (bbox != null && bbox.size() == 4)
				{
					android.graphics.Point displaySize = Util.getDisplaySize(this);

					LatLngBounds bounds = new LatLngBounds(
							new LatLng(bbox.get(1), bbox.get(0)),
							new LatLng(bbox.get(3), bbox.get(2)));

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
        } else if (AppSettings.getInstance() != null && !AppSettings.getInstance().mRateDialogShown && AppSettings.getInstance().mApplicationLaunchCount >= 5) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(String.format(getString(R.string.dialog_quit_rate), getString(R.string.app_name)));
            builder.setPositiveButton(getString(R.string.dialog_button_rate_it), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppSettings.getInstance().mRateDialogShown = true;
                    Util.openPlayStore(MainActivity.this, "com.velsarel.android.app.gpxviewer", 0);
                    MainActivity.this.finish();
                }
            });
            builder.setNegativeButton(getString(R.string.dialog_button_no_thanks), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppSettings.getInstance().mRateDialogShown = true;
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
                Graph.showGraph(this, track, mGraph, AppSettings.getInstance().mTrackMapGraphData, -1, true, -1);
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

    public void updateViewsSizeOrientation()
    {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mToolbarActionbar.
            getLayoutParams();

        int actionBarHeight = getActionBarHeight();

        // Resize the toolbar to the action bar height
        if (actionBarHeight > 0)
        {
            layoutParams.height = actionBarHeight;
            mToolbarActionbar.setLayoutParams(layoutParams);
        }

        // Restore the navigation drawer width
        Fragment fragmentNavigationDrawer = mNavigationDrawerFragment;

        if (fragmentNavigationDrawer != null && fragmentNavigationDrawer.getView() != null)
        {
            fragmentNavigationDrawer.getView().getLayoutParams().width =
                getResources().getDimensionPixelSize(R.dimen.navigation_drawer_width);
        }
    }

    private void setIconStartEndMarker(
        Track track,
        int idxMarkerStart,
        int idxMarkerEnd,
        float markerSizeFactor)
    {
        MarkerWrapper markerEnd = mMapWrapper.getMarker(idxMarkerEnd);
        MarkerWrapper markerStart = mMapWrapper.getMarker(idxMarkerStart);

        if (markerEnd != null)
        {
            markerEnd.setIcon(MapMarker.getTrackEndMarkerBitmap(this, markerSizeFactor));
        }

        if (markerStart != null)
        {
            markerStart.setIcon(MapMarker.getTrackStartMarkerBitmap(this, markerSizeFactor));
        }
    }

    private void showFileBrowserActivity(String showFilePath)
    {
        Intent intent = new Intent(this, FileBrowserActivity.class);

        if (showFilePath != null)
        {
            intent.putExtra("EXTRA_SHOW_FILE_PATH", showFilePath);
        }

        startActivityForResult(intent, 1001);
    }

    private void showWaypointsInfoActivity(GlobalTracksFilesIndex globalIndex)
    {
        Intent intent = new Intent(this, WaypointInfoActivity.class);

        intent.putExtra("EXTRA_SHOW_WAYPOINT",
            globalIndex != null ? globalIndex.toString() : null);

        startActivityForResult(intent, 1005);
    }

    private void updateCamera(Location location, boolean force, int zoom, int durationMillis)
    {
        if (mMapWrapper.isInited())
        {
            if (isGPSEnabled())
            {
                if (Util.isLocationValid(location))
                {
                    CameraPosition cameraPosition = mMapWrapper.getCameraPosition();
                    LatLng cameraTarget = null;

                    // Remember: [x, y] from 0 to N, [0, 0] is placed at the top left corner

                    DisplayMetrics displayMetrics = Util.getDisplayMetrics(this);

                    int mapScreenW = displayMetrics.widthPixels;
                    int mapScreenH = displayMetrics.heightPixels;
                    int mapStartY = getStatusBarHeight();
                    int mapEndY = getTopHeight();

                    int buttonH = mRelativeLayoutFollowGPS.getHeight();

                    int buttonBottomMargin = ((RelativeLayout.LayoutParams)mRelativeLayoutFollowGPS.
                        getLayoutParams()).bottomMargin;

                    int buttonBottomY = buttonH + buttonBottomMargin;
                    int toolBarH = getBottomHeight();

                    int graphH = 0;

                    if (mRelativeLayoutGraph.getVisibility() != View.GONE)
                    {
                        graphH = mRelativeLayoutGraph.getHeight();
                    }

                    int mapScreenRealHeight = mapScreenH - toolBarH - graphH;

                    // Half of the map height visible between the top and the bottom bars
                    int mapScreenRealHalfHeight = (mapScreenRealHeight - mapStartY - mapEndY) / 2;

                    int mapScreenRealButtonTopMargin = (mapScreenRealHalfHeight - buttonBottomY) / 2;

                    // Horizontal center of the screen
                    int buttonCenterX = mapScreenW / 2;

                    // Vertical center of the visible map area
                    int buttonCenterY = mapStartY + mapEndY + mapScreenRealHalfHeight;

                    // Center of the upper half of the visible map area
                    int buttonCenterGearY = mapStartY + mapEndY + mapScreenRealHalfHeight / 2;

                    // Point between the center of the visible map area and the follow GPS button
                    int buttonCenterDestY = buttonCenterY + mapScreenRealButtonTopMargin;

                    int[] followGPSLocationOnScreen = new int[2];
                    mRelativeLayoutFollowGPS.getLocationOnScreen(followGPSLocationOnScreen);

                    double mapDistance = 0.0;
                    double mapDistanceMultiplier = 1.0;
                    boolean isCenteredInMiddlePosition = buttonCenterDestY < followGPSLocationOnScreen[1] &&
                        buttonCenterY < followGPSLocationOnScreen[1];

                    if (!isCenteredInMiddlePosition)
                    {
                        mapDistanceMultiplier = -1.0;
                    }

                    // Shift the camera target when the follow GPS button is above these points,
                    // or when moving the position down is forced by the settings
                    if (mapDistanceMultiplier == -1.0 || (force && AppSettings.getInstance().
                        mMovePositionDownWhenFollowingGPS))
                    {
                        int mapDistancePointY = mapDistanceMultiplier == -1.0 ?
                            buttonCenterGearY : buttonCenterDestY;

                        try
                        {
                            android.graphics.Point pointFromScreen = new android.graphics.Point(buttonCenterX, buttonCenterY);
                            LatLng latlngFromScreen = mMapWrapper.fromScreenLocation(pointFromScreen);

                            android.graphics.Point pointToScreen = new android.graphics.Point(buttonCenterX, mapDistancePointY);
                            LatLng latlngToScreen = mMapWrapper.fromScreenLocation(pointToScreen);

                            mapDistance = Util.distance(latlngFromScreen, latlngToScreen) * mapDistanceMultiplier;

                            LatLng locationLatLng = new LatLng(location.getLatitude(), location.getLongitude());

                            float currentBearing = getBearing();

                            if (currentBearing != 0.0f)
                            {
                                cameraTarget = Util.getLatLngMovedDown(locationLatLng, currentBearing, mapDistance);
                            }
                            else if (cameraPosition != null)
                            {
                                cameraTarget = Util.getLatLngMovedDown(locationLatLng, cameraPosition.bearing, mapDistance);
                            }
                        }
                        catch (Exception e)
                        {
                            // The location itself is used as the camera target then
                        }
                    }

                    if (cameraTarget == null)
                    {
                        cameraTarget = new LatLng(location.getLatitude(), location.getLongitude());
                    }

                    if (cameraPosition != null)
                    {
                        float currentBearing = getBearing();
                        CameraPosition newCameraPosition;

                        if (force && currentBearing != 0.0f)
                        {
                            newCameraPosition = new CameraPosition(cameraTarget, zoom != -1 ? zoom : cameraPosition.zoom,
                                cameraPosition.tilt, currentBearing);
                        }
                        else
                        {
                            newCameraPosition = new CameraPosition(cameraTarget, zoom != -1 ? zoom : cameraPosition.zoom,
                                cameraPosition.tilt, cameraPosition.bearing);
                        }

                        mMapWrapper.animateCamera(
                            newCameraPosition,
                            durationMillis,
                            durationMillis != -1,
                            null,
                            null);
                    }
                }
                else
                {
                    if (force)
                    {
                        updateCameraOnlyRotate(durationMillis);
                    }
                }
            }
            else
            {
                if (force)
                {
                    updateCameraOnlyRotate(durationMillis);
                }

                // Stop the location updates when nothing else needs them
                if (!isLocationUpdatesNeeded())
                {
                    stopLocationUpdates();
                }
            }
        }
    }

    private void updateCameraOnlyRotate(int movieInMillis)
    {
        float currentBearing = getBearing();

        // The camera is updated only if there's a valid rotation angle
        if (mMapWrapper.isInited() && currentBearing != 0.0f)
        {
            // The camera is rotated around itself (no moving or other cam settings changes)
            CameraPosition cameraPosition = mMapWrapper.getCameraPosition();

            if (cameraPosition != null)
            {
                CameraPosition newCameraPosition = new CameraPosition(cameraPosition.target,
                    cameraPosition.zoom, cameraPosition.tilt, currentBearing);

                mMapWrapper.animateCamera(
                    newCameraPosition,
                    movieInMillis,
                    false,
                    null,
                    null);
            }
        }
    }

    public void executeOpenAndDrawTrackFiles(
        final ArrayList<String> filePaths,
        final boolean loadingAtStartup,
        final boolean dontCloseOpenedFiles,
        final boolean moveCameraToTracks,
        final String authUsername,
        final String authPassword)
    {
        RequestPermissionsWrapper.OnPermissionListener onGranted = new RequestPermissionsWrapper.OnPermissionListener()
        {
            @Override
            public void onPermission()
            {
                if ((getOpenAndDrawTrackFilesTask(MainActivity.this) == null) ||
                    (getOpenAndDrawTrackFilesTask(MainActivity.this).
                    getStatus() != AsyncTask.Status.RUNNING))
                {
                    setOpenAndDrawTrackFilesTask(MainActivity.this,
                        new OpenAndDrawTrackFilesTask(filePaths, authUsername, authPassword));

                    getOpenAndDrawTrackFilesTask(MainActivity.this).
                        execute(loadingAtStartup, dontCloseOpenedFiles, moveCameraToTracks);
                }
            }
        };

        RequestPermissionsWrapper.OnPermissionListener onPermissionFailure = new RequestPermissionsWrapper.OnPermissionListener()
        {
            @Override
            public void onPermission()
            {
                Toast.makeText(MainActivity.this,
                    getString(R.string.dialog_open_files_failure_not_opened),
                    Toast.LENGTH_LONG).show();
            }
        };

        // From Android R on, access to all files is granted in the system settings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            if (!Environment.isExternalStorageManager())
            {
                try
                {
                    Intent appIntent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
                    Uri uri = Uri.fromParts("package", "com.velsarel.android.app.gpxviewer", null);

                    appIntent.setData(uri);

                    mPendingOpenFilesListener = onGranted;
                    startActivityForResult(appIntent, 1016);
                }
                catch (Exception e)
                {
                    // The settings screen could not be opened
                }
            }
            else
            {
                onGranted.onPermission();
            }
        }
        else
        {
            mRequestPermissionsWrapper.requestReadWriteStoragePermission(this, onGranted,
                onPermissionFailure, onGranted);
        }
    }

    public void showGraph(Track graphTrack, boolean force)
    {
        if ((graphTrack == null) || (graphTrack.mTrackPoints.size() <= 1))
        {
            return;
        }

        Track tmpLastShowingGraphTrack = mMapWrapper.getShowingGraphTrack();

        if (tmpLastShowingGraphTrack != null)
        {
            tmpLastShowingGraphTrack.setHighlighted(mMapWrapper, false);
        }

        Track drawingTrack = AppState.getInstance().getAllTracksFiles().getTrack(mMapWrapper.getDrawingTrack());

        if (drawingTrack != null)
        {
            drawingTrack.setHighlighted(mMapWrapper, false);
        }

        mMapWrapper.setShowingGraphTrack(graphTrack);
        mMapWrapper.setShowingGraphData(Graph.showGraph(
            this,
            mMapWrapper.getShowingGraphTrack(),
            mGraph,
            AppSettings.getInstance().mTrackMapGraphData,
            -1,
            true, -1));

        mTextViewGraphTrackName.setText(graphTrack.mName);

        TracksFiles tracksFiles = AppState.getInstance().getAllTracksFiles();

        if (tracksFiles.getTracksFileForTrack(graphTrack) != null)
        {
            graphTrack.setHighlighted(mMapWrapper, true);
        }

        // Make some changes to reflect if there's graph data or it's empty
        if (mMapWrapper.getShowingGraphData().mData.getLines().size() == 0)
        {
            mGraph.setVisibility(View.GONE);
            mTextViewGraphEmpty.setVisibility(View.VISIBLE);
            mTextViewGraphLabelX.setVisibility(View.GONE);
            mTextViewGraphLabelY.setVisibility(View.GONE);
            mRelativeLayoutGraphSelection.setVisibility(View.GONE);

            // Stop the location updates when nothing else needs them
            if (!isLocationUpdatesNeeded())
            {
                stopLocationUpdates();
            }

            updateGraphGPSMarkerOnGraphStop();
        }
        else
        {
            mGraph.setVisibility(View.VISIBLE);
            mTextViewGraphEmpty.setVisibility(View.GONE);

            // If graph data exists...
            mGraph.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent event)
                {
                    setIsTouchingGraph(event.getAction() != MotionEvent.ACTION_UP);

                    MapWrapper mapWrapper = mMapWrapper;
                    MarkerWrapper mapGraphMarker = mapWrapper.getMarker(mapWrapper.getMapGraphSelectionMarker());

                    if (mapGraphMarker == null)
                    {
                        return false;
                    }

                    Graph.GraphData graphData = mMapWrapper.getShowingGraphData();
                    Track graphTrack = mMapWrapper.getShowingGraphTrack();

                    if ((graphData == null) || (graphTrack == null) ||
                        (view.getHeight() <= 0) ||
                        ((event.getAction() != MotionEvent.ACTION_MOVE) && (event.getAction() != MotionEvent.ACTION_DOWN)))
                    {
                        getTextViewGraphLabelX(MainActivity.this).setVisibility(View.GONE);
                        getTextViewGraphLabelY(MainActivity.this).setVisibility(View.GONE);
                        getRelativeLayoutGraphSelection(MainActivity.this).setVisibility(View.GONE);
                        mapGraphMarker.setVisibility(false);

                        // Show the GPS position on the graph again
                        if (isGPSEnabled())
                        {
                            invokeUpdateGPSMarkerOnGraph(MainActivity.this);
                        }

                        return false;
                    }

                    Axis axisX = graphData.mData.getAxisXBottom();
                    Axis axisY = graphData.mData.getAxisYLeft() != null ? graphData.mData.getAxisYLeft() : graphData.mData.getAxisYRight();
                    SimpleAxisValueFormatter xFormatter = (SimpleAxisValueFormatter)axisX.getFormatter();
                    SimpleAxisValueFormatter yFormatter = (SimpleAxisValueFormatter)axisY.getFormatter();

                    LineChartView chartView = (LineChartView)view;
                    ChartComputator chartComputator = chartView.getChartComputator();
                    Rect rectContent = chartComputator.getContentRectMinusAllMargins();
                    float touchX = event.getX() - view.getLeft();
                    float x1Raw = 0.0f;

                    // If selection is inside the graph content
                    if (touchX > rectContent.left)
                    {
                        // Search where the current touch is located (between which basic points)
                        // and retrieve those original data points

                        List<PointValue> pointValues = graphData.mData.getLines().get(graphData.mFirstDataLineIdx).getValues();

                        // Start from 1 so that the previous point always exists
                        for (int pointIdx = 1; pointIdx < pointValues.size(); pointIdx++)
                        {
                            PointValue point2 = pointValues.get(pointIdx);

                            float x2Raw = chartComputator.computeRawX(point2.getX());

                            if (x2Raw > touchX)
                            {
                                PointValue point1 = pointValues.get(pointIdx - 1);

                                x1Raw = chartComputator.computeRawX(point1.getX());

                                float fraction = (touchX - x1Raw) / (x2Raw - x1Raw);

                                invokeUpdateGraphSelection(
                                    MainActivity.this,
                                    chartComputator,
                                    rectContent,
                                    axisX,
                                    axisY,
                                    xFormatter,
                                    yFormatter,
                                    point2,
                                    point1,
                                    (int)touchX,
                                    fraction);

                                // Calculate the value for the X coordinate by interpolation
                                // and find the matching location on the track
                                float touchedPointX = point1.getX() + (point2.getX() - point1.getX()) * fraction;

                                LatLng predictedLatLng;

                                if (TrackGraphXAxis.isTime(AppSettings.getInstance().
                                    mTrackGraphXAxis) && graphTrack.hasTimeData())
                                {
                                    predictedLatLng = graphTrack.getLatLngByTimeFromStart(touchedPointX);
                                }
                                else
                                {
                                    predictedLatLng = graphTrack.getLatLngByDistanceFromStart(touchedPointX);
                                }

                                if (predictedLatLng != null)
                                {
                                    // Move the graph selection marker to its position on the map
                                    mapGraphMarker.setPosition(predictedLatLng);

                                    android.graphics.Point mapScreenSize = getMapSize();
                                    android.graphics.Point markerScreenPosition = mMapWrapper.toScreenLocation(predictedLatLng);

                                    if (markerScreenPosition != null)
                                    {
                                        if ((markerScreenPosition.x < 0) ||
                                            (markerScreenPosition.y < getTopHeight()) ||
                                            (markerScreenPosition.x > mapScreenSize.x) ||
                                            (markerScreenPosition.y > mapScreenSize.y))
                                        {
                                            // The marker is outside the visible map, move the camera to it
                                            if (!mMapWrapper.getAnimatingCameraGraph())
                                            {
                                                mMapWrapper.setAnimatingCameraGraph(true);

                                                SimpleCallback onCancel = new SimpleCallback()
                                                {
                                                    @Override
                                                    public void call()
                                                    {
                                                        mMapWrapper.setAnimatingCameraGraph(false);
                                                    }
                                                };

                                                SimpleCallback onFinish = new SimpleCallback()
                                                {
                                                    @Override
                                                    public void call()
                                                    {
                                                        mMapWrapper.setAnimatingCameraGraph(false);
                                                    }
                                                };

                                                mMapWrapper.animateCamera(
                                                    predictedLatLng,
                                                    500,
                                                    false,
                                                    onCancel,
                                                    onFinish);
                                            }
                                        }
                                    }
                                }

                                break;
                            }
                        }

                        if (!mapGraphMarker.getVisibility())
                        {
                            getTextViewGraphLabelX(MainActivity.this).setVisibility(View.VISIBLE);
                            getTextViewGraphLabelY(MainActivity.this).setVisibility(View.VISIBLE);
                            getRelativeLayoutGraphSelection(MainActivity.this).setVisibility(View.VISIBLE);

                            float alpha = AppSettings.getInstance().mTransparentMarkers ? 0.8f : 1.0f;

                            mapGraphMarker.setAlpha(alpha);
                            mapGraphMarker.setIcon(MapMarker.getDefaultMarkerBitmap(60.0f));
                            mapGraphMarker.setVisibility(true);
                        }
                    }
                    else
                    {
                        if (mapGraphMarker.getVisibility())
                        {
                            getTextViewGraphLabelX(MainActivity.this).setVisibility(View.GONE);
                            getTextViewGraphLabelY(MainActivity.this).setVisibility(View.GONE);
                            getRelativeLayoutGraphSelection(MainActivity.this).setVisibility(View.GONE);
                            mapGraphMarker.setVisibility(false);

                            // Show the GPS position on the graph again
                            if (isGPSEnabled())
                            {
                                invokeUpdateGPSMarkerOnGraph(MainActivity.this);
                            }
                        }
                    }

                    return false;
                }
            });

            requestLocationUpdates();

            updateGraphGPSMarkerOnGraphStart();

            if (mMapWrapper.isLocationValid())
            {
                if (isGPSEnabled())
                {
                    updateGPSMarkerOnGraph();
                }
            }
            else
            {
                // No valid location yet, try updating the GPS marker on the graph a bit later
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (isGPSEnabled())
                        {
                            invokeUpdateGPSMarkerOnGraph(MainActivity.this);
                        }
                    }
                }, 500);
            }
        }

        mRelativeLayoutGraph.setVisibility(View.VISIBLE);
        mRelativeLayoutGraph.setClickable(true);

        updateGraphZooming();
        updateStatusImageViewGraphPin();
        updateStatusImageViewGraphTimeInGraph();

        // Move the camera to the graph track with a slight delay
        if (force && !AppSettings.getInstance().mFollowGPSPosition)
        {
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    Track showingGraphTrack = mMapWrapper.getShowingGraphTrack();

                    if (showingGraphTrack != null)
                    {
                        moveCameraToTrack(showingGraphTrack);
                    }
                }
            }, 100);
        }

        // Fade in the graph panel
        mRelativeLayoutGraph.setAlpha(0f);

        mRelativeLayoutGraph.animate().
            alpha(1f).
            setListener(null);
    }

    private void showTrackInfoActivity(GlobalTracksFilesIndex globalIndex)
    {
        Intent intent = new Intent(this, TrackInfoActivity.class);

        intent.putExtra("EXTRA_SHOW_TRACK",
            globalIndex != null ? globalIndex.toString() : null);

        startActivityForResult(intent, 1003);
    }

    public boolean executeRegenerateTracks()
    {
        if ((mRegenerateTracksTask != null) &&
            (mRegenerateTracksTask.getStatus() == AsyncTask.Status.RUNNING))
        {
            return false;
        }

        mRegenerateTracksTask = new RegenerateTracksTask();

        mRegenerateTracksTask.execute(
            AppState.getInstance().mMainActivity.mRegenerateGraphs,
            AppState.getInstance().mMainActivity.mRegeneratePreviews,
            AppState.getInstance().mMainActivity.mRedrawTracks,
            AppState.getInstance().mMainActivity.mRedrawMarkers);

        clearStateRegenerateTracks();

        return true;
    }

    private void updateLatLngToMinMarkerDistance(TracksFiles tracksFiles)
    {
        int tracksFilesCount = tracksFiles.getTracksCount();

        // Waypoints against all tracks
        GlobalTracksFilesIndex globalIndex1 = tracksFiles.getWaypointFirstIndex();

        while (globalIndex1 != null)
        {
            Waypoint waypoint = tracksFiles.getWaypoint(globalIndex1);

            if ((waypoint != null) && AppSettings.getInstance().mTrackResolveOverlappingWaypoints)
            {
                GlobalTracksFilesIndex globalIndex2 = tracksFiles.getTrackFirstIndex();

                while (globalIndex2 != null)
                {
                    Track track = tracksFiles.getTrack(globalIndex2);

                    updateLatLngToMinMarkerDistance(track, waypoint);

                    globalIndex2 = tracksFiles.getTrackNextIndex(globalIndex2);
                }
            }

            globalIndex1 = tracksFiles.getWaypointNextIndex(globalIndex1);
        }

        // The first point of each track against all other tracks
        GlobalTracksFilesIndex globalIndex = tracksFiles.getTrackFirstIndex();

        while (globalIndex != null)
        {
            Track track = tracksFiles.getTrack(globalIndex);

            if (track != null)
            {
                ArrayList<TrackPoint> trackPoints = track.mTrackPoints;

                if (AppSettings.getInstance().mTrackResolveOverlappingWaypoints)
                {
                    GlobalTracksFilesIndex globalIndex2 = tracksFiles.getTrackFirstIndex();

                    while (globalIndex2 != null)
                    {
                        if (!globalIndex.equals(globalIndex2) && (trackPoints.size() > 0))
                        {
                            Track track2 = tracksFiles.getTrack(globalIndex2);

                            TrackPoint trackPoint1 = trackPoints.get(0);

                            updateLatLngToMinMarkerDistance(track2, trackPoint1);
                        }

                        globalIndex2 = tracksFiles.getTrackNextIndex(globalIndex2);
                    }
                }
            }

            globalIndex = tracksFiles.getTrackNextIndex(globalIndex);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void screenshotImageSave(final String filePath, final OutputStream out) {
        OnScreenshotReadyCallback o = new OnScreenshotReadyCallback() {
            @Override
            public void onScreenshotReady(final Bitmap bitmap) {
                final SimpleCallbackParam<ScreenshotBitmaps> mergeBitmapCallback = new SimpleCallbackParam<ScreenshotBitmaps>() {
                    @Override
                    public void call(ScreenshotBitmaps screenshotBitmaps) {
                        Bitmap bitmapMerged = getMergedScreenshotBitmap(screenshotBitmaps, bitmap);
                        try {
                            try {
                                bitmapMerged.compress(Bitmap.CompressFormat.JPEG, 85, out);

                                FileSystem.refreshFile(new File(filePath));

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final String format = getString(R.string.dialog_screenshot_saved_to);
                                        Toast.makeText(MainActivity.this, String.format(format, filePath), Toast.LENGTH_LONG).show();
                                    }
                                });
                            } catch (Exception e) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Dialog.showOkDialog(MainActivity.this, R.string.dialog_failure_take_screenshot);
                                    }
                                });
                            }
                        } finally {
                            try {
                                if (out != null) {
                                    out.flush();
                                    out.close();
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                };

                final ScreenshotBitmaps screenshotBitmaps = new ScreenshotBitmaps(null, null);
                if (isShowingGraph()) {
                    Util.createBitmapFromView(MainActivity.this, mRelativeLayoutGraph, new SimpleCallbackParam<Bitmap>() {
                        @Override
                        public void call(Bitmap bitmapGraph) {
                            screenshotBitmaps.mGraphBitmap = bitmapGraph;

                            if (isShowingLineDataLegend()) {
                                Util.createBitmapFromView(MainActivity.this, mRelativeLayoutLineDataLegend, new SimpleCallbackParam<Bitmap>() {
                                    @Override
                                    public void call(Bitmap bitmapLineDataLegend) {
                                        screenshotBitmaps.mLineDataLegendBitmap = bitmapLineDataLegend;

                                        mergeBitmapCallback.call(screenshotBitmaps);
                                    }
                                });
                            } else {
                                mergeBitmapCallback.call(screenshotBitmaps);
                            }
                        }
                    });
                } else {
                    mergeBitmapCallback.call(screenshotBitmaps);
                }
            }
        };

        mMapWrapper.makeScreenshot(o);
    }

    public class CheckWaypointsTask extends TimerTask {
        private float mNearestWaypointDistance = -1.0f;
        private GlobalTracksFilesIndex mNearestWaypointIndex = null;

        private LatLng mLastLatLng = null;
        private float mSumDistance = 0.0f;

        private ArrayList<GlobalTracksFilesIndex> mApproachedWaypoints = new ArrayList<>();

        private CheckWaypointsTask() {
        }

        private void checkNearestWaypoint(LatLng latLng) {
            TracksFiles navigationTracksFiles = AppState.getInstance().getNavigableTracksFiles();

            GlobalTracksFilesIndex firstWaypointIndex = navigationTracksFiles.getWaypointFirstIndex();

            Point firstWaypoint = navigationTracksFiles.getWaypoint(firstWaypointIndex);
            if (firstWaypoint == null) {
                return;
            }

            reset(false);

            mNearestWaypointIndex = firstWaypointIndex;
            mNearestWaypointDistance = Util.distance(firstWaypoint.mLatLng, latLng);

            GlobalTracksFilesIndex waypointsNextIndex = navigationTracksFiles.getWaypointNextIndex(firstWaypointIndex);
            while (waypointsNextIndex != null) {
                Point nextWaypoint = navigationTracksFiles.getWaypoint(waypointsNextIndex);
                if (nextWaypoint != null) {
                    float distance = Util.distance(latLng, nextWaypoint.mLatLng);
                    if (distance < mNearestWaypointDistance) {
                        mNearestWaypointIndex = waypointsNextIndex;
                        mNearestWaypointDistance = distance;
                    }
                }

                waypointsNextIndex = navigationTracksFiles.getWaypointNextIndex(waypointsNextIndex);
            }

            if (mNearestWaypointDistance <= AppSettings.getInstance().mWaypointNotificationDistance) {
                final GlobalTracksFilesIndex finalNearestWaypointIndex = mNearestWaypointIndex;
                if (!mApproachedWaypoints.contains(finalNearestWaypointIndex)) {
                    final Waypoint nearestWaypoint = navigationTracksFiles.getWaypoint(finalNearestWaypointIndex);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (AppSettings.getInstance().mWaypointNotificationVoiceNotificationType == WaypointNotificationVoiceNotificationType.NONE ||
                                    AppSettings.getInstance().mWaypointNotificationVoiceNotificationSound) {
                                playSound(R.raw.near_waypoint);
                            }

                            if (nearestWaypoint != null) {
                                String text;

                                if (!nearestWaypoint.mName.equals("") && !nearestWaypoint.mName.equals("")) {
                                    text = nearestWaypoint.mName;
                                } else {
                                    text = nearestWaypoint.mDesc;
                                }

                                if (AppSettings.getInstance().mWaypointNotificationVoiceNotificationType != WaypointNotificationVoiceNotificationType.NONE) {
                                    mTTSWrapper.speak(MainActivity.this, text);
                                }

                                final Snackbar snackbar = Snackbar.make(mDrawerLayout, text, AppSettings.getInstance().mWaypointNotificationAutoHide ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_INDEFINITE);

                                snackbar.getView().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        snackbar.dismiss();
                                        moveCameraToWaypoint(finalNearestWaypointIndex);
                                    }
                                });

                                if (!AppSettings.getInstance().mWaypointNotificationAutoHide) {
                                    snackbar.setAction(getString(R.string.dialog_button_hide), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            snackbar.dismiss();
                                        }
                                    });
                                }

                                View snackbarView = snackbar.getView();

                                Drawable drawable = ContextCompat.getDrawable(MainActivity.this, R.drawable.round_background);
                                drawable = DrawableCompat.wrap(drawable);
                                DrawableCompat.setTint(drawable, AppSettings.getInstance().getColor(R.attr.default_background));
                                snackbarView.setBackground(drawable);

                                TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                                textView.setTextColor(AppSettings.getInstance().getColor(R.attr.default_text_primary));

                                snackbar.show();
                            }
                        }
                    });

                    reset(false);

                    mApproachedWaypoints.add(finalNearestWaypointIndex);
                }
            }
        }

        public void reset(boolean fromStart) {
            mNearestWaypointDistance = -1.0f;
            mNearestWaypointIndex = null;

            mSumDistance = 0.0f;

            if (fromStart) {
                mApproachedWaypoints.clear();
            }
        }

        @Override
        public void run() {
            if (!AppSettings.getInstance().mShowWaypoints ||
                    !AppSettings.getInstance().mWaypointNotification ||
                    !mMapWrapper.isLocationValid() ||
                    !RequestPermissionsWrapper.checkPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                return;
            }

            TracksFiles navigationTracksFiles = AppState.getInstance().getNavigableTracksFiles();
            if (navigationTracksFiles.getWaypointsCount() > 0) {
                LatLng latLng = new LatLng(mMapWrapper.getLocation().getLatitude(), mMapWrapper.getLocation().getLongitude());

                if (mLastLatLng != null) {
                    if (mNearestWaypointIndex == null) {
                        checkNearestWaypoint(latLng);
                    }

                    float distance = Util.distance(latLng, mLastLatLng);
                    mSumDistance += distance;

                    for (int i = 0; i < mApproachedWaypoints.size(); i++) {
                        Point approachedWaypoint = navigationTracksFiles.getWaypoint(mApproachedWaypoints.get(i));
                        if (approachedWaypoint == null) {
                            continue;
                        }

                        if (Util.distance(approachedWaypoint.mLatLng, latLng) > AppSettings.getInstance().mWaypointNotificationDistance) {
                            mApproachedWaypoints.remove(i);

                            i--;
                        }
                    }

                    if (mSumDistance >= mNearestWaypointDistance - AppSettings.getInstance().mWaypointNotificationDistance) {
                        checkNearestWaypoint(latLng);
                    }
                } else {
                    checkNearestWaypoint(latLng);
                }

                mLastLatLng = latLng;
            }
        }
    }

    public class SearchTracksFilesElementsTask extends AsyncTask<Dialog.SearchDialogOptions, String, Void> {

        private ProgressDialog mProgressDialog = null;
        private LatLng mLatLng = null;

        public SearchTracksFilesElementsTask(LatLng latLng) {
            mLatLng = latLng;
        }

        @Override
        public Void doInBackground(Dialog.SearchDialogOptions... args) {
            Dialog.SearchDialogOptions searchDialogOptions = args[0];

            if (!isCancelled()) {
                if (!isDestroyed()) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isCancelled()) {
                                if (!isFinishing()) {
                                    if (!isDestroyed()) {
                                        Activity activity = getOuterActivity();

                                        mProgressDialog = ProgressDialog.show(activity,
                                                activity.getString(R.string.dialog_please_wait),
                                                MainActivity.this.getString(R.string.dialog_searching),
                                                true);
                                    }
                                }
                            }
                        }
                    });

                    if (!isCancelled()) {
                        if (!isFinishing()) {
                            if (!isDestroyed()) {
                                SearchResultsFragment.SearchResults searchResults = AppState.getInstance().getAllTracksFiles().
                                        searchFulltext(searchDialogOptions.mSearchText, searchDialogOptions.mSearchElementsFlag,
                                                5, false);

                                // address search through the online geocoder
                                if ((searchDialogOptions.mSearchElementsFlag & 8) != 0 && (Connectivity.isConnected(MainActivity.this))) {
                                    OkHttpClient.Builder builder = new OkHttpClient.Builder();

                                    Retrofit retrofit = new Retrofit.Builder()
                                            .baseUrl(sGeocoderUrl)
                                            .client(builder.build())
                                            .addConverterFactory(GsonConverterFactory.create())
                                            .build();

                                    PeliasService peliasService = retrofit.create(PeliasService.class);

                                    Call<com.mapzen.pelias.gson.Result> call = peliasService.getSearch(
                                            searchDialogOptions.mSearchText,
                                            mLatLng.latitude, mLatLng.longitude // served pelias 1.2.0 form: getSearch(text, lat, lon)
                                    );

                                    try {
                                        Response<com.mapzen.pelias.gson.Result> response = call.execute();

                                        if (response != null) {
                                            com.mapzen.pelias.gson.Result peliasResults = response.body();

                                            if (peliasResults != null) {
                                                searchResults.mMapFeatures.addAll(peliasResults.getFeatures());
                                            }
                                        }
                                    } catch (IOException ignored) {
                                    }
                                }

                                if (!isCancelled() && !isFinishing() && !isDestroyed()) {
                                    FragmentManager fragmentManager = MainActivity.this.getSupportFragmentManager();

                                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                                    Fragment f = MainActivity.this.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_SEARCH_RESULTS");

                                    if (f == null) {
                                        if (!isCancelled() && !isFinishing() && !isDestroyed()) {
                                            DialogFragment dialogFragment = new SearchResultsFragment();

                                            Bundle bundle = new Bundle();
                                            bundle.putSerializable("ARG_ELEMENT_SEARCH_RESULTS", searchResults);
                                            dialogFragment.setArguments(bundle);

                                            dialogFragment.setRetainInstance(true);

                                            try {
                                                dialogFragment.show(fragmentTransaction, "TAG_DIALOG_SEARCH_RESULTS");
                                            } catch (IllegalStateException ignored) {
                                            }
                                        }
                                    }

                                    cancelProgressDialog();
                                }
                            }
                        }
                    }
                }
            }

            return null;
        }

        @Override
        public void onProgressUpdate(String... text) {
            super.onProgressUpdate(text);

            MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (!isCancelled() && !isFinishing() && !isDestroyed()) {
                        if (mProgressDialog != null) {
                            mProgressDialog.setMessage(text[0]);
                        }
                    }
                }
            });
        }

        private void cancelProgressDialog() {
            MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (!isCancelled() && !isFinishing() && !isDestroyed()) {
                        try {
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                mProgressDialog.cancel();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            });
        }

        final MainActivity getOuterActivity() {
            return MainActivity.this;
        }
    }

    public class SynchronizeAndDrawTrackbookTask extends AsyncTask<Boolean, String, Void> {

        private ProgressDialog mProgressDialog = null;

        private SynchronizeAndDrawTrackbookTask() {}

        @Override
        public Void doInBackground(Boolean... args) {
            final boolean updateTrackbook = args[0];
            final boolean redrawTracks = args[1];
            final boolean moveCameraToTracks = args[2];

            if (!isCancelled()) {
                if (!isDestroyed()) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isCancelled() && !isFinishing() && !isDestroyed()) {
                                Activity activity = getOuterActivity();

                                mProgressDialog = ProgressDialog.show(activity,
                                        activity.getString(R.string.dialog_please_wait),
                                        MainActivity.this.getString(R.string.dialog_synchronizing_trackbook),
                                        true);
                            }
                        }
                    });

                    if (!isCancelled() && !isFinishing() && !isDestroyed()) {
                        int endOfWaitSeconds = 120; // wait for max. 60 seconds (0.5 * 120)

                        while (!mMapWrapper.isInited()) {
                            try {
                                --endOfWaitSeconds;

                                if (endOfWaitSeconds <= 0) {
                                    break;
                                }

                                Thread.sleep(500);
                            } catch (InterruptedException ignored) {
                            }
                        }

                        if (endOfWaitSeconds == 0) {
                            cancelProgressDialog();

                            MainActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    closeOpenedFiles();
                                }
                            });

                            return null;
                        }

                        if (!isCancelled() && !isFinishing() && !isDestroyed()) {
                            if (updateTrackbook) {
                                // update trackbook info
                                TrackbookState.getInstance().synchronize(MainActivity.this, null, null); // the map comes from the activity (getMapWrapper)
                            }

                            if (!isCancelled() && !isFinishing() && !isDestroyed()) {
                                if (AppSettings.getInstance().mShowTrackGraph) {
                                    publishProgress(MainActivity.this.getString(R.string.dialog_generating_graphs));

                                    try {
                                        Thread.sleep(300);
                                    } catch (InterruptedException ignored) {
                                    }

                                    try {
                                        TrackbookState.getInstance().getTracksFiles().generateGraphs(MainActivity.this);
                                    } catch (OutOfMemoryError ignored) {
                                    }
                                }

                                if (!isCancelled() && !isFinishing() && !isDestroyed()) {
                                    if (AppSettings.getInstance().mShowTrackPreview) {
                                        publishProgress(MainActivity.this.getString(R.string.dialog_generating_previews));

                                        try {
                                            Thread.sleep(300);
                                        } catch (InterruptedException ignored) {
                                        }

                                        try {
                                            TrackbookState.getInstance().getTracksFiles().generatePreviews(MainActivity.this);
                                        } catch (OutOfMemoryError ignored) {
                                        }
                                    }

                                    publishProgress(MainActivity.this.getString(R.string.dialog_drawing_tracks_waypoints));

                                    try {
                                        Thread.sleep(300);
                                    } catch (InterruptedException ignored) {
                                    }

                                    final OnCancelAsyncTaskListener onCancelListener = new OnCancelAsyncTaskListener() {
                                        public boolean onCancel() {
                                            return isCancelled() || isFinishing() || isDestroyed();
                                        }
                                    };

                                    if (!isCancelled() && !isFinishing() && !isDestroyed()) {
                                        MainActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mMapWrapper.getDrawingTrack() != null) {
                                                    invokeDrawOpenedTracksFiles(MainActivity.this,
                                                            null, false, false, onCancelListener);
                                                }

                                                mMapWrapper.setDrawingTrack(null);
                                                mMapWrapper.setLastClickedTrack(null);
                                                mMapWrapper.setLastClickedWaypoint(null);

                                                AppState.getInstance().mTrackInfoActivity.mCurrent = null;
                                                AppState.getInstance().mWaypointInfoActivity.mCurrent = null;

                                                hideGraph();

                                                if (invokeIsShowingOffTrackWarning(MainActivity.this)) {
                                                    invokeHideOffTrackWarning(MainActivity.this);
                                                }

                                                try {
                                                    invokeDrawTrackbookTracksFiles(MainActivity.this, null,
                                                            redrawTracks, onCancelListener);

                                                    if (moveCameraToTracks) {
                                                        moveCameraToTrackWithWaypoints(null);
                                                    }

                                                    refreshToolbarActionButtons();
                                                } catch (OutOfMemoryError ignored) {
                                                    Toast.makeText(MainActivity.this,
                                                            String.format(MainActivity.this.getString(
                                                                    R.string.dialog_out_of_memory_error),
                                                                    MainActivity.this.getString(R.string.app_name)),
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });

                                        if (!isCancelled() && !isFinishing() && !isDestroyed()) {
                                            cancelProgressDialog();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return null;
        }

        @Override
        public void onProgressUpdate(String... text) {
            super.onProgressUpdate(text);

            MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (!isCancelled() && !isFinishing() && !isDestroyed()) {
                        if (mProgressDialog != null) {
                            mProgressDialog.setMessage(text[0]);
                        }
                    }
                }
            });
        }

        private void cancelProgressDialog() {
            MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (!isCancelled() && !isFinishing() && !isDestroyed()) {
                        try {
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                mProgressDialog.cancel();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            });
        }

        final MainActivity getOuterActivity() {
            return MainActivity.this;
        }
    }

    public class DrawWaypointsTask extends AsyncTask<Boolean, String, Void> {

        private ProgressDialog mProgressDialog = null;

        private DrawWaypointsTask() {}

        @Override
        public Void doInBackground(Boolean... args) {
            final boolean visibility = args[0];

            if (!isCancelled()) {
                if (!isDestroyed()) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isCancelled() && !isFinishing() && !isDestroyed()) {
                                Activity activity = getOuterActivity();

                                mProgressDialog = ProgressDialog.show(activity,
                                        activity.getString(R.string.dialog_please_wait),
                                        MainActivity.this.getString(R.string.dialog_drawing_tracks_waypoints),
                                        true);
                            }
                        }
                    });

                    if (!isCancelled() && !isFinishing() && !isDestroyed()) {
                        int endOfWaitSeconds = 120; // wait for max. 60 seconds (0.5 * 120)

                        while (!mMapWrapper.isInited()) {
                            try {
                                --endOfWaitSeconds;

                                if (endOfWaitSeconds <= 0) {
                                    break;
                                }

                                Thread.sleep(500);
                            } catch (InterruptedException ignored) {
                            }
                        }

                        if (endOfWaitSeconds == 0) {
                            cancelProgressDialog();

                            return null;
                        }

                        if (!isCancelled() && !isFinishing() && !isDestroyed()) {
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException ignored) {
                            }

                            final TracksFiles tracksFiles = AppState.getInstance().getAllTracksFiles();

                            if (tracksFiles.mTracksFiles != null) {

                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (visibility) {
                                                invokeDrawWaypoints(MainActivity.this, tracksFiles);
                                            } else {
                                                for (int i = 0; i < tracksFiles.mTracksFiles.size(); ++i) {
                                                    tracksFiles.mTracksFiles.get(i).showWaypoints(mMapWrapper, false);
                                                }
                                            }
                                        } catch (OutOfMemoryError ignored) {
                                            Toast.makeText(MainActivity.this,
                                                    String.format(MainActivity.this.getString(
                                                            R.string.dialog_out_of_memory_error),
                                                            MainActivity.this.getString(R.string.app_name)),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }

                            if (!isCancelled() && !isFinishing() && !isDestroyed()) {
                                cancelProgressDialog();
                            }
                        }
                    }
                }
            }

            return null;
        }

        @Override
        public void onProgressUpdate(String... text) {
            super.onProgressUpdate(text);

            MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (!isCancelled() && !isFinishing() && !isDestroyed()) {
                        if (mProgressDialog != null) {
                            mProgressDialog.setMessage(text[0]);
                        }
                    }
                }
            });
        }

        private void cancelProgressDialog() {
            MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (!isCancelled() && !isFinishing() && !isDestroyed()) {
                        try {
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                mProgressDialog.cancel();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            });
        }

        final MainActivity getOuterActivity() {
            return MainActivity.this;
        }
    }

    /**
     * Task that regenerates graphs, previews, tracks and icons.
     */
    public class RegenerateTracksTask extends AsyncTask<Boolean, String, Void>
    {
        private ProgressDialog mProgressDialog = null;

        private RegenerateTracksTask()
        {
        }

        @Override
        public Void doInBackground(Boolean... params)
        {
            boolean graphs = params[0];
            boolean previews = params[1];
            boolean tracks = params[2];
            boolean icons = params[3];

            if (isCancelled() || MainActivity.this.isDestroyed())
            {
                return null;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isCancelled() && !MainActivity.this.isFinishing() && !MainActivity.this.isDestroyed())
                    {
                        mProgressDialog = ProgressDialog.show(RegenerateTracksTask.this.getOuterActivity(), getString(R.string.dialog_please_wait), MainActivity.this.getString(R.string.dialog_preparing), true);
                    }
                }
            });

            if (isCancelled() || MainActivity.this.isFinishing() || MainActivity.this.isDestroyed())
            {
                return null;
            }

            // Wait for the app to be fully inited (for up to 60 seconds)
            int timeout = 120;
            while ((!MainActivity.this.mMapWrapper.isInited()) && --timeout > 0)
            {
                try
                {
                    Thread.sleep(500);
                }
                catch (InterruptedException e) { }
            }
            if (timeout == 0)
            {
                cancelProgressDialog();
                return null;
            }

            if (isCancelled() || MainActivity.this.isFinishing() || MainActivity.this.isDestroyed())
            {
                return null;
            }

            // Generate graphs
            if (graphs && AppSettings.getInstance().mShowTrackGraph)
            {
                publishProgress(MainActivity.this.getString(R.string.dialog_generating_graphs));

                try
                {
                    Thread.sleep(300);
                }
                catch (InterruptedException e) { }

                try
                {
                    AppState.getInstance().getCoreTracksFiles().generateGraphs(MainActivity.this);
                }
                catch (OutOfMemoryError e)
                {
                    // We can continue with generating previews and reloading tracks icons
                    // even when out of memory.
                }
            }

            if (isCancelled() || MainActivity.this.isFinishing() || MainActivity.this.isDestroyed())
            {
                return null;
            }

            // Generate previews
            if (previews && AppSettings.getInstance().mShowTrackPreview)
            {
                publishProgress(MainActivity.this.getString(R.string.dialog_generating_previews));

                try
                {
                    Thread.sleep(300);
                }
                catch (InterruptedException e) { }

                try
                {
                    AppState.getInstance().getCoreTracksFiles().generatePreviews(MainActivity.this);
                }
                catch (OutOfMemoryError e)
                {
                    // We can continue even when out of memory
                }
            }

            if (isCancelled() || MainActivity.this.isFinishing() || MainActivity.this.isDestroyed())
            {
                return null;
            }

            // Re-draw tracks
            if (tracks)
            {
                publishProgress(MainActivity.this.getString(R.string.dialog_drawing_tracks_waypoints));

                try
                {
                    Thread.sleep(300);
                }
                catch (InterruptedException e) { }

                // Lets the drawing stop once the task is cancelled or the activity is finishing
                final OnCancelAsyncTaskListener onCancelListener = new OnCancelAsyncTaskListener()
                {
                    @Override
                    public boolean onCancel()
                    {
                        return isCancelled() || MainActivity.this.isFinishing() || MainActivity.this.isDestroyed();
                    }
                };

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            invokeDrawOpenedTracksFiles(MainActivity.this, MainActivity.this.mMapWrapper.getDrawingTrack(), false, true, onCancelListener);
                            invokeDrawTrackbookTracksFiles(MainActivity.this, MainActivity.this.mMapWrapper.getDrawingTrack(), true, onCancelListener);
                        }
                        catch (OutOfMemoryError e)
                        {
                            // Inform the user about the error
                            Toast.makeText(MainActivity.this, String.format(MainActivity.this.getString(R.string.dialog_out_of_memory_error), MainActivity.this.getString(R.string.app_name)), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }

            if (isCancelled() || MainActivity.this.isFinishing() || MainActivity.this.isDestroyed())
            {
                return null;
            }

            // Re-draw icons
            if (icons)
            {
                publishProgress(MainActivity.this.getString(R.string.dialog_redrawing_icons));

                try
                {
                    Thread.sleep(300);
                }
                catch (InterruptedException e) { }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        invokeRedrawMarkers(MainActivity.this);
                    }
                });
            }

            cancelProgressDialog();

            return null;
        }

        @Override
        public void onProgressUpdate(final String... values)
        {
            super.onProgressUpdate(values);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isCancelled() && !MainActivity.this.isFinishing() && !MainActivity.this.isDestroyed() && mProgressDialog != null)
                    {
                        mProgressDialog.setMessage(values[0]);
                    }
                }
            });
        }

        private void cancelProgressDialog()
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isCancelled() && !MainActivity.this.isFinishing() && !MainActivity.this.isDestroyed())
                    {
                        try
                        {
                            if (mProgressDialog != null && mProgressDialog.isShowing())
                            {
                                mProgressDialog.cancel();
                            }
                        }
                        catch (Exception e) { }
                    }
                }
            });
        }

        final MainActivity getOuterActivity()
        {
            return MainActivity.this;
        }
    }

    /**
     * Task that opens the given track files and draws them.
     */
    public class OpenAndDrawTrackFilesTask extends AsyncTask<Boolean, String, Void>
    {
        private ArrayList<String> mFilePaths = null;
        private String mAuthUsername = null;
        private String mAuthPassword = null;

        private ProgressDialog mProgressDialog = null;

        public OpenAndDrawTrackFilesTask(ArrayList<String> filePaths, String authUsername, String authPassword)
        {
            mFilePaths = filePaths;
            mAuthUsername = authUsername;
            mAuthPassword = authPassword;
        }

        @Override
        public Void doInBackground(Boolean... params)
        {
            boolean isAtStartup = params[0];
            boolean manyTracksFiles = params[1];
            boolean moveCamera = params[2];

            invokeCheckWaypointsStop(MainActivity.this);
            deinitTTS();

            // Stop receiving location updates
            if (!invokeIsLocationUpdatesNeeded(MainActivity.this))
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        invokeStopLocationUpdates(MainActivity.this);
                    }
                });
            }

            if (isCancelled() || MainActivity.this.isFinishing() || MainActivity.this.isDestroyed())
            {
                return null;
            }

            // Open specified files and draw them
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isCancelled() && !MainActivity.this.isFinishing() && !MainActivity.this.isDestroyed())
                    {
                        mProgressDialog = ProgressDialog.show(getOuterActivity(), getString(R.string.dialog_please_wait), MainActivity.this.getString(R.string.dialog_preparing), true);
                    }
                }
            });

            int alreadyLoadedCount = 0;

            ArrayList<String> openedFilePaths = AppState.getInstance().mFileBrowserActivity.mOpenedFiles;
            ArrayList<String> filePaths = new ArrayList<String>();

            for (int i = 0; i < mFilePaths.size(); i++)
            {
                if (isCancelled() || MainActivity.this.isFinishing() || MainActivity.this.isDestroyed())
                {
                    return null;
                }

                String filePath = mFilePaths.get(i);
                if (filePath != null)
                {
                    // Check for content destination
                    Uri uri = Uri.parse(filePath);
                    String scheme = uri.getScheme();
                    if (scheme != null && scheme.equals(ContentResolver.SCHEME_CONTENT))
                    {
                        // Zkusit zjistit cestu ke skutecnemu souboru z uri
                        String originalFileFullPath = FileSystem.getFilePathFromUriRobust(MainActivity.this, uri);
                        String originalFileFullPathWithoutScheme = originalFileFullPath != null ? Uri.parse(originalFileFullPath).getPath() : null;
                        File originalFileFullPathWithoutSchemeCls = originalFileFullPathWithoutScheme != null ? new File(originalFileFullPathWithoutScheme) : null;

                        if (originalFileFullPathWithoutScheme != null && originalFileFullPathWithoutSchemeCls.exists())
                        {
                            if (isAtStartup || (!openedFilePaths.contains(originalFileFullPathWithoutScheme) && manyTracksFiles) || !manyTracksFiles)
                            {
                                filePaths.add(originalFileFullPathWithoutScheme);
                            }
                            else
                            {
                                alreadyLoadedCount++;
                            }

                            publishProgress(MainActivity.this.getString(R.string.dialog_preparing));
                        }
                        else
                        {
                            // Zkusit ulozit do aplikacniho (data) adresare
                            String fileName = FileSystem.saveFileFromContentUriRobust(MainActivity.this, uri, AppSettings.getInstance().getTracksSaveDir());
                            String message = null;

                            if (fileName != null)
                            {
                                filePaths.add(fileName);
                                message = String.format(MainActivity.this.getString(R.string.dialog_file_saved_to), fileName);
                            }
                            else
                            {
                                // Zkusit ulozit do systemoveho (external files) adresare
                                String externalFilesDirPath = FileSystem.getExternalFilesDir(MainActivity.this, null);
                                if (externalFilesDirPath != null)
                                {
                                    fileName = FileSystem.saveFileFromContentUriRobust(MainActivity.this, uri, externalFilesDirPath);
                                }

                                if (fileName != null)
                                {
                                    filePaths.add(fileName);
                                    message = String.format(MainActivity.this.getString(R.string.dialog_file_saved_to), fileName);
                                }
                                else
                                {
                                    // Zobrazit chybu
                                    message = MainActivity.this.getString(R.string.dialog_file_save_failed);
                                }
                            }

                            final String finalMessage = message;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MainActivity.this, finalMessage, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    else if (scheme != null && (scheme.equals("http") || scheme.equals("https")))
                    {
                        // Download destination
                        publishProgress(MainActivity.this.getString(R.string.dialog_downloading));

                        File currentDir = AppState.getInstance().mFileBrowserFragment.getSettings(FileBrowserFilterType.TRACKS).getCurrentDir();
                        String destinationDirPath = (currentDir != null && currentDir.exists() && currentDir.canWrite()) ? currentDir.getAbsolutePath() : AppSettings.getInstance().getTracksDownloadDir();

                        // Zkusit ulozit do aktualniho adresare nebo aplikacniho (pokud jiz existoval)
                        String fileName = Network.downloadTracksFileFromInternet(uri, destinationDirPath, mAuthUsername, mAuthPassword);
                        String message = null;

                        if (fileName != null)
                        {
                            filePaths.add(fileName);
                            message = String.format(MainActivity.this.getString(R.string.dialog_file_downloaded_to), fileName);
                        }
                        else
                        {
                            // Zkusit ulozit do systemoveho (external files) adresare
                            String externalFilesDirPath = FileSystem.getExternalFilesDir(MainActivity.this, null);
                            if (externalFilesDirPath != null)
                            {
                                fileName = Network.downloadTracksFileFromInternet(uri, externalFilesDirPath, mAuthUsername, mAuthPassword);
                            }

                            if (fileName != null)
                            {
                                filePaths.add(fileName);
                                message = String.format(MainActivity.this.getString(R.string.dialog_file_downloaded_to), fileName);
                            }
                            else
                            {
                                // Zobrazit chybu
                                message = MainActivity.this.getString(R.string.dialog_file_download_failed);
                            }
                        }

                        final String finalMessage = message;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, finalMessage, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    else
                    {
                        if (scheme != null && scheme.equals("file"))
                        {
                            filePath = filePath.substring("file://".length());
                        }

                        File file = new File(filePath);
                        if (!file.exists())
                        {
                            filePath = FileSystem.getDecodedPathWithScheme(Uri.parse(filePath));
                        }

                        if (isAtStartup || (!openedFilePaths.contains(filePath) && manyTracksFiles) || !manyTracksFiles)
                        {
                            filePaths.add(filePath);
                        }
                        else
                        {
                            alreadyLoadedCount++;
                        }

                        publishProgress(MainActivity.this.getString(R.string.dialog_preparing));
                    }
                }
            }

            if (isCancelled() || MainActivity.this.isFinishing() || MainActivity.this.isDestroyed())
            {
                return null;
            }

            if (filePaths.size() == 0)
            {
                final int finalAlreadyLoadedCount = alreadyLoadedCount;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (finalAlreadyLoadedCount == 1)
                        {
                            Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.dialog_file_already_open_singular), Toast.LENGTH_LONG).show();
                        }
                        else if (finalAlreadyLoadedCount > 1)
                        {
                            Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.dialog_file_already_open_plural), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }

            mFilePaths = filePaths;

            final OnUpdateAsyncTaskListener onUpdateListener = new OnUpdateAsyncTaskListener()
            {
                @Override
                public void onUpdate(String status)
                {
                    publishProgress(status);

                    try
                    {
                        Thread.sleep(300);
                    }
                    catch (InterruptedException e) { }
                }
            };

            // Lets the opening and drawing stop once the task is cancelled or the activity is finishing
            final OnCancelAsyncTaskListener onCancelListener = new OnCancelAsyncTaskListener()
            {
                @Override
                public boolean onCancel()
                {
                    return isCancelled() || MainActivity.this.isFinishing() || MainActivity.this.isDestroyed();
                }
            };

            if (isCancelled() || MainActivity.this.isFinishing() || MainActivity.this.isDestroyed())
            {
                return null;
            }

            // Open files
            if (mFilePaths.size() > 0)
            {
                ArrayList<String> invalidFilesPaths = openTrackFiles(mFilePaths, manyTracksFiles, isAtStartup, onUpdateListener, onCancelListener);
                if (invalidFilesPaths != null && invalidFilesPaths.size() > 0)
                {
                    if (isCancelled() || MainActivity.this.isFinishing() || MainActivity.this.isDestroyed())
                    {
                        return null;
                    }

                    // Draw tracks and waypoints
                    publishProgress(MainActivity.this.getString(R.string.dialog_drawing_tracks_waypoints));

                    try
                    {
                        Thread.sleep(300);
                    }
                    catch (InterruptedException e) { }

                    // Wait for the app to be fully inited (for up to 60 seconds)
                    int timeout = 120;
                    while ((!MainActivity.this.mMapWrapper.isInited()) && --timeout > 0)
                    {
                        try
                        {
                            Thread.sleep(500);
                        }
                        catch (InterruptedException e) { }
                    }
                    if (timeout == 0)
                    {
                        cancelProgressDialog();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Close all opened files
                                closeOpenedFiles();
                            }
                        });

                        return null;
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (MainActivity.this.mMapWrapper.getDrawingTrack() != null)
                            {
                                // Redraw the trackbook tracks, but only when the user is logged in
                                if (AppSettings.getInstance().isLoggedInTrackbook())
                                {
                                    invokeDrawTrackbookTracksFiles(MainActivity.this, null, false, onCancelListener);
                                }
                            }

                            MainActivity.this.mMapWrapper.setDrawingTrack(null);

                            MainActivity.this.mMapWrapper.setLastClickedTrack(null);
                            MainActivity.this.mMapWrapper.setLastClickedWaypoint(null);

                            if (!manyTracksFiles)
                            {
                                AppState.getInstance().mTrackInfoActivity.mCurrent = null;
                                AppState.getInstance().mWaypointInfoActivity.mCurrent = null;
                            }

                            hideGraph();

                            // Hide the off-track warning
                            if (invokeIsShowingOffTrackWarning(MainActivity.this))
                            {
                                invokeHideOffTrackWarning(MainActivity.this);
                            }

                            try
                            {
                                if (mNavigationDrawerFragment != null && mNavigationDrawerFragment.isDrawerOpen())
                                {
                                    mNavigationDrawerFragment.closeDrawer();
                                }

                                invokeDrawOpenedTracksFiles(MainActivity.this, null, true, false, onCancelListener);

                                if (moveCamera)
                                {
                                    moveCameraToTrackWithWaypoints(null);
                                }

                                refreshToolbarActionButtons();
                            }
                            catch (OutOfMemoryError e)
                            {
                                // Inform the user about the error
                                Toast.makeText(MainActivity.this, String.format(MainActivity.this.getString(R.string.dialog_out_of_memory_error), MainActivity.this.getString(R.string.app_name)), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }

            if (isCancelled() || MainActivity.this.isFinishing() || MainActivity.this.isDestroyed())
            {
                return null;
            }

            runOnUiThread(new Runnable() { @Override public void run() { // after openTrackFiles' runnable has set the opened files
            // Waypoint notifications
            if (AppSettings.getInstance().mWaypointNotification && AppState.getInstance().getNavigableTracksFiles().getWaypointsCount() > 0)
            {
                // Start checking waypoints
                invokeCheckWaypointsStart(MainActivity.this);

                // Init TTS engine
                initTTS();

                // Request location updates in the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        invokeRequestLocationUpdates(MainActivity.this);
                    }
                });
            }
            } });

            cancelProgressDialog();

            return null;
        }

        @Override
        public void onProgressUpdate(final String... values)
        {
            super.onProgressUpdate(values);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isCancelled() && !MainActivity.this.isFinishing() && !MainActivity.this.isDestroyed() && mProgressDialog != null)
                    {
                        mProgressDialog.setMessage(values[0]);
                    }
                }
            });
        }

        private void cancelProgressDialog()
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isCancelled() && !MainActivity.this.isFinishing() && !MainActivity.this.isDestroyed())
                    {
                        try
                        {
                            if (mProgressDialog != null && mProgressDialog.isShowing())
                            {
                                mProgressDialog.cancel();
                            }
                        }
                        catch (Exception e) { }
                    }
                }
            });
        }

        final MainActivity getOuterActivity()
        {
            return MainActivity.this;
        }
    }

    // Drawer item view by its title string resource (used by MainBaseActivity.addFirstLaunchShowcaseTargets)
    public View getViewFromNavigationFragment(int res) {
        return mNavigationDrawerFragment.getChildListView(res);
    }

    // Static accessors used by the nested tasks, MainActivityStartupCallback and
    // MainActivityFollowGPSCallback (one line each)
    static void invokeCheckOffTrack(MainActivity a, Location location) { a.checkOffTrack(location); }
    static void invokeCheckWaypointsStart(MainActivity a) { a.checkWaypointsStart(); }
    static void invokeCheckWaypointsStop(MainActivity a) { a.checkWaypointsStop(); }
    static void invokeDrawOpenedTracksFiles(MainActivity a, GlobalTracksFilesIndex index, boolean updateMinMarkerDistance, boolean zoomToTracks, OnCancelAsyncTaskListener listener) { a.drawOpenedTracksFiles(index, updateMinMarkerDistance, zoomToTracks, listener); }
    static void invokeDrawTrackbookTracksFiles(MainActivity a, GlobalTracksFilesIndex index, boolean zoomToTracks, OnCancelAsyncTaskListener listener) { a.drawTrackbookTracksFiles(index, zoomToTracks, listener); }
    static void invokeDrawWaypoints(MainActivity a, TracksFiles tracksFiles) { a.drawWaypoints(tracksFiles); }
    static void invokeHideOffTrackWarning(MainActivity a) { a.hideOffTrackWarning(); }
    static boolean invokeIsLocationUpdatesNeeded(MainActivity a) { return a.isLocationUpdatesNeeded(); }
    static boolean invokeIsShowingOffTrackWarning(MainActivity a) { return a.isShowingOffTrackWarning(); }
    static void invokeRedrawMarkers(MainActivity a) { a.redrawMarkers(); }
    static void invokeRefreshWeather(MainActivity a) { a.refreshWeather(); }
    static void invokeRefreshWeatherStart(MainActivity a) { a.refreshWeatherStart(); }
    static void invokeRefreshWeatherStop(MainActivity a) { a.refreshWeatherStop(); }
    static void invokeRequestLocationUpdates(MainActivity a) { a.requestLocationUpdates(); }
    static void invokeResetElevation(MainActivity a) { a.resetElevation(); }
    static void invokeResetSpeed(MainActivity a) { a.resetSpeed(); }
    static void invokeRestartActivity(MainActivity a) { a.restartActivity(); }
    static void invokeScreenshotImageSave(MainActivity a, String file) { a.screenshotImageSave(file); }
    static void invokeScreenshotImageSaveTo(MainActivity a) { a.screenshotImageSaveTo(); }
    static void invokeScreenshotImageShare(MainActivity a) { a.screenshotShare(); }
    static void invokeSetFollowGPS(MainActivity a, boolean followGPSPosition) { a.setFollowGPS(followGPSPosition); }
    static void invokeSetRotateMap(MainActivity a, boolean rotateMap) { a.setRotateMap(rotateMap); }
    static void invokeShowOpenWeatherMapDialog(MainActivity a) { a.showOpenWeatherMapDialog(); }
    static void invokeShowTrackInfoActivity(MainActivity a, GlobalTracksFilesIndex globalIndex) { a.showTrackInfoActivity(globalIndex); }
    static void invokeShowWMSProviderActivity(MainActivity a, WMSProvider wmsProvider) { a.showWMSProviderActivity(wmsProvider); }
    static void invokeStopLocationUpdates(MainActivity a) { a.stopLocationUpdates(); }
    static void invokeToggleFollowGPS(MainActivity a) { a.toggleFollowGPS(); }
    static void invokeToggleRotateMap(MainActivity a) { a.toggleRotateMap(); }
    static void invokeUpdateCamera(MainActivity a, Location location, boolean force, int zoom, int durationMillis) { a.updateCamera(location, force, zoom, durationMillis); }
    static void invokeUpdateCameraOnlyRotate(MainActivity a, int durationMillis) { a.updateCameraOnlyRotate(durationMillis); }
    static void invokeUpdateGPSMarkerOnGraph(MainActivity a) { a.updateGPSMarkerOnGraph(); }
    static void invokeUpdateGraphSelection(MainActivity a, ChartComputator computator, Rect contentRect, Axis graphXAxis, Axis graphYAxis, SimpleAxisValueFormatter labelXValueFormatter, SimpleAxisValueFormatter labelYValueFormatter, PointValue right, PointValue left, int graphMarkerRawX, float graphMarkerControl) { a.updateGraphSelection(computator, contentRect, graphXAxis, graphYAxis, labelXValueFormatter, labelYValueFormatter, right, left, graphMarkerRawX, graphMarkerControl); }
    static void invokeUpdateGraphZooming(MainActivity a) { a.updateGraphZooming(); }
    static void invokeUpdateSpeed(MainActivity a, Location location) { a.updateSpeed(location); }
    static void invokeUpdateStatusImageViewGraphPin(MainActivity a) { a.updateStatusImageViewGraphPin(); }
    static void invokeUpdateStatusImageViewGraphTimeInGraph(MainActivity a) { a.updateStatusImageViewGraphTimeInGraph(); }
    static void invokeUpdateVisibilityFollowGPS(MainActivity a, boolean animate) { a.updateVisibilityFollowGPS(animate); }

    static SimpleCallback getCameraCancelCallback(MainActivity a) { return a.mCameraCancelCallback; }
    static SimpleCallback getCameraFinishCallback(MainActivity a) { return a.mCameraFinishCallback; }
    static FollowGPSLocationChangedCallback getFollowGPSLocationChangedCallback2(MainActivity a) { return a.mFollowGPSLocationChangedCallback; }
    static GaugeView getGaugeViewSpeed(MainActivity a) { return a.mGaugeViewSpeed; }
    static LineChartView getGraph(MainActivity a) { return a.mGraph; }
    static ImageButton getImageButtonFollowGPS(MainActivity a) { return a.mImageButtonFollowGPS; }
    static MediaPlayer getMediaPlayer(MainActivity a) { return a.mMediaPlayer; }
    static Bitmap getMergedScreenshotBitmap(MainActivity a, ScreenshotBitmaps screenshotBitmaps, Bitmap mapBitmap) { return a.getMergedScreenshotBitmap(screenshotBitmaps, mapBitmap); }
    static OpenAndDrawTrackFilesTask getOpenAndDrawTrackFilesTask(MainActivity a) { return a.mOpenAndDrawTrackFilesTask; }
    static RelativeLayout getRelativeLayoutGraph(MainActivity a) { return a.mRelativeLayoutGraph; }
    static RelativeLayout getRelativeLayoutGraphSelection(MainActivity a) { return a.mRelativeLayoutGraphSelection; }
    static RelativeLayout getRelativeLayoutLineDataLegend(MainActivity a) { return a.mRelativeLayoutLineDataLegend; }
    static RelativeLayout getRelativeLayoutSpeed(MainActivity a) { return a.mRelativeLayoutSpeed; }
    static int getScreenOrientation(MainActivity a) { return a.mScreenOrientation; }
    static SearchTracksFilesElementsTask getSearchTracksFilesElementsTask(MainActivity a) { return a.mSearchTracksFilesElementsTask; }
    static TextView getTextViewGraphLabelX(MainActivity a) { return a.mTextViewGraphLabelX; }
    static TextView getTextViewGraphLabelY(MainActivity a) { return a.mTextViewGraphLabelY; }
    static TextView getTextViewRotateMap(MainActivity a) { return a.mTextViewRotateMap; }

    static void setAzimuthCorrection(MainActivity a, float azimuthCorrection) { a.mAzimuthCorrection = azimuthCorrection; }
    static void setOpenAndDrawTrackFilesTask(MainActivity a, OpenAndDrawTrackFilesTask task) { a.mOpenAndDrawTrackFilesTask = task; }
    static void setSaveScreenshotFile(MainActivity a, File file) { a.mSaveScreenshotFile = file; }
    static void setSearchTracksFilesElementsTask(MainActivity a, SearchTracksFilesElementsTask task) { a.mSearchTracksFilesElementsTask = task; }
}
