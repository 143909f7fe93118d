package com.velsarel.android.app.gpxviewer.activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserFilterType;
import com.velsarel.android.app.gpxviewer.fragment.NavigationDrawerFragment;
import com.velsarel.android.app.gpxviewer.fragment.SearchResultsFragment;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.Network;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends MainBaseActivity implements SearchResultsFragment.SearchResultsFragmentListener, SensorEventListener
{
    /** Callback through which an async task reports progress messages. */
    public interface OnUpdateAsyncTaskListener
    {
        void onUpdate(String status);
    }

    /** Callback telling whether an async task should stop its work. */
    public interface OnCancelAsyncTaskListener
    {
        boolean onCancel();
    }

    /** Current navigation drawer. */
    public NavigationDrawerFragment mNavigationDrawerFragment = null;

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

                        File currentDir = AppState.getInstance().mFileBrowserFragment.getSettings(FileBrowserFilterType.TRACKS).mCurrentDir;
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
}
