/*
 * The "Opened" tab of the waypoints list: lists the waypoints of the files opened on the map
 * (OpenedState), grouped under one header per file while the "show files" setting is on. Changing a
 * waypoint's visibility flags the map markers for a redraw. The export button writes every modified
 * opened file back to its own path (through a temporary file, as the tracks list does) and then
 * clears the file's modified flags.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.os.AsyncTask;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.ExportTracksFileType;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.OpenedState;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.worker.ExportTracksFileTask;

import java.io.File;
import java.util.HashSet;

public class WaypointListOpenedFragment extends WaypointListBaseFragment implements ExportTracksFileTask.OnCompleteListener {

    protected ExportTracksFileTask mExportTracksFileTask = null;

    @Override
    public TracksFiles getTracksFiles() {
        return OpenedState.getInstance().getTracksFiles();
    }

    @Override
    public String getListHeaderName(String fileName) {
        return fileName;
    }

    @Override
    public boolean hasListHeaders() {
        return AppSettings.getInstance().mWaypointListActivityShowFiles;
    }

    @Override
    public int getMenuResId() {
        return R.menu.waypoint_list_opened;
    }

    @Override
    public void onWaypointVisibilityChanged(boolean visible) {
        AppState.getInstance().mMainActivity.mRedrawTracks = true;
    }

    @Override
    public void onFabExportClick() {
        final TracksFiles tracksFiles = getTracksFiles();
        if (tracksFiles == null) {
            return;
        }

        // One export runs at a time; a later click exports the next modified file.
        for (final TracksFile tracksFile : tracksFiles.mTracksFiles) {
            if (tracksFile.hasFile() && tracksFile.isModified(4, 4)
                    && (mExportTracksFileTask == null || mExportTracksFileTask.getStatus() != AsyncTask.Status.RUNNING)) {
                final File originalFile = new File(tracksFile.mFilePath);
                final File tmpFile = new File(originalFile.getParentFile(), "tmp" + FileSystem.getFileExtension(tracksFile.mFilePath));

                mExportTracksFileTask = new ExportTracksFileTask(getActivity(), tracksFile, tmpFile.getAbsolutePath(),
                        ExportTracksFileType.convertTracksFileType(tracksFile.mFileType, FileSystem.isTracksFileZipped(tracksFile.mFilePath)),
                        null, null, false, false, originalFile.getAbsolutePath(), this, null);
                mExportTracksFileTask.execute();
            }
        }
    }

    @Override
    public void onExportTracksFileComplete(TracksFile tracksFile, String filePath, HashSet<Integer> exportTracksIdxs) {
        tracksFile.unsetModified();

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateFabExportVisiblity();
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mExportTracksFileTask != null) {
            mExportTracksFileTask.cancel(true);
        }
    }
}
