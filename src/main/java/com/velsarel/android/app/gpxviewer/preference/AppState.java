/*
 * Keeps one process-wide object that holds short-lived screen and session state for the app's
 * activities and fragments, and mirrors it to the SharedPreferences in mPreferences so it survives
 * a process restart. getInstance builds the object on first use and then calls loadState, which
 * runs the base loader and reads every persisted field, keeping each field's initializer when a
 * key is missing. saveState writes the same keys through one editor and one apply, and
 * destroyInstance removes most of them before dropping the singleton. FileBrowserActivity also
 * updates the history map in AppSettings and raises the reload flags of its sibling browser
 * holders.
 */
package com.velsarel.android.app.gpxviewer.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserFilterType;
import com.velsarel.android.app.gpxviewer.fragment.FileBrowserBaseFragment;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.ScrollbarPosition;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.model.Waypoint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AppBaseState supplies mPreferences and the clearStateBase, loadStateBase and saveStateBase
 * steps, and each matching operation here calls that step first.
 */
public class AppState extends AppBaseState {

    // Codes used when invoking a second activity
    public static final int REQUEST_CODE_OPEN_FILE = 1001;
    /**
     * Every value in this group must differ from the others, because a returned result is matched
     * to its request only by this number; a new code needs a value not used anywhere in the list.
     */
    public static final int REQUEST_CODE_OPEN_FILE_EXTERNAL = 1002;
    public static final int REQUEST_CODE_SHOW_TRACK_LIST = 1003;
    public static final int REQUEST_CODE_SHOW_TRACK = 1004;
    public static final int REQUEST_CODE_SHOW_WAYPOINT_LIST = 1005;
    public static final int REQUEST_CODE_SHOW_WAYPOINT = 1006;
    public static final int REQUEST_CODE_CHECK_TTS_DATA = 1007;
    public static final int REQUEST_CODE_GRANT_WRITE_URI_PERMISSION = 1008;
    public static final int REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_CREATE_DIR = 1009;
    public static final int REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_SAVE_SCREENSHOT = 1010;
    public static final int REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_RENAME_FILE = 1011;
    public static final int REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_DELETE_FILES = 1012;
    public static final int REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_COMPRESS_FILES = 1013;
    public static final int REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_PASTE_FILES = 1014;
    public static final int REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_EXPORT_SETTINGS = 1015;
    public static final int REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_EXPORT_TRACK = 1016;

    /**
     * This second group has the same suffixes as the write-permission group above, one entry for
     * each, so any code added there gets a matching entry here with its own value.
     */
    public static final int REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION = 1017;
    public static final int REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_CREATE_DIR = 1018;
    public static final int REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_SAVE_SCREENSHOT = 1019;
    public static final int REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_RENAME_FILE = 1020;
    public static final int REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_DELETE_FILES = 1021;
    public static final int REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_COMPRESS_FILES = 1022;
    public static final int REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_PASTE_FILES = 1023;
    public static final int REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_EXPORT_SETTINGS = 1024;
    public static final int REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_EXPORT_TRACK = 2025;

    /**
     * Null until the first getInstance call, and null again after destroyInstance, which is what
     * makes the next getInstance rebuild the object from preferences.
     */
    private static AppState mInstance = null;

    //region CONSTANTS - PREFERENCE KEYS
    private static final String ACTIVITY_MAIN_PREFERENCE_KEY = "MAIN_ACTIVITY";

    /**
     * These prefixes are joined to a suffix inside each nested holder to form the stored key, e.g.
     * TRACK_INFO_ACTIVITY plus _CURRENT gives TRACK_INFO_ACTIVITY_CURRENT, so changing a prefix
     * hides every value already stored under the old keys.
     */
    private static final String ACTIVITY_TRACK_INFO_PREFERENCE_KEY = "TRACK_INFO_ACTIVITY";
    private static final String ACTIVITY_WAYPOINT_INFO_PREFERENCE_KEY = "WAYPOINT_INFO_ACTIVITY";
    private static final String ACTIVITY_TRACK_COLORS_PREFERENCE_KEY = "TRACK_COLORS_ACTIVITY";
    private static final String ACTIVITY_TRACK_ICONS_PREFERENCE_KEY = "TRACK_ICONS_ACTIVITY";
    private static final String ACTIVITY_WAYPOINT_ICONS_PREFERENCE_KEY = "WAYPOINT_ICONS_ACTIVITY";
    private static final String ACTIVITY_TMS_MANAGER_PREFERENCE_KEY = "TMS_MANAGER_ACTIVITY";
    private static final String ACTIVITY_WMS_MANAGER_PREFERENCE_KEY = "WMS_MANAGER_ACTIVITY";
    private static final String ACTIVITY_GRAPH_PREFERENCE_KEY = "GRAPH_ACTIVITY";

    private static final String ACTIVITY_FILE_BROWSER_PREFERENCE_KEY = "FILE_BROWSER_ACTIVITY";
    private static final String FRAGMENT_FILE_BROWSER_PREFERENCE_KEY = "FILE_BROWSER_FRAGMENT";
    private static final String FRAGMENT_FAVORITES_PREFERENCE_KEY = "FAVORITES_FRAGMENT";
    private static final String FRAGMENT_FAVORITES_BROWSER_PREFERENCE_KEY = "FAVORITES_BROWSER_FRAGMENT";
    private static final String FRAGMENT_HISTORY_PREFERENCE_KEY = "HISTORY_FRAGMENT";
    private static final String FRAGMENT_HISTORY_BROWSER_PREFERENCE_KEY = "HISTORY_BROWSER_FRAGMENT";

    private static final String PROVIDER_TMS_ACTIVITY_PREFERENCE_KEY = "TMS_TRANSPARENT_PROVIDER";
    //endregion CONSTANTS - PREFERENCE KEYS

    public MainActivity mMainActivity = new MainActivity();

