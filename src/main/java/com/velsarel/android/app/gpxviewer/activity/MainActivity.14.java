package com.velsarel.android.app.gpxviewer.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.callback.OnScreenshotReadyCallback;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.WaypointNotificationVoiceNotificationType;
import com.velsarel.android.app.gpxviewer.fragment.SearchResultsFragment;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.Point;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.view.GaugeView;
import com.velsarel.android.app.gpxviewer.wrapper.RequestPermissionsWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.TTSWrapper;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.TimerTask;

import lecho.lib.hellocharts.view.LineChartView;

public class MainActivity extends MainBaseActivity implements SearchResultsFragment.SearchResultsFragmentListener, SensorEventListener {
    public class ConnectivityChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refresh weather when the last refresh is at least 30 minutes old
            if (System.currentTimeMillis() - AppSettings.getInstance().mLastWeatherRefreshTime >= 1800000L) {
                refreshWeather();
            }
        }
    }

    private final TTSWrapper mTTSWrapper = new TTSWrapper();

    private OpenAndDrawTrackFilesTask mOpenAndDrawTrackFilesTask = null;
    private SearchTracksFilesElementsTask mSearchTracksFilesElementsTask = null;

    public DrawerLayout mDrawerLayout = null;
    private ImageButton mImageButtonFollowGPS = null;

    private RelativeLayout mRelativeLayoutSpeed = null;
    private GaugeView mGaugeViewSpeed = null;

    private TextView mTextViewRotateMap = null;

    private RelativeLayout mRelativeLayoutGraph = null;
    private LineChartView mGraph = null;
    private TextView mTextViewGraphLabelX = null;
    private TextView mTextViewGraphLabelY = null;
    private RelativeLayout mRelativeLayoutGraphSelection = null;
    private RelativeLayout mRelativeLayoutLineDataLegend = null;

    private float mAzimuthCorrection = 0;
    private int mScreenOrientation = Surface.ROTATION_0;

    private File mSaveScreenshotFile = null;

    private MediaPlayer mMediaPlayer = null;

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

    public class ScreenshotBitmaps {
        public Bitmap mGraphBitmap = null;
        public Bitmap mLineDataLegendBitmap = null;

        public ScreenshotBitmaps(Bitmap graphBitmap, Bitmap lineDataLegendBitmap) {
            mGraphBitmap = graphBitmap;
            mLineDataLegendBitmap = lineDataLegendBitmap;
        }
    }

    public abstract class FollowGPSLocationChangedCallback implements SimpleCallbackParam<Location> {
        @Override
        public void call(Location location) {
        }

        public void setUpdateCameraCooldownEnabled(boolean enabled) {
        }

        public void setUpdateCameraCooldownEnabled(long cooldown, boolean enabled) {
        }

        public void updateCameraFollowGPS(Location location, int delay) {
        }

        public void updateCameraFollowGPS(Location location, long duration, int delay) {
        }
    }

    public interface OnCancelAsyncTaskListener {
        boolean onCancel();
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
}
