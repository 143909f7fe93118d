/*
 * Holds the one app-wide set of opened tracks files, created on the first getInstance and
 * discarded by destroyInstance. Closing a file frees its map resources, drops it from the list and
 * removes its path from the opened files held by AppState's file browser state.
 */
package com.velsarel.android.app.gpxviewer.preference;

import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.wrapper.MapWrapper;

import java.util.ArrayList;

public class OpenedState
{
    /**
     * Serves both as the source key and as the start position of the opened files, since
     * getAllTracksFiles adds them first.
     */
    public static final int GLOBAL_TRACKS_FILES_INDEX = 0;

    private static OpenedState mInstance = null;

    private static OpenedState createInstance()
    {
        mInstance = new OpenedState();
        return mInstance;
    }
    public static void destroyInstance()
    {
        mInstance = null;
    }

    public static OpenedState getInstance()
    {
        // Creates lazily with no synchronization.
        return mInstance != null ? mInstance : createInstance();
    }

    /// Global tracks files opened by application.
    private TracksFiles mTracksFiles = createNewTracksFiles();

    public static TracksFiles createNewTracksFiles()
    {
        TracksFiles tracksFiles = new TracksFiles();
        tracksFiles.mTracksFilesIndices.put(0, GLOBAL_TRACKS_FILES_INDEX);
        return tracksFiles;
    }

    public void clearState(MapWrapper map)
    {
        // clear runs while the old list is still in place, then a new empty list replaces it; the
        // index map is kept.
        mTracksFiles.clear(map);
        mTracksFiles.mTracksFiles = new ArrayList<>();
    }

    public void closeTracksFile(MapWrapper map, TracksFile tracksFile)
    {
        tracksFile.clearMapResources(map);
        mTracksFiles.mTracksFiles.remove(tracksFile);

        // Update list of opened files
        ArrayList<String> openedFiles = new ArrayList<>();
        for (String filePath : AppState.getInstance().mFileBrowserActivity.mOpenedFiles)
        {
            // Every entry equal to the closed file's path is dropped, so duplicate paths go too.
            if (!filePath.equals(tracksFile.mFilePath))
                openedFiles.add(filePath);
        }
        AppState.getInstance().mFileBrowserActivity.setOpenedFiles(openedFiles, false);
    }

    public TracksFiles getTracksFiles()
    {
        return mTracksFiles;
    }

    public void setTracksFiles(TracksFiles tracksFiles)
    {
        mTracksFiles = tracksFiles;
    }
}