    /**
     * Each holder is created together with this object so that loadState can pass the holder's
     * current field values as defaults; a key that is absent therefore leaves the initializer
     * value in place.
     */
    public TrackInfoActivity mTrackInfoActivity = new TrackInfoActivity();
    public WaypointInfoActivity mWaypointInfoActivity = new WaypointInfoActivity();
    public TrackColorsActivity mTrackColorsActivity = new TrackColorsActivity();
    public TrackIconsActivity mTrackIconsActivity = new TrackIconsActivity();
    public WaypointIconsActivity mWaypointIconsActivity = new WaypointIconsActivity();
    public TMSManagerActivity mTMSManagerActivity = new TMSManagerActivity();
    public WMSManagerActivity mWMSManagerActivity = new WMSManagerActivity();
    public GraphActivity mGraphActivity = new GraphActivity();
    public SettingsActivity mSettingsActivity = new SettingsActivity();

    /**
     * The three browser holders share their reload flags: setNeedsReloadOtherFragments and
     * FileBrowserActivity.setOpenedFiles set mNeedsReload on holders other than the one being
     * changed.
     */
    public FileBrowserActivity mFileBrowserActivity = new FileBrowserActivity();
    public FileBrowserFragment mFileBrowserFragment = new FileBrowserFragment();
    public FavoritesBrowserFragment mFavoritesBrowserFragment = new FavoritesBrowserFragment();
    public HistoryBrowserFragment mHistoryBrowserFragment = new HistoryBrowserFragment();

    public TMSTransparentProvider mTMSTransparentProvider = new TMSTransparentProvider();

    /**
     * Caching and Privacy are never read by loadState or written by saveState, so whatever Caching
     * holds lasts only as long as this instance.
     */
    public Caching mCaching = new Caching();

    public Privacy mPrivacy = new Privacy();

    /**
     * Not persisted, because neither loadState nor saveState touches it, so it is false again
     * whenever the singleton is rebuilt.
     */
    public boolean mOnlineServices = false;

    /**
     * Private, so an instance comes only from createInstance, which always pairs construction with
     * loadState.
     */
    private AppState() {
    }

    /**
     * Removes the per-session keys so that the next getInstance starts from field defaults.
     * REOPEN_TRACK_FILES, UPDATE_FOLLOW_GPS_ZOOM and CAN_SHOW_SCALE_BAR are not in this list, so
     * their stored values survive destroyInstance and come back on the next load.
     */
    private void clearState() {
        SharedPreferences.Editor editor = mPreferences.edit();

        // The base keys are removed through the same editor, so the base removals and the ones
        // below land in a single apply.
        super.clearStateBase(editor);

        editor.remove(MainActivity.REDRAW_MARKERS);
        editor.remove(MainActivity.REDRAW_TRACKS);
        editor.remove(MainActivity.RELOAD_WAYPOINT_NOTIFICATION);
        editor.remove(MainActivity.REGENERATE_GRAPHS);
        editor.remove(MainActivity.REGENERATE_PREVIEWS);
        editor.remove(MainActivity.RELOAD_TMS_MAP);
        editor.remove(MainActivity.RELOAD_WMS_MAP);
        editor.remove(MainActivity.RELOAD_OPENWEATHERMAP);
        editor.remove(MainActivity.RELOAD_GRAPH);
        editor.remove(MainActivity.REFRESH_TOOLBAR_ACTION_BUTTONS);
        editor.remove(MainActivity.REFRESH_MAP_BUTTONS);
        editor.remove(MainActivity.REFRESH_MAP_GESTURES);
        editor.remove(MainActivity.HIDE_GRAPH);
        editor.remove(MainActivity.HIDE_OFF_TRACK_WARNING);
        editor.remove(MainActivity.RESTART_APPLICATION_PRIVACY);
        editor.remove(MainActivity.RESTART_APPLICATION_LANGUAGE);
        editor.remove(MainActivity.RESTART_APPLICATION_THEME);
        editor.remove(MainActivity.RESTART_APPLICATION_IMPORT_SETTINGS);
        editor.remove(MainActivity.RESTART_APPLICATION_RESET_SETTINGS);
        editor.remove(MainActivity.SET_NEW_LANGUAGE);
        editor.remove(MainActivity.SET_NEW_THEME);

        editor.remove(TrackInfoActivity.CURRENT);
        editor.remove(WaypointInfoActivity.CURRENT);
        editor.remove(TrackColorsActivity.TRACK_COLORS_CHANGED);
        editor.remove(TrackIconsActivity.ICONS_CHANGED);
        editor.remove(WaypointIconsActivity.SYMBOLS_CHANGED);
        editor.remove(TMSManagerActivity.PROVIDER_CHANGED);
        editor.remove(WMSManagerActivity.PROVIDER_CHANGED);
        editor.remove(WMSManagerActivity.SCROLLBAR_POSITION_INDEX);
        editor.remove(WMSManagerActivity.SCROLLBAR_POSITION_TOP);
        editor.remove(GraphActivity.SHOW_OPTIONS_CHANGED);

        // Removing OPENED_FILES means a rebuilt instance starts with an empty ArrayList, because
        // loadState treats a missing key as an empty string and skips parsing.
        editor.remove(FileBrowserActivity.OPENED_FILES);
        editor.remove(FileBrowserActivity.OPENING_FILES);
        editor.remove(FileBrowserFragment.SETTINGS);
        editor.remove(FileBrowserFragment.NEEDS_RELOAD);
        editor.remove(FavoritesBrowserFragment.SCROLLBAR_POSITION);
        editor.remove(FavoritesBrowserFragment.NEEDS_RELOAD);
        editor.remove(HistoryBrowserFragment.SCROLLBAR_POSITION);
        editor.remove(HistoryBrowserFragment.NEEDS_RELOAD);

        editor.remove(TMSTransparentProvider.LOADED_TILES);
        editor.remove(TMSTransparentProvider.NOT_LOADED_TILES);

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a getInstance that runs right after already reads the removed keys as missing.
        editor.apply();
    }

    /**
     * mInstance is set before loadState runs, so any code reached from loadState that calls
     * getInstance gets this object instead of starting a second creation.
     */
    private static AppState createInstance() {
        mInstance = new AppState();
        mInstance.loadState();
        return mInstance;
    }

    /**
     * The first call, and the first call after destroyInstance, builds and loads a new object;
     * every later call returns the same one.
     */
    public static AppState getInstance() {
        if (mInstance != null) {
            return mInstance;
        } else {
            return createInstance();
        }
    }

    /**
     * Stored session keys are cleared before the reference is dropped. Code still holding the old
     * object can keep using it, but it is no longer the one getInstance returns.
     */
    public static void destroyInstance() {
        if (mInstance != null) {
            mInstance.clearState();
            mInstance = null;
        }
    }

