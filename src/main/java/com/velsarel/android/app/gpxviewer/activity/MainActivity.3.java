package com.velsarel.android.app.gpxviewer.activity;
import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.widget.TextView;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserFilterType;
import com.velsarel.android.app.gpxviewer.fragment.FileBrowserFragment;
import com.velsarel.android.app.gpxviewer.fragment.SearchResultsFragment;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.MapMarker;
import com.velsarel.android.app.gpxviewer.util.TLSSocketFactory;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.view.GaugeView;
import com.velsarel.android.app.gpxviewer.view.StrokeTextView;
import com.velsarel.android.app.gpxviewer.wrapper.MarkerOptionsWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.MarkerWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.RequestPermissionsWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

@SuppressWarnings("WeakerAccess")
public class MainActivity extends MainBaseActivity implements SearchResultsFragment.SearchResultsFragmentListener, SensorEventListener
{
    private RefreshWeatherTask mRefreshWeatherTask = null;
    private Timer mRefreshWeatherTaskTimer = null;

    private GaugeView mGaugeViewSpeed = null;
    private StrokeTextView mStrokeTextViewSpeed = null;
    private StrokeTextView mStrokeTextViewSpeedUnit = null;
    public TextView mTextViewElevation = null;
    private SensorManager mSensorManager = null;
    private Sensor mSensorAccelerometer = null;
    private Sensor mSensorMagnetometer = null;

    private File mSaveScreenshotFile = null;
    private MediaPlayer mMediaPlayer = null;


    public class RefreshWeatherTask extends TimerTask
    {
        private RefreshWeatherTask()
        {
        }

        @Override
        public void run()
        {
            if (getIsActivityInForeground())
            {
                MainActivity.invokeRefreshWeather(MainActivity.this);
            }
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
        if (AppSettings.getInstance().mFileBrowserUseExternalBrowser)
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
                        MainActivity.getMediaPlayer(MainActivity.this).release();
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
                        boolean showInfoWindow = marker.getInfoWindowShowed();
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

                        marker.setIcon(MapMarker.getWaypointMarkerBitmap(this, waypoint));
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

                tracksFileIndex = tracksFiles.getTrackNextIndex(tracksFileIndex);
            }
        }
    }
}
