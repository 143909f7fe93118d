package com.velsarel.android.app.gpxviewer.activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.view.Display;
import android.view.Menu;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.fragment.NavigationDrawerFragment;
import com.velsarel.android.app.gpxviewer.fragment.SearchResultsFragment;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.OpenedState;
import com.velsarel.android.app.gpxviewer.preference.TrackbookState;
import com.velsarel.android.app.gpxviewer.util.Billing;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.view.GaugeView;
import com.velsarel.android.app.gpxviewer.view.StrokeTextView;
import com.velsarel.android.app.gpxviewer.wrapper.TTSWrapper;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import lecho.lib.hellocharts.view.LineChartView;

public class MainActivity extends MainBaseActivity implements SearchResultsFragment.SearchResultsFragmentListener, SensorEventListener {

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

    public abstract class FollowGPSLocationChangedCallback implements SimpleCallbackParam<Location> {
        @Override
        public void call(Location location) {}

        public void setUpdateCameraCooldownEnabled(long cooldown, boolean enabled) {}

        public void setUpdateCameraCooldownEnabled(boolean enabled) {}

        public void updateCameraFollowGPS(Location location, int animationDuration) {}

        public void updateCameraFollowGPS(Location location, long cooldown, int animationDuration) {}
    }

    public class ConnectivityChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refresh the weather only if the last refresh is at least 30 minutes old
            if (System.currentTimeMillis() - AppSettings.getInstance().mLastWeatherRefreshTime >= 1800000L) {
                invokeRefreshWeather(MainActivity.this);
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

    private OrientationEventListener mOrientationEventListener = null;

    private ConnectivityChangeReceiver mConnectivityChangeReceiver = null;

    private MediaPlayer mMediaPlayer = null;

    public Billing mBilling = null;

    private FollowGPSLocationChangedCallback mFollowGPSLocationChangedCallback = new FollowGPSLocationChangedCallback() {
    };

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

}