    /**
     * Every read passes the field's current value as its default, so with an empty store the
     * initializers stand, e.g. mSetNewTheme stays -1 and mSetNewLanguage stays an empty string.
     */
    private void loadState() {
        // Base fields load first, the same order that saveState and clearState use.
        super.loadStateBase();

        // One Gson instance serves all the JSON-encoded fields below: opened files, browser
        // settings and the two scrollbar positions.
        Gson gson = new GsonBuilder().create();

        mMainActivity.mReopenTrackFiles = mPreferences.getBoolean(MainActivity.REOPEN_TRACK_FILES, mMainActivity.mReopenTrackFiles);
        mMainActivity.mRedrawMarkers = mPreferences.getBoolean(MainActivity.REDRAW_MARKERS, mMainActivity.mRedrawMarkers);
        mMainActivity.mRedrawTracks = mPreferences.getBoolean(MainActivity.REDRAW_TRACKS, mMainActivity.mRedrawTracks);
        mMainActivity.mReloadWaypointNotification = mPreferences.getBoolean(MainActivity.RELOAD_WAYPOINT_NOTIFICATION, mMainActivity.mReloadWaypointNotification);
        mMainActivity.mRegenerateGraphs = mPreferences.getBoolean(MainActivity.REGENERATE_GRAPHS, mMainActivity.mRegenerateGraphs);
        mMainActivity.mRegeneratePreviews = mPreferences.getBoolean(MainActivity.REGENERATE_PREVIEWS, mMainActivity.mRegeneratePreviews);
        mMainActivity.mReloadTMSMap = mPreferences.getBoolean(MainActivity.RELOAD_TMS_MAP, mMainActivity.mReloadTMSMap);
        mMainActivity.mReloadWMSMap = mPreferences.getBoolean(MainActivity.RELOAD_WMS_MAP, mMainActivity.mReloadWMSMap);
        mMainActivity.mReloadOpenweathermap = mPreferences.getBoolean(MainActivity.RELOAD_OPENWEATHERMAP, mMainActivity.mReloadOpenweathermap);
        mMainActivity.mReloadGraph = mPreferences.getBoolean(MainActivity.RELOAD_GRAPH, mMainActivity.mReloadGraph);
        mMainActivity.mRefreshToolbarActionButtons = mPreferences.getBoolean(MainActivity.REFRESH_TOOLBAR_ACTION_BUTTONS, mMainActivity.mRefreshToolbarActionButtons);
        mMainActivity.mRefreshMapButtons = mPreferences.getBoolean(MainActivity.REFRESH_MAP_BUTTONS, mMainActivity.mRefreshMapButtons);
        mMainActivity.mRefreshMapGestures = mPreferences.getBoolean(MainActivity.REFRESH_MAP_GESTURES, mMainActivity.mRefreshMapGestures);
        mMainActivity.mHideGraph = mPreferences.getBoolean(MainActivity.HIDE_GRAPH, mMainActivity.mHideGraph);
        mMainActivity.mHideOffTrackWarning = mPreferences.getBoolean(MainActivity.HIDE_OFF_TRACK_WARNING, mMainActivity.mHideOffTrackWarning);
        mMainActivity.mUpdateFollowGPSZoom = mPreferences.getBoolean(MainActivity.UPDATE_FOLLOW_GPS_ZOOM, mMainActivity.mUpdateFollowGPSZoom);
        mMainActivity.mRestartApplicationPrivacy = mPreferences.getBoolean(MainActivity.RESTART_APPLICATION_PRIVACY, mMainActivity.mRestartApplicationPrivacy);
        mMainActivity.mRestartApplicationLanguage = mPreferences.getBoolean(MainActivity.RESTART_APPLICATION_LANGUAGE, mMainActivity.mRestartApplicationLanguage);
        mMainActivity.mRestartApplicationTheme = mPreferences.getBoolean(MainActivity.RESTART_APPLICATION_THEME, mMainActivity.mRestartApplicationTheme);
        // This field is a String read with getString; when the key is absent its null default is
        // kept.
        mMainActivity.mRestartApplicationImportSettings = mPreferences.getString(MainActivity.RESTART_APPLICATION_IMPORT_SETTINGS, mMainActivity.mRestartApplicationImportSettings);
        mMainActivity.mRestartApplicationResetSettings = mPreferences.getBoolean(MainActivity.RESTART_APPLICATION_RESET_SETTINGS, mMainActivity.mRestartApplicationResetSettings);
        mMainActivity.mSetNewLanguage = mPreferences.getString(MainActivity.SET_NEW_LANGUAGE, mMainActivity.mSetNewLanguage);
        mMainActivity.mSetNewTheme = mPreferences.getInt(MainActivity.SET_NEW_THEME, mMainActivity.mSetNewTheme);

        // The index is stored as its toString text and rebuilt with
        // GlobalTracksFilesIndex.fromString. Any exception thrown while parsing sets the field to
        // null, so a bad stored value cannot abort the rest of the load.
        try {
            String json;
            // When the key is missing, the default is the current field rendered as text, so
            // fromString re-parses the existing value; a null field gives a null default.
            json = mPreferences.getString(TrackInfoActivity.CURRENT, mTrackInfoActivity.mCurrent != null ? mTrackInfoActivity.mCurrent.toString() : null);
            mTrackInfoActivity.mCurrent = GlobalTracksFilesIndex.fromString(json);
        } catch (Exception ex) {
            mTrackInfoActivity.mCurrent = null;
        }

        // Same round trip and same fallback to null as the track index above, under the waypoint
        // key.
        try {
            String json;
            json = mPreferences.getString(WaypointInfoActivity.CURRENT, mWaypointInfoActivity.mCurrent != null ? mWaypointInfoActivity.mCurrent.toString() : null);
            mWaypointInfoActivity.mCurrent = GlobalTracksFilesIndex.fromString(json);
        } catch (Exception ex) {
            mWaypointInfoActivity.mCurrent = null;
        }

        mTrackColorsActivity.mTrackColorsChanged = mPreferences.getBoolean(TrackColorsActivity.TRACK_COLORS_CHANGED, mTrackColorsActivity.mTrackColorsChanged);

        mTrackIconsActivity.mIconsChanged = mPreferences.getBoolean(TrackIconsActivity.ICONS_CHANGED, mTrackIconsActivity.mIconsChanged);

        mWaypointIconsActivity.mSymbolsChanged = mPreferences.getBoolean(WaypointIconsActivity.SYMBOLS_CHANGED, mWaypointIconsActivity.mSymbolsChanged);

        mTMSManagerActivity.mProviderChanged = mPreferences.getBoolean(TMSManagerActivity.PROVIDER_CHANGED, mTMSManagerActivity.mProviderChanged);

        mWMSManagerActivity.mProviderChanged = mPreferences.getBoolean(WMSManagerActivity.PROVIDER_CHANGED, mWMSManagerActivity.mProviderChanged);
        mWMSManagerActivity.mScrollbarPositionIndex = mPreferences.getInt(WMSManagerActivity.SCROLLBAR_POSITION_INDEX, mWMSManagerActivity.mScrollbarPositionIndex);
        mWMSManagerActivity.mScrollbarPositionTop = mPreferences.getInt(WMSManagerActivity.SCROLLBAR_POSITION_TOP, mWMSManagerActivity.mScrollbarPositionTop);

        mGraphActivity.mShowOptionsChanged = mPreferences.getBoolean(GraphActivity.SHOW_OPTIONS_CHANGED, mGraphActivity.mShowOptionsChanged);

        // Settings activity
        mSettingsActivity.mCanShowScaleBar = mPreferences.getBoolean(SettingsActivity.CAN_SHOW_SCALE_BAR, mSettingsActivity.mCanShowScaleBar);

        // Shared by the JSON blocks below. Each block parses only a non-empty string, because an
        // empty string is the getString default and means nothing was ever stored.
        String json;

        //noinspection DuplicatedCode
        json = mPreferences.getString(FileBrowserActivity.OPENED_FILES, "");
        // When nothing is stored, or when parsing throws JsonSyntaxException, the existing
        // ArrayList from the field initializer is kept unchanged.
        if (!json.equals("")) {
            // TypeToken captures the generic ArrayList<String> type, which a plain class literal
            // cannot express, so Gson builds a list of String elements.
            Type type = new TypeToken<ArrayList<String>>() {
            }.getType();
            try {
                mFileBrowserActivity.mOpenedFiles = gson.fromJson(json, type);
            } catch (JsonSyntaxException ignored) {
            }
        }

        mFileBrowserActivity.mOpeningFiles = mPreferences.getBoolean(FileBrowserActivity.OPENING_FILES, mFileBrowserActivity.mOpeningFiles);

        //noinspection DuplicatedCode
        json = mPreferences.getString(FileBrowserFragment.SETTINGS, "");
        if (!json.equals("")) {
            // The TypeToken fixes both the enum key type and the State value type, so Gson
            // rebuilds typed State objects in a ConcurrentHashMap instead of generic maps.
            Type type = new TypeToken<ConcurrentHashMap<FileBrowserFilterType, FileBrowserBaseFragment.State>>() {
            }.getType();
            try {
                mFileBrowserFragment.mSettings = gson.fromJson(json, type);
            } catch (JsonSyntaxException ignored) {
            }
        }

        mFileBrowserFragment.mNeedsReload = mPreferences.getBoolean(FileBrowserFragment.NEEDS_RELOAD, mFileBrowserFragment.mNeedsReload);

        //noinspection DuplicatedCode
        json = mPreferences.getString(FavoritesBrowserFragment.SCROLLBAR_POSITION, "");
        // saveState writes a null position as the JSON text null, and Gson parses that text back
        // to null, which matches the field's default.
        if (!json.equals("")) {
            Type type = new TypeToken<ScrollbarPosition>() {
            }.getType();
            try {
                mFavoritesBrowserFragment.mScrollbarPosition = gson.fromJson(json, type);
            } catch (JsonSyntaxException ignored) {
            }
        }

        mFavoritesBrowserFragment.mNeedsReload = mPreferences.getBoolean(FavoritesBrowserFragment.NEEDS_RELOAD, mFavoritesBrowserFragment.mNeedsReload);

        //noinspection DuplicatedCode
        json = mPreferences.getString(HistoryBrowserFragment.SCROLLBAR_POSITION, "");
        // Same handling as the favorites position: an empty string skips parsing, and malformed
        // JSON keeps the current value.
        if (!json.equals("")) {
            Type type = new TypeToken<ScrollbarPosition>() {
            }.getType();
            try {
                mHistoryBrowserFragment.mScrollbarPosition = gson.fromJson(json, type);
            } catch (JsonSyntaxException ignored) {
            }
        }

        mHistoryBrowserFragment.mNeedsReload = mPreferences.getBoolean(HistoryBrowserFragment.NEEDS_RELOAD, mHistoryBrowserFragment.mNeedsReload);

        mTMSTransparentProvider.mLoadedTiles = mPreferences.getInt(TMSTransparentProvider.LOADED_TILES, mTMSTransparentProvider.mLoadedTiles);
        mTMSTransparentProvider.mNotLoadedTiles = mPreferences.getInt(TMSTransparentProvider.NOT_LOADED_TILES, mTMSTransparentProvider.mNotLoadedTiles);
    }

