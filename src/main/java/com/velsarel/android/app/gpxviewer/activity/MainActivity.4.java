package com.velsarel.android.app.gpxviewer.activity;
import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.Menu;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.callback.OnScreenshotReadyCallback;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.OffTrackWarningVoiceNotificationType;
import com.velsarel.android.app.gpxviewer.fragment.SearchResultsFragment;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.ToolbarActionButton;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.model.WMSProvider;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.Billing;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.DiskCache;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.wrapper.RequestPermissionsWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.TTSWrapper;

import java.io.File;
import java.io.FileOutputStream;

public class MainActivity extends MainBaseActivity implements
        // Search results fragment
        SearchResultsFragment.SearchResultsFragmentListener,
        // Orientation sensor
        SensorEventListener
{
    public class ScreenshotBitmaps
    {
        public Bitmap mGraphBitmap = null;
        public Bitmap mLineDataLegendBitmap = null;

        public ScreenshotBitmaps(Bitmap graphBitmap, Bitmap lineDataLegendBitmap)
        {
            this.mGraphBitmap = graphBitmap;
            this.mLineDataLegendBitmap = lineDataLegendBitmap;
        }
    }

    private final TTSWrapper mTTSWrapper = new TTSWrapper();

    // User interface elements
    private TextView            mTextViewGraphLabelX = null;
    private TextView            mTextViewGraphLabelY = null;
    private RelativeLayout      mRelativeLayoutGraphSelection = null;

    // Menu
    private Menu mMenu = null;

    // Orientation sensor
    private SensorManager mSensorManager = null;
    private Sensor mSensorAccelerometer = null;
    private Sensor mSensorMagnetometer = null;

    // Billing
    public Billing mBilling = null;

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
        Dialog.showTrackbookDialog(this, getLayoutInflater(), mMapWrapper, new SimpleCallback()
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

        followGPSMoveCameraToLastLocation();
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
        updateCamera(location, forced, -1);
    }

    private FollowGPSLocationChangedCallback mFollowGPSLocationChangedCallback = new FollowGPSLocationChangedCallback(this);
}
