package com.velsarel.android.app.gpxviewer.activity;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.enumeration.TrackGraphXAxis;
import com.velsarel.android.app.gpxviewer.fragment.NavigationDrawerFragment;
import com.velsarel.android.app.gpxviewer.fragment.SearchResultsFragment;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TrackPoint;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Graph;
import com.velsarel.android.app.gpxviewer.util.MapMarker;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.wrapper.MapWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.MarkerWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.RequestPermissionsWrapper;
import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.computator.ChartComputator;
import lecho.lib.hellocharts.formatter.SimpleAxisValueFormatter;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

public class MainActivity extends MainBaseActivity implements SearchResultsFragment.SearchResultsFragmentListener,
    SensorEventListener
{
    // Navigation drawer
    public  NavigationDrawerFragment mNavigationDrawerFragment;
    private RegenerateTracksTask mRegenerateTracksTask = null;

    private Toolbar mToolbarActionbar = null;
    private RelativeLayout mRelativeLayoutFollowGPS = null;

    // Track graph
    private RelativeLayout mRelativeLayoutGraph = null;
    private LineChartView mGraph = null;
    private TextView mTextViewGraphTrackName = null;
    private TextView mTextViewGraphLabelX = null;
    private TextView mTextViewGraphLabelY = null;
    private RelativeLayout mRelativeLayoutGraphSelection = null;
    private TextView mTextViewGraphEmpty = null;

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

    private void updateCamera(Location location, boolean force, int durationMillis)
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
                            newCameraPosition = new CameraPosition(cameraTarget, cameraPosition.zoom,
                                cameraPosition.tilt, currentBearing);
                        }
                        else
                        {
                            newCameraPosition = new CameraPosition(cameraTarget, cameraPosition.zoom,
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
            true));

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
}