    /**
     * Writes every persisted field through one editor and a single apply, key for key as loadState
     * reads them. Changes made in memory reach storage only when this runs.
     */
    public void saveState() {
        SharedPreferences.Editor editor = mPreferences.edit();

        // Base fields go into the same editor first, so base values and the values below are
        // committed together.
        super.saveStateBase(editor);

        // A fresh Gson instance is built on each save; it carries no state between calls.
        Gson gson = new GsonBuilder().create();

        editor.putBoolean(MainActivity.REOPEN_TRACK_FILES, mMainActivity.mReopenTrackFiles);
        editor.putBoolean(MainActivity.REDRAW_MARKERS, mMainActivity.mRedrawMarkers);
        editor.putBoolean(MainActivity.REDRAW_TRACKS, mMainActivity.mRedrawTracks);
        editor.putBoolean(MainActivity.RELOAD_WAYPOINT_NOTIFICATION, mMainActivity.mReloadWaypointNotification);
        editor.putBoolean(MainActivity.REGENERATE_GRAPHS, mMainActivity.mRegenerateGraphs);
        editor.putBoolean(MainActivity.REGENERATE_PREVIEWS, mMainActivity.mRegeneratePreviews);
        editor.putBoolean(MainActivity.RELOAD_TMS_MAP, mMainActivity.mReloadTMSMap);
        editor.putBoolean(MainActivity.RELOAD_WMS_MAP, mMainActivity.mReloadWMSMap);
        editor.putBoolean(MainActivity.RELOAD_OPENWEATHERMAP, mMainActivity.mReloadOpenweathermap);
        editor.putBoolean(MainActivity.RELOAD_GRAPH, mMainActivity.mReloadGraph);
        editor.putBoolean(MainActivity.REFRESH_TOOLBAR_ACTION_BUTTONS, mMainActivity.mRefreshToolbarActionButtons);
        editor.putBoolean(MainActivity.REFRESH_MAP_BUTTONS, mMainActivity.mRefreshMapButtons);
        editor.putBoolean(MainActivity.REFRESH_MAP_GESTURES, mMainActivity.mRefreshMapGestures);
        editor.putBoolean(MainActivity.HIDE_GRAPH, mMainActivity.mHideGraph);
        editor.putBoolean(MainActivity.HIDE_OFF_TRACK_WARNING, mMainActivity.mHideOffTrackWarning);
        editor.putBoolean(MainActivity.UPDATE_FOLLOW_GPS_ZOOM, mMainActivity.mUpdateFollowGPSZoom);
        editor.putBoolean(MainActivity.RESTART_APPLICATION_PRIVACY, mMainActivity.mRestartApplicationPrivacy);
        editor.putBoolean(MainActivity.RESTART_APPLICATION_LANGUAGE, mMainActivity.mRestartApplicationLanguage);
        editor.putBoolean(MainActivity.RESTART_APPLICATION_THEME, mMainActivity.mRestartApplicationTheme);
        // In SharedPreferences, putString with null acts as remove, so a null value here makes the
        // key absent and loadState later keeps its null default.
        editor.putString(MainActivity.RESTART_APPLICATION_IMPORT_SETTINGS, mMainActivity.mRestartApplicationImportSettings);
        editor.putBoolean(MainActivity.RESTART_APPLICATION_RESET_SETTINGS, mMainActivity.mRestartApplicationResetSettings);
        editor.putString(MainActivity.SET_NEW_LANGUAGE, mMainActivity.mSetNewLanguage);
        editor.putInt(MainActivity.SET_NEW_THEME, mMainActivity.mSetNewTheme);

        // A null index also removes the key, and on the next load the null default is passed to
        // fromString inside the try block.
        editor.putString(TrackInfoActivity.CURRENT, mTrackInfoActivity.mCurrent != null ? mTrackInfoActivity.mCurrent.toString() : null);
        editor.putString(WaypointInfoActivity.CURRENT, mWaypointInfoActivity.mCurrent != null ? mWaypointInfoActivity.mCurrent.toString() : null);
        editor.putBoolean(TrackColorsActivity.TRACK_COLORS_CHANGED, mTrackColorsActivity.mTrackColorsChanged);
        editor.putBoolean(TrackIconsActivity.ICONS_CHANGED, mTrackIconsActivity.mIconsChanged);
        editor.putBoolean(WaypointIconsActivity.SYMBOLS_CHANGED, mWaypointIconsActivity.mSymbolsChanged);
        editor.putBoolean(TMSManagerActivity.PROVIDER_CHANGED, mTMSManagerActivity.mProviderChanged);

        editor.putBoolean(WMSManagerActivity.PROVIDER_CHANGED, mWMSManagerActivity.mProviderChanged);
        editor.putInt(WMSManagerActivity.SCROLLBAR_POSITION_INDEX, mWMSManagerActivity.mScrollbarPositionIndex);
        editor.putInt(WMSManagerActivity.SCROLLBAR_POSITION_TOP, mWMSManagerActivity.mScrollbarPositionTop);

        editor.putBoolean(GraphActivity.SHOW_OPTIONS_CHANGED, mGraphActivity.mShowOptionsChanged);

        // Settings activity
        editor.putBoolean(SettingsActivity.CAN_SHOW_SCALE_BAR, mSettingsActivity.mCanShowScaleBar);

        // Lists, maps and positions are stored as JSON text, because SharedPreferences holds only
        // primitives, strings and string sets.
        editor.putString(FileBrowserActivity.OPENED_FILES, gson.toJson(mFileBrowserActivity.mOpenedFiles));
        editor.putBoolean(FileBrowserActivity.OPENING_FILES, mFileBrowserActivity.mOpeningFiles);

        editor.putString(FileBrowserFragment.SETTINGS, gson.toJson(mFileBrowserFragment.mSettings));
        editor.putBoolean(FileBrowserFragment.NEEDS_RELOAD, mFileBrowserFragment.mNeedsReload);

        // A null position is written as the JSON text null, which loadState turns back into null.
        editor.putString(FavoritesBrowserFragment.SCROLLBAR_POSITION, gson.toJson(mFavoritesBrowserFragment.mScrollbarPosition));
        editor.putBoolean(FavoritesBrowserFragment.NEEDS_RELOAD, mFavoritesBrowserFragment.mNeedsReload);

        editor.putString(HistoryBrowserFragment.SCROLLBAR_POSITION, gson.toJson(mHistoryBrowserFragment.mScrollbarPosition));
        editor.putBoolean(HistoryBrowserFragment.NEEDS_RELOAD, mHistoryBrowserFragment.mNeedsReload);

        editor.putInt(TMSTransparentProvider.LOADED_TILES, 0);
        editor.putInt(TMSTransparentProvider.NOT_LOADED_TILES, 0);

        editor.apply();
    }

