/*
 * Base for the app's runtime state: it binds the shared preferences and merges the globally opened
 * tracks files with those of a logged-in trackbook into one TracksFiles. In the merged result,
 * mTracksFilesIndices maps a source key (0 for opened files, 1 for trackbook) to the position
 * where that source's files begin in mTracksFiles. updateColorsChanged casts this to AppState, so
 * it only works through that subclass. The load, save and clear hooks do nothing here.
 */
package com.velsarel.android.app.gpxviewer.preference;

import android.content.SharedPreferences;

import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.enumeration.TrackColorType;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;

import java.util.ArrayList;

import androidx.preference.PreferenceManager;

public abstract class AppBaseState
{
    // Base state of the main activity
    public abstract class MainBaseActivity
    {
        /**
         * Always false in this base class.
         */
        public boolean reloadMap()
        {
            return false;
        }
    }

    // Base state of the track colors activity
    public abstract class TrackColorsBaseActivity
    {

    }

    protected SharedPreferences mPreferences = null;

    public AppBaseState()
    {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
    }

    /**
     * Passes false for showTrackbookProgress.
     */
    public TracksFiles getAllTracksFiles()
    {
        return getAllTracksFiles(false);
    }

    /**
     * Builds a new TracksFiles on each call. Example: three opened files and two trackbook files
     * give five entries with indices {0 → 0, 1 → 3}; with no opened files and two trackbook files,
     * only {1 → 0}.
     */
    public TracksFiles getAllTracksFiles(boolean showTrackbookProgress)
    {
        TracksFiles allTracksFiles = new TracksFiles();

        // Key 0 is added only when there are opened files, so a missing key means the combined
        // list holds none of them.
        if (OpenedState.getInstance().getTracksFiles().mTracksFiles.size() > 0)
        {
            allTracksFiles.mTracksFilesIndices.put(OpenedState.GLOBAL_TRACKS_FILES_INDEX, allTracksFiles.mTracksFiles.size());
            // Copies the list, but the TracksFile objects inside are the same ones OpenedState
            // holds.
            allTracksFiles.mTracksFiles.addAll(new ArrayList<>(OpenedState.getInstance().getTracksFiles().mTracksFiles));
        }

        // Trackbook files join only for a logged-in user; their start index is the size reached so
        // far, so they follow any opened files.
        if (AppSettings.getInstance().isLoggedInTrackbook())
        {
            allTracksFiles.mTracksFilesIndices.put(1, allTracksFiles.mTracksFiles.size());
            allTracksFiles.mTracksFiles.addAll(new ArrayList<>(TrackbookState.getInstance().getTracksFiles(showTrackbookProgress).mTracksFiles));
        }

        return allTracksFiles;
    }

    /**
     * Returns the core tracks files (global and trackbook).
     */
    public TracksFiles getCoreTracksFiles(boolean showTrackbookProgress)
    {
        // Same body as getAllTracksFiles, giving the same keys, order and start indices.
        TracksFiles allTracksFiles = new TracksFiles();

        if (OpenedState.getInstance().getTracksFiles().mTracksFiles.size() > 0)
        {
            allTracksFiles.mTracksFilesIndices.put(OpenedState.GLOBAL_TRACKS_FILES_INDEX, allTracksFiles.mTracksFiles.size());
            allTracksFiles.mTracksFiles.addAll(new ArrayList<>(OpenedState.getInstance().getTracksFiles().mTracksFiles));
        }

        if (AppSettings.getInstance().isLoggedInTrackbook())
        {
            allTracksFiles.mTracksFilesIndices.put(1, allTracksFiles.mTracksFiles.size());
            allTracksFiles.mTracksFiles.addAll(new ArrayList<>(TrackbookState.getInstance().getTracksFiles(showTrackbookProgress).mTracksFiles));
        }

        return allTracksFiles;
    }

    /**
     * Returns the tracks files that can be used for navigation.
     */
    public TracksFiles getNavigableTracksFiles(boolean showTrackbookProgress)
    {
        // Same body as getAllTracksFiles, giving the same keys, order and start indices.
        TracksFiles allTracksFiles = new TracksFiles();

        if (OpenedState.getInstance().getTracksFiles().mTracksFiles.size() > 0)
        {
            allTracksFiles.mTracksFilesIndices.put(OpenedState.GLOBAL_TRACKS_FILES_INDEX, allTracksFiles.mTracksFiles.size());
            allTracksFiles.mTracksFiles.addAll(new ArrayList<>(OpenedState.getInstance().getTracksFiles().mTracksFiles));
        }

        if (AppSettings.getInstance().isLoggedInTrackbook())
        {
            allTracksFiles.mTracksFilesIndices.put(1, allTracksFiles.mTracksFiles.size());
            allTracksFiles.mTracksFiles.addAll(new ArrayList<>(TrackbookState.getInstance().getTracksFiles(showTrackbookProgress).mTracksFiles));
        }

        return allTracksFiles;
    }

    /**
     * This must be an AppState, since the cast is unchecked; trackColorType is not read. It marks
     * the colours as changed and asks the main activity to redraw tracks.
     */
    public void updateColorsChanged(TrackColorType trackColorType)
    {
        AppState appState = (AppState) this;
        appState.mTrackColorsActivity.mTrackColorsChanged = true;
        AppState.MainActivity mainActivity = appState.mMainActivity;
        mainActivity.mRedrawTracks = true;

        // The OR keeps a regeneration already requested: true stays true even with track previews
        // off, and false becomes true only when mShowTrackPreview is set.
        mainActivity.mRegeneratePreviews = mainActivity.mRegeneratePreviews ||
                AppSettings.getInstance().mShowTrackPreview;
    }

    public void clearStateBase(SharedPreferences.Editor settingsEditor)
    {

    }

    public void loadStateBase()
    {

    }

    /**
     * Empty here, so this base writes nothing to settingsEditor.
     */
    public void saveStateBase(SharedPreferences.Editor settingsEditor)
    {

    }
}
