package com.velsarel.android.app.gpxviewer.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.maps.model.CameraPosition;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserFilterType;
import com.velsarel.android.app.gpxviewer.enumeration.OffTrackWarningVoiceNotificationType;
import com.velsarel.android.app.gpxviewer.enumeration.WaypointNotificationVoiceNotificationType;
import com.velsarel.android.app.gpxviewer.fragment.SearchResultsFragment;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.OpenWeatherMapProvider;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.wrapper.RequestPermissionsWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.TTSWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import lecho.lib.hellocharts.view.LineChartView;

public class MainActivity extends MainBaseActivity implements SearchResultsFragment.SearchResultsFragmentListener, SensorEventListener {

    public abstract class FollowGPSLocationChangedCallback implements SimpleCallbackParam<Location> {

        public void setUpdateCameraCooldownEnabled(boolean updateCameraCooldownEnabled) {
        }

        public void setUpdateCameraCooldownEnabled(long lastTimeIgnoreCooldown, boolean updateCameraCooldownEnabled) {
        }

        public void updateCameraFollowGPS(android.location.Location location, int minValidLocationScaleIndex) {
        }

        public void updateCameraFollowGPS(android.location.Location location, long maxTimeDiff, int minValidLocationScaleIndex) {
        }

        @Override
        public void call(android.location.Location location) {
        }
    }

    private final TTSWrapper mTTSWrapper = new TTSWrapper();

    private RegenerateTracksTask mRegenerateTracksTask = null;
    private DrawWaypointsTask mDrawWaypointsTask = null;
    private SynchronizeAndDrawTrackbookTask mSynchronizeAndDrawTrackbookTask = null;

    // Toolbar and its items.
    public TextView mTextViewTrackName = null;
    private ImageView mImageViewGoogleMapLocationButton = null;

    // Graph.
    private RelativeLayout mRelativeLayoutGraph = null;
    private LineChartView mGraph = null;

    // Legends.
    private RelativeLayout mRelativeLayoutOpenWeatherMapLegend = null;
    private ImageView mImageViewOpenWeatherMapLegendLeft = null;
    private LinearLayout mLinearLayoutOpenWeatherMapLegendRight = null;

    private RelativeLayout mRelativeLayoutLineDataLegend = null;
    private LinearLayout mLinearLayoutLineDataLegendTop = null;
    private LinearLayout mLinearLayoutLineDataLegendBottom = null;
    private TextView mTextViewDataLegendUnit = null;

    public boolean mIsTouchingGraph = false;

    public boolean mIsActivityInForeground = false;

    //Location
    private android.location.LocationManager mLocationManager = null;

    // Location/GPS
    private FollowGPSLocationChangedCallback mFollowGPSLocationChangedCallback = new FollowGPSLocationChangedCallback() {
    };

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

    public void followGPSMoveCameraToLastLocation() {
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
                    getFollowGPSLocationChangedCallback2(MainActivity.this).updateCameraFollowGPS(param, 0L, -1);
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

    public Point getMapSize() {
        View mapView = mMapWrapper.getMapView();

        if (mapView == null) {
            return Util.getDisplaySize(this);
        }

        Point mapSize = new Point();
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

        // if graph drawn from non "selected track" we need to turn of highlight of this track again
        // also selected track highlight is turned off
        if (showingGraphTrack != null && !showingGraphGlobalTracksFilesIndex.equals(mMapWrapper.getDrawingTrack())) {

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
}