    /**
     * Shorthand that always passes false to the one-argument overload.
     */
    public TracksFiles getCoreTracksFiles() {
        return getCoreTracksFiles(false);
    }

    /**
     * Shorthand that always passes false to the one-argument overload.
     */
    public TracksFiles getNavigableTracksFiles() {
        return getNavigableTracksFiles(false);
    }

    /**
     * Flags every browser holder except the caller's own, so the caller keeps its current view
     * while the others rebuild. Passing null or any other fragment flags all three, since
     * instanceof is false for both.
     */
    public void setNeedsReloadOtherFragments(Fragment fragment) {
        // The fragment classes are written with full names because the nested holders in this
        // class have the same simple names and would shadow them.
        if (!(fragment instanceof com.velsarel.android.app.gpxviewer.fragment.FileBrowserFragment)) {
            // The flag is set on whatever getInstance returns, which is this object unless the
            // singleton has been destroyed or replaced since.
            getInstance().mFileBrowserFragment.mNeedsReload = true;
        }

        if (!(fragment instanceof com.velsarel.android.app.gpxviewer.fragment.FavoritesBrowserFragment)) {
            getInstance().mFavoritesBrowserFragment.mNeedsReload = true;
        }

        if (!(fragment instanceof com.velsarel.android.app.gpxviewer.fragment.HistoryBrowserFragment)) {
            getInstance().mHistoryBrowserFragment.mNeedsReload = true;
        }
    }

    /**
     * Holds the main screen's pending flags and restart parameters. Every field except the two
     * HashSets is saved and restored; the sets exist only in memory.
     */
    public class MainActivity extends AppBaseState.MainBaseActivity {

        /**
         * Some keys have the MAIN_ACTIVITY prefix and some do not. The exact text is what gets
         * stored, so editing any of these strings makes previously saved values unreachable.
         */
        private static final String REOPEN_TRACK_FILES = "REOPEN_TRACK_FILES";
        private static final String REDRAW_MARKERS = ACTIVITY_MAIN_PREFERENCE_KEY + "_REDRAW_MARKERS";
        private static final String REDRAW_TRACKS = ACTIVITY_MAIN_PREFERENCE_KEY + "_REDRAW_TRACKS";
        private static final String RELOAD_WAYPOINT_NOTIFICATION = ACTIVITY_MAIN_PREFERENCE_KEY + "_RELOAD_WAYPOINT_NOTIFIACTION";
        private static final String REGENERATE_GRAPHS = ACTIVITY_MAIN_PREFERENCE_KEY + "_REGENERATE_GRAPHS";
        private static final String REGENERATE_PREVIEWS = ACTIVITY_MAIN_PREFERENCE_KEY + "_REGENERATE_PREVIEWS";
        private static final String RELOAD_TMS_MAP = ACTIVITY_MAIN_PREFERENCE_KEY + "_RELOAD_TMS_MAP";
        private static final String RELOAD_WMS_MAP = ACTIVITY_MAIN_PREFERENCE_KEY + "_RELOAD_WMS_MAP";
        private static final String RELOAD_OPENWEATHERMAP = ACTIVITY_MAIN_PREFERENCE_KEY + "_RELOAD_OPENWEATHERMAP";
        private static final String RELOAD_GRAPH = ACTIVITY_MAIN_PREFERENCE_KEY + "_RELOAD_GRAPH";
        private static final String REFRESH_TOOLBAR_ACTION_BUTTONS = "REFRESH_TOOLBAR_ACTION_BUTTONS";
        private static final String REFRESH_MAP_BUTTONS = "REFRESH_MAP_BUTTONS";
        private static final String REFRESH_MAP_GESTURES = "REFRESH_MAP_GESTURES";
        private static final String HIDE_GRAPH = ACTIVITY_MAIN_PREFERENCE_KEY + "_HIDE_GRAPH";
        private static final String HIDE_OFF_TRACK_WARNING = ACTIVITY_MAIN_PREFERENCE_KEY + "_HIDE_OFF_TRACK_WARNING";
        private static final String UPDATE_FOLLOW_GPS_ZOOM = ACTIVITY_MAIN_PREFERENCE_KEY + "_UPDATE_FOLLOW_GPS_ZOOM";
        private static final String RESTART_APPLICATION_PRIVACY = ACTIVITY_MAIN_PREFERENCE_KEY + "_RESTART_APPLICATION_PRIVACY";
        private static final String RESTART_APPLICATION_LANGUAGE = ACTIVITY_MAIN_PREFERENCE_KEY + "_RESTART_APPLICATION_LANGUAGE";
        private static final String RESTART_APPLICATION_THEME = "RESTART_APPLICATION_THEME";
        private static final String RESTART_APPLICATION_IMPORT_SETTINGS = "RESTART_APPLICATION_IMPORT_SETTINGS";
        private static final String RESTART_APPLICATION_RESET_SETTINGS = "RESTART_APPLICATION_RESET_SETTINGS";
        private static final String SET_NEW_LANGUAGE = ACTIVITY_MAIN_PREFERENCE_KEY + "_SET_NEW_LANGUAGE";
        private static final String SET_NEW_THEME = ACTIVITY_MAIN_PREFERENCE_KEY + "_SET_NEW_THEME";

        public boolean mReopenTrackFiles = false;
        public boolean mRedrawMarkers = false;
        public boolean mRedrawTracks = false;
        public boolean mReloadWaypointNotification = false;
        public boolean mRegenerateGraphs = false;
        public boolean mRegeneratePreviews = false;
        public boolean mReloadTMSMap = false;
        public boolean mReloadWMSMap = false;
        public boolean mReloadOpenweathermap = false;
        public boolean mReloadGraph = false;
        public boolean mRefreshToolbarActionButtons = false;
        public boolean mRefreshMapButtons = false;
        public boolean mRefreshMapGestures = false;
        public boolean mHideGraph = false;
        public boolean mHideOffTrackWarning = false;
        public boolean mUpdateFollowGPSZoom = false;
        public boolean mRestartApplicationPrivacy = false;
        public boolean mRestartApplicationLanguage = false;
        public boolean mRestartApplicationTheme = false;
        public String mRestartApplicationImportSettings = null;
        public boolean mRestartApplicationResetSettings = false;
        /**
         * An empty string is the unset default; loadState keeps it when no value is stored.
         */
        public String mSetNewLanguage = "";
        /**
         * -1 is the unset default; any stored int replaces it.
         */
        public int mSetNewTheme = -1;

        /**
         * Stays null until the first add and is never persisted, so code reading these sets must
         * handle null.
         */
        public HashSet<Track> mTracksToClear = null;
        public HashSet<Waypoint> mWaypointsToClear = null;

        public MainActivity() {
        }

        /**
         * The set is allocated on first use; a Track already in it is not added twice, following
         * its equals and hashCode.
         */
        public void addTrackToClear(Track track) {
            HashSet<Track> tracks = mTracksToClear;
            if (tracks == null) {
                tracks = new HashSet<>();
                mTracksToClear = tracks;
            }

            tracks.add(track);
        }

        /**
         * Same lazy allocation and duplicate handling as addTrackToClear, for waypoints.
         */
        public void addWaypointToClear(Waypoint waypoint) {
            HashSet<Waypoint> waypoints = mWaypointsToClear;
            if (waypoints == null) {
                waypoints = new HashSet<>();
                mWaypointsToClear = waypoints;
            }

            waypoints.add(waypoint);
        }
    }

    /**
     * Holds one GlobalTracksFilesIndex, saved as its toString text and restored through
     * fromString, with null when absent or unparsable.
     */
    public class TrackInfoActivity {

        private static final String CURRENT = ACTIVITY_TRACK_INFO_PREFERENCE_KEY + "_CURRENT";

        public GlobalTracksFilesIndex mCurrent = null;
    }

    public class WaypointInfoActivity {

        private static final String CURRENT = ACTIVITY_WAYPOINT_INFO_PREFERENCE_KEY + "_CURRENT";

        public GlobalTracksFilesIndex mCurrent = null;
    }

    public class TrackColorsActivity extends AppBaseState.TrackColorsBaseActivity {

        private static final String TRACK_COLORS_CHANGED = ACTIVITY_TRACK_COLORS_PREFERENCE_KEY + "_COLORS_CHANGED";

        public boolean mTrackColorsChanged = false;
    }

    public class TrackIconsActivity {

        private static final String ICONS_CHANGED = ACTIVITY_TRACK_ICONS_PREFERENCE_KEY + "_ICONS_CHANGED";

        public boolean mIconsChanged = false;
    }

    public class WaypointIconsActivity {

        private static final String SYMBOLS_CHANGED = ACTIVITY_WAYPOINT_ICONS_PREFERENCE_KEY + "_SYMBOLS_CHANGED";

        public boolean mSymbolsChanged = false;
    }

    public class TMSManagerActivity {

        private static final String PROVIDER_CHANGED = ACTIVITY_TMS_MANAGER_PREFERENCE_KEY + "_PROVIDER_CHANGED";

        public boolean mProviderChanged = false;
    }

    public class WMSManagerActivity {

        private static final String PROVIDER_CHANGED = ACTIVITY_WMS_MANAGER_PREFERENCE_KEY + "_PROVIDER_CHANGED";
        private static final String SCROLLBAR_POSITION_INDEX = ACTIVITY_WMS_MANAGER_PREFERENCE_KEY + "_SCROLLBAR_POSITION_INDEX";
        private static final String SCROLLBAR_POSITION_TOP = ACTIVITY_WMS_MANAGER_PREFERENCE_KEY + "_SCROLLBAR_POSITION_TOP";

        public boolean mProviderChanged = false;
        public int mScrollbarPositionIndex = 0;
        public int mScrollbarPositionTop = 0;
    }

    public class GraphActivity {

        private static final String SHOW_OPTIONS_CHANGED = ACTIVITY_GRAPH_PREFERENCE_KEY + "_SHOW_OPTIONS_CHANGED";

        public boolean mShowOptionsChanged = false;
    }

    /**
     * CAN_SHOW_SCALE_BAR has no prefix and is not removed by clearState, so its value persists
     * across destroyInstance.
     */
    public class SettingsActivity {

        private static final String CAN_SHOW_SCALE_BAR = "CAN_SHOW_SCALE_BAR";

        public boolean mCanShowScaleBar = false;
    }

    public class FileBrowserActivity {

        private static final String OPENED_FILES = ACTIVITY_FILE_BROWSER_PREFERENCE_KEY + "_OPENED_FILES";
        private static final String OPENING_FILES = ACTIVITY_FILE_BROWSER_PREFERENCE_KEY + "_OPENING_FILES";

        /**
         * Saved and restored like the other flags, and removed by clearState.
         */
        public boolean mOpeningFiles = false;

        public ArrayList<String> mOpenedFiles = new ArrayList<>();

        /**
         * Exact string comparison by linear scan, so the same file written in another form, such
         * as with a trailing slash, does not match.
         */
        public boolean isFileOpened(String filePath) {
            return mOpenedFiles.contains(filePath);
        }

        /**
         * With append, the given paths are added after the existing ones and duplicates are kept.
         * Otherwise the caller's list object itself becomes the field, so later changes to that
         * list also show here.
         */
        public void setOpenedFiles(ArrayList<String> openedFiles, boolean append) {
            if (append) {
                mOpenedFiles.addAll(openedFiles);
            } else {
                mOpenedFiles = openedFiles;
            }

            // Any non-empty result, whether from append or replace, flags all three browser
            // holders for reload; an empty replacement leaves the flags as they are.
            if (mOpenedFiles.size() > 0) {
                AppState state = AppState.this;
                state.mFileBrowserFragment.mNeedsReload = true;
                state.mHistoryBrowserFragment.mNeedsReload = true;
                state.mFavoritesBrowserFragment.mNeedsReload = true;
            }

            // One timestamp for the whole call. Every path in mOpenedFiles gets it, including ones
            // added earlier: with [a] stored and [b] appended, both a and b receive this time.
            long currentTime = System.currentTimeMillis();
            // Locks the AppSettings singleton while its history map is changed, so other code that
            // synchronizes on it sees the updates and the trim as one step.
            synchronized (AppSettings.getInstance()) {
                for (int i = 0; i < mOpenedFiles.size(); i++) {
                    // Removing before put re-inserts the key instead of updating it in place,
                    // which matters for a map that keeps insertion order.
                    AppSettings.getInstance().mHistoryFiles.remove(mOpenedFiles.get(i));
                    AppSettings.getInstance().mHistoryFiles.put(mOpenedFiles.get(i), currentTime);
                }

                // Drops entries from the start of iteration until at most 300 remain; with 302
                // entries, the first two in iteration order are removed.
                Iterator<Map.Entry<String, Long>> it = AppSettings.getInstance().mHistoryFiles.entrySet().iterator();
                while (it.hasNext() && AppSettings.getInstance().mHistoryFiles.size() > 300) {
                    it.next();
                    it.remove();
                }
            }

        }

        /**
         * Only the first occurrence of oldPath is replaced, and nothing changes if it is absent.
         * The AppSettings history keeps the old path.
         */
        public void changePathOpenedFile(String oldPath, String newPath) {
            int index = mOpenedFiles.indexOf(oldPath);
            if (index > -1) {
                mOpenedFiles.set(index, newPath);
            }
        }
    }

    /**
     * Per-filter browser state keyed by FileBrowserFilterType, created on demand by getSettings
     * and saved as one JSON map.
     */
    public class FileBrowserFragment {

        private static final String SETTINGS = FRAGMENT_FILE_BROWSER_PREFERENCE_KEY + "_SETTINGS";
        private static final String NEEDS_RELOAD = FRAGMENT_FILE_BROWSER_PREFERENCE_KEY + "_NEEDS_RELOAD";

        public ConcurrentHashMap<FileBrowserFilterType, FileBrowserBaseFragment.State> mSettings = new ConcurrentHashMap<>();
        /**
         * Starts true, so a rebuilt instance with no stored value makes the browser load its list.
         */
        public boolean mNeedsReload = true;

        /**
         * Creates and stores a default State the first time a filter type is requested, so later
         * calls for that type return the same object. ConcurrentHashMap rejects null keys, so the
         * filter type must not be null.
         */
        public FileBrowserBaseFragment.State getSettings(FileBrowserFilterType fileBrowserFilterType) {
            if (!mSettings.containsKey(fileBrowserFilterType)) {
                mSettings.put(fileBrowserFilterType, new FileBrowserBaseFragment.State());
            }

            return mSettings.get(fileBrowserFilterType);
        }

        /**
         * Changing directory also clears the per-directory scroll positions and any search
         * results. mSearchedItems goes back to null, so a null check afterwards reports no active
         * search.
         */
        public void setCurrentDir(FileBrowserFilterType fileBrowserFilterType, File currentDir) {
            getSettings(fileBrowserFilterType).setCurrentDir(currentDir);
            getSettings(fileBrowserFilterType).mScrollbarPositions.clear();

            if (getSettings(fileBrowserFilterType).mSearchedItems != null) {
                getSettings(fileBrowserFilterType).mSearchedItems.clear();
                getSettings(fileBrowserFilterType).mSearchedItems = null;
            }
        }

        /**
         * new File only wraps the path text and does not touch the file system, so the path does
         * not have to exist.
         */
        public void setCurrentDir(FileBrowserFilterType fileBrowserFilterType, String currentDirPath) {
            setCurrentDir(fileBrowserFilterType, new File(currentDirPath));
        }

        /**
         * Returns the absolute form, so a relative stored directory is resolved against the
         * process working directory; returns null when no directory has been set.
         */
        public String getCurrentDirPath(FileBrowserFilterType fileBrowserFilterType) {
            if (getSettings(fileBrowserFilterType).getCurrentDir() != null) {
                return getSettings(fileBrowserFilterType).getCurrentDir().getAbsolutePath();
            } else {
                return null;
            }
        }
    }

    public class FavoritesBrowserFragment {

        /**
         * The scroll key uses the FAVORITES_BROWSER prefix and the reload key uses FAVORITES; both
         * are stored exactly as written.
         */
        private static final String SCROLLBAR_POSITION = FRAGMENT_FAVORITES_BROWSER_PREFERENCE_KEY + "_SCROLLBAR_POSITION";
        private static final String NEEDS_RELOAD = FRAGMENT_FAVORITES_PREFERENCE_KEY + "_NEEDS_RELOAD";

        /**
         * Null means no position has been saved, and that null is also what a stored JSON null
         * parses back to.
         */
        public ScrollbarPosition mScrollbarPosition = null;
        public boolean mNeedsReload = true;
    }

    public class HistoryBrowserFragment {

        /**
         * As in the favorites holder, the scroll key and the reload key use different prefixes.
         */
        private static final String SCROLLBAR_POSITION = FRAGMENT_HISTORY_BROWSER_PREFERENCE_KEY + "_SCROLLBAR_POSITION";
        private static final String NEEDS_RELOAD = FRAGMENT_HISTORY_PREFERENCE_KEY + "_NEEDS_RELOAD";

        public ScrollbarPosition mScrollbarPosition = null;
        public boolean mNeedsReload = true;
    }

    public class TMSTransparentProvider {

        private static final String LOADED_TILES = PROVIDER_TMS_ACTIVITY_PREFERENCE_KEY + "_LOADED_TILES";
        private static final String NOT_LOADED_TILES = PROVIDER_TMS_ACTIVITY_PREFERENCE_KEY + "_NOT_LOADED_TILES";

        public int mLoadedTiles = 0;
        public int mNotLoadedTiles = 0;
    }

    /**
     * In-memory caches only: the two maps hold byte buffers, keyed by an integer or by a string.
     * This class never saves, loads or clears them.
     */
    public class Caching {
        public ConcurrentHashMap<Integer, ByteArrayOutputStream> mHueMarkerBitmaps = new ConcurrentHashMap<>();
        public ConcurrentHashMap<String, ByteArrayOutputStream> mCachedBitmaps = new ConcurrentHashMap<>();
        public Bitmap mDefaultMarkerBitmap = null;
        public Bitmap mBlackDirectionMarkerBitmap = null;
        public Bitmap mWhiteDirectionMarkerBitmap = null;
    }

    /**
     * Holds no fields. Each call applies the requested consent setting right away, and nothing is
     * saved by saveState.
     */
    public class Privacy {

        //region FIREBASE ANALYTICS
        public void enableFirebaseAnalytics(Context context, boolean enable) {
            // The analytics instance is looked up on every call using the given context, and no
            // reference to it is kept in this class.
            FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(enable);
        }
        //endregion FIREBASE ANALYTICS

        //region FIREBASE CRASHLYTICS
        public void enableFirebaseCrashlytics(Context context, boolean enable) {
            // The context is only checked here; the Crashlytics instance is obtained without it.
            Objects.requireNonNull(context);

            FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
            // Crashlytics keeps this setting across app launches, so one call with false keeps
            // collection off until it is enabled again.
            firebaseCrashlytics.setCrashlyticsCollectionEnabled(enable);
        }
        //endregion FIREBASE CRASHLYTICS
    }
}
