/*
 * Upgrades the SharedPreferences store written by earlier app versions so that its keys, value
 * types and value encodings match what the current settings expect. fixOldSettings reads the
 * stored last version code and passes it to the base class's upgrade step first. It then runs two
 * passes. The first moves values from old key names to new ones wherever an old key is still
 * present. The second runs only for stores saved by an earlier version and applies, oldest first,
 * every version-gated rewrite whose threshold is above the stored code. Most steps commit as they
 * go, so a later step that reads mPreferences sees what an earlier step wrote; the public fields
 * supply the fallback value for each read.
 */
package com.velsarel.android.app.gpxviewer.preference;
import android.content.SharedPreferences;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.enumeration.ElevationUnits;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserSortType;
import com.velsarel.android.app.gpxviewer.enumeration.TMSMapType;
import com.velsarel.android.app.gpxviewer.enumeration.TimeZoneType;
import com.velsarel.android.app.gpxviewer.enumeration.WaypointNotificationVoiceNotificationType;
import com.velsarel.android.app.gpxviewer.model.CustomTMSProvider;
import com.velsarel.android.app.gpxviewer.model.ToolbarActionButtonBase;
import com.velsarel.android.app.gpxviewer.util.DiskCacheBase;
import com.velsarel.android.app.gpxviewer.util.FileSystem;

import java.io.File;
import java.util.ArrayList;

import unnamed.FragmentTransactionHelper;
import unnamed.IndexedKeyBuilder;

/**
 * Relies on mPreferences and fixOldSettingsBase from AppBaseSettings. The public fields double as
 * the default values passed to every preference read during migration.
 */
public class AppSettings extends AppBaseSettings {
    /**
     * Assigned 43 or 42 during migration when an old grip-left key is found. The cumulative pass
     * compares against the local code read from preferences, not against this field.
     */
    public int mApplicationLastVersionCode;
    public ElevationUnits mElevationUnits;
    public boolean mEnableCrashlytics;
    public FileBrowserSortType mFileBrowserSort;
    public boolean mMoveToTrack;
    public boolean mRateDialogShown;
    public boolean mRotateMap;
    public String mScreenshotsDir;
    public boolean mShowCrosshairs;
    public boolean mShowFlickrPhotos;
    public boolean mShowMarkers;
    public boolean mShowToolbar;
    public boolean mShowTrackName;
    public boolean mShowTrackPreview;
    /**
     * Held as an int. Stores older than version 57 kept a boolean under the same key, which
     * migration turns into 0 or 15.
     */
    public int mSmoothTrackData;
    public boolean mSpeedInGraph;
    public TMSMapType mTMSMapType;
    /**
     * Fallback when the old online-map provider key is copied. It is also compared by the
     * provider-trimming steps against the ranges of removed entries.
     */
    public int mTMSProviderId;
    public TimeZoneType mTimeZoneType;
    /**
     * Its size is only the fallback count for the old colour count key. That key's presence is
     * checked first, so the stored count is what normally drives the copy loop.
     */
    public ArrayList<Integer> mTrackColors;
    public boolean mTrackColorsGripLeft;
    public boolean mTrackInfoShowFileInfo;
    public boolean mTrackOutline;
    /**
     * Fallback for the old float width. For stores older than version 78 it is also written over
     * whatever width was stored.
     */
    public int mTrackWidth;
    public String mTracksDir;
    public boolean mTransparentMarkers;
    public boolean mWaypointNotification;
    public boolean mWaypointNotificationAutoHide;
    public float mWaypointNotificationDistance;
    public boolean mWaypointNotificationVoiceNotificationSound;
    public WaypointNotificationVoiceNotificationType mWaypointNotificationVoiceNotificationType;

    /**
     * Every step in the first pass is guarded by contains() on the old key. A store that never had
     * that key, or has already moved it, is therefore left alone by that step.
     */
    private void fixOldSettings() {

        // -1 marks a store with no recorded version, such as a first run; that value makes the
        // whole cumulative pass below skip.
        int lastVersionCode = mPreferences.getInt("SETTINGS_APPLICATION_LAST_VERSION_CODE", -1);

        // The base class receives the same code and runs its own upgrade before any step here.
        super.fixOldSettingsBase(lastVersionCode);

        // One editor is shared by most steps. Steps that need their writes visible to later reads
        // commit on it straight away and then keep using it for the next batch.
        SharedPreferences.Editor editor = mPreferences.edit();
        // Parses and reserializes the JSON string stored for each TMS provider.
        Gson gson = new GsonBuilder().create();

        // --- MAIN

        if (mPreferences.contains("SETTINGS_TRACK_ROUTE_INFO_SHOW_FILE_INFO")) {
            // Passes the new key, the value read under the old key (falling back to the current
            // field) and the old key. Every boolean key change below uses the same call shape.
            FragmentTransactionHelper.renameBoolean(editor,
                    "SETTINGS_TRACK_INFO_SHOW_FILE_INFO",
                    mPreferences.getBoolean("SETTINGS_TRACK_ROUTE_INFO_SHOW_FILE_INFO", mTrackInfoShowFileInfo),
                    "SETTINGS_TRACK_ROUTE_INFO_SHOW_FILE_INFO");
        }

        // This old name and the one in the next block both feed SETTINGS_TRACK_COLORS_GRIP_LEFT.
        // When both exist, the second block hands its value over last.
        if (mPreferences.contains("SETTINGS_TRACKS_COLORS_GRIP_LEFT")) {
            FragmentTransactionHelper.renameBoolean(editor,
                    "SETTINGS_TRACK_COLORS_GRIP_LEFT",
                    mPreferences.getBoolean("SETTINGS_TRACKS_COLORS_GRIP_LEFT", mTrackColorsGripLeft),
                    "SETTINGS_TRACKS_COLORS_GRIP_LEFT");
            // Only the field changes here; lastVersionCode, which gates the cumulative pass, keeps
            // the value read from the store.
            mApplicationLastVersionCode = 43;
        }

        if (mPreferences.contains("SETTINGS_TRACKS_ROUTES_COLORS_GRIP_LEFT")) {
            FragmentTransactionHelper.renameBoolean(editor,
                    "SETTINGS_TRACK_COLORS_GRIP_LEFT",
                    mPreferences.getBoolean("SETTINGS_TRACKS_ROUTES_COLORS_GRIP_LEFT", mTrackColorsGripLeft),
                    "SETTINGS_TRACKS_ROUTES_COLORS_GRIP_LEFT");
            // Runs after the block above, so if both old keys exist the field ends at 42.
            mApplicationLastVersionCode = 42;
        }

        // String values are copied with put and remove on the shared editor, then committed so the
        // new key is visible to later reads.
        if (mPreferences.contains("SETTINGS_FILE_BROWSER_TRACKS_ROUTES_DIR")) {
            editor.putString(
                    "SETTINGS_FILE_BROWSER_TRACKS_DIR",
                    mPreferences.getString("SETTINGS_FILE_BROWSER_TRACKS_ROUTES_DIR", mTracksDir));
            editor.remove("SETTINGS_FILE_BROWSER_TRACKS_ROUTES_DIR");

            editor.commit();
        }

        // Marker visibility moves to a waypoint-named key, using the same boolean pattern.
        if (mPreferences.contains("SETTINGS_TRACK_ROUTE_SHOW_MARKERS")) {
            FragmentTransactionHelper.renameBoolean(editor,
                    "SETTINGS_WAYPOINT_SHOW_MARKERS",
                    mPreferences.getBoolean("SETTINGS_TRACK_ROUTE_SHOW_MARKERS", mShowMarkers),
                    "SETTINGS_TRACK_ROUTE_SHOW_MARKERS");
        }

        if (mPreferences.contains("SETTINGS_TRACK_ROUTE_TRANSPARENT_MARKERS")) {
            FragmentTransactionHelper.renameBoolean(editor,
                    "SETTINGS_TRACK_TRANSPARENT_MARKERS",
                    mPreferences.getBoolean("SETTINGS_TRACK_ROUTE_TRANSPARENT_MARKERS", mTransparentMarkers),
                    "SETTINGS_TRACK_ROUTE_TRANSPARENT_MARKERS");
        }

        if (mPreferences.contains("SETTINGS_TRACK_ROUTE_MOVE_TO_TRACK_ROUTE")) {
            FragmentTransactionHelper.renameBoolean(editor,
                    "SETTINGS_TRACK_MOVE_TO_TRACK",
                    mPreferences.getBoolean("SETTINGS_TRACK_ROUTE_MOVE_TO_TRACK_ROUTE", mMoveToTrack),
                    "SETTINGS_TRACK_ROUTE_MOVE_TO_TRACK_ROUTE");
        }

        // Drops the doubled TRACK_ROUTE wording; the value and its fallback are carried over
        // unchanged.
        if (mPreferences.contains("SETTINGS_TRACK_ROUTE_SHOW_TRACK_ROUTE_PREVIEW")) {
            FragmentTransactionHelper.renameBoolean(editor,
                    "SETTINGS_TRACK_SHOW_PREVIEW",
                    mPreferences.getBoolean("SETTINGS_TRACK_ROUTE_SHOW_TRACK_ROUTE_PREVIEW", mShowTrackPreview),
                    "SETTINGS_TRACK_ROUTE_SHOW_TRACK_ROUTE_PREVIEW");
        }

        if (mPreferences.contains("SETTINGS_TRACK_ROUTE_SPEED_IN_GRAPH")) {
            FragmentTransactionHelper.renameBoolean(editor,
                    "SETTINGS_TRACK_SPEED_IN_GRAPH",
                    mPreferences.getBoolean("SETTINGS_TRACK_ROUTE_SPEED_IN_GRAPH", mSpeedInGraph),
                    "SETTINGS_TRACK_ROUTE_SPEED_IN_GRAPH");
        }

        // This old key has no successor and is simply removed.
        if (mPreferences.contains("SETTINGS_TRACK_ROUTE_TIME_IN_GRAPH")) {
            editor.remove("SETTINGS_TRACK_ROUTE_TIME_IN_GRAPH");

            editor.commit();
        }

        if (mPreferences.contains("SETTINGS_TRACK_ROUTE_WIDTH")) {
            // The old width was stored as a float and the new one is an int. The cast truncates,
            // so a stored 4.7 becomes 4.
            editor.putInt(
                    "SETTINGS_TRACK_WIDTH",
                    (int) mPreferences.getFloat("SETTINGS_TRACK_ROUTE_WIDTH", mTrackWidth));
            editor.remove("SETTINGS_TRACK_ROUTE_WIDTH");

            editor.commit();
        }

        if (mPreferences.contains("SETTINGS_TRACK_ROUTE_OUTLINE")) {
            FragmentTransactionHelper.renameBoolean(editor,
                    "SETTINGS_TRACK_OUTLINE",
                    mPreferences.getBoolean("SETTINGS_TRACK_ROUTE_OUTLINE", mTrackOutline),
                    "SETTINGS_TRACK_ROUTE_OUTLINE");
        }

        if (mPreferences.contains("SETTINGS_TRACK_ROUTE_COLORS_COUNT")) {
            // The count is read first because it bounds the loop that moves each indexed colour.
            // The count key itself is renamed in the same batch.
            int trackColorsCount = mPreferences.getInt("SETTINGS_TRACK_ROUTE_COLORS_COUNT", mTrackColors.size());

            editor.putInt("SETTINGS_TRACK_COLORS_COUNT", trackColorsCount);
            editor.remove("SETTINGS_TRACK_ROUTE_COLORS_COUNT");

            for (int i = 0; i < trackColorsCount; i++) {
                // The new key comes from IndexedKeyBuilder while the old key is plain
                // concatenation of prefix and index. An index missing from the old store is
                // written as -1.
                editor.putInt(IndexedKeyBuilder.buildKey(i, "SETTINGS_TRACK_COLOR"), mPreferences.getInt("SETTINGS_TRACK_ROUTE_COLOR" + i, -1));
                editor.remove("SETTINGS_TRACK_ROUTE_COLOR" + i);
            }

            editor.commit();
        }

        // Track-name visibility moves to a key without the ROUTE part.
        if (mPreferences.contains("SETTINGS_USER_INTERFACE_SHOW_TRACK_ROUTE_NAME")) {
            FragmentTransactionHelper.renameBoolean(editor,
                    "SETTINGS_USER_INTERFACE_SHOW_TRACK_NAME",
                    mPreferences.getBoolean("SETTINGS_USER_INTERFACE_SHOW_TRACK_ROUTE_NAME", mShowTrackName),
                    "SETTINGS_USER_INTERFACE_SHOW_TRACK_ROUTE_NAME");
        }

        // The camera-rotation flag becomes the map-rotation flag. The version 165 step below reads
        // the new key.
        if (mPreferences.contains("SETTINGS_ROTATE_CAMERA")) {
            FragmentTransactionHelper.renameBoolean(editor,
                    "SETTINGS_ROTATE_MAP",
                    mPreferences.getBoolean("SETTINGS_ROTATE_CAMERA", mRotateMap),
                    "SETTINGS_ROTATE_CAMERA");
        }

        // The selected provider id moves to its new key with its value unchanged.
        if (mPreferences.contains("SETTINGS_MAP_ONLINE_MAP_PROVIDER")) {
            editor.putInt(
                    "SETTINGS_MAP_TMS_PROVIDER_ID",
                    mPreferences.getInt("SETTINGS_MAP_ONLINE_MAP_PROVIDER", mTMSProviderId));
            editor.remove("SETTINGS_MAP_ONLINE_MAP_PROVIDER");

            editor.commit();
        }

        // A separate editor batches the count and every provider entry and commits them together.
        // The count it writes is the one the cumulative provider steps read later.
        if (mPreferences.contains("SETTINGS_ONLINE_MAP_PROVIDERS_COUNT")) {
            SharedPreferences.Editor editor2 = mPreferences.edit();
            int onlineMapProvidersCount = mPreferences.getInt("SETTINGS_ONLINE_MAP_PROVIDERS_COUNT", 0);

            editor2.putInt("SETTINGS_TMS_PROVIDERS_COUNT", onlineMapProvidersCount);
            editor2.remove("SETTINGS_ONLINE_MAP_PROVIDERS_COUNT");

            if (onlineMapProvidersCount > 0) {
                for (int i = 0; i < onlineMapProvidersCount; i++) {
                    // Missing old entries are carried over as empty strings. A count of zero or
                    // less moves no entries but still renames the count key.
                    editor2.putString(IndexedKeyBuilder.buildKey(i, "SETTINGS_TMS_PROVIDER"), mPreferences.getString("SETTINGS_ONLINE_MAP_PROVIDER" + i, ""));
                    editor2.remove("SETTINGS_ONLINE_MAP_PROVIDER" + i);
                }
            }

            editor2.commit();
        }

        // Enum settings are stored as ordinals, so the old int moves unchanged and the current
        // field's ordinal serves as the fallback.
        if (mPreferences.contains("SETTINGS_MAP_TYPE")) {
            editor.putInt(
                    "SETTINGS_TMS_MAP_TYPE",
                    mPreferences.getInt("SETTINGS_MAP_TYPE", mTMSMapType.ordinal()));
            editor.remove("SETTINGS_MAP_TYPE");

            editor.commit();
        }

        // Same ordinal move as the map type, for the time zone setting.
        if (mPreferences.contains("SETTINGS_UNITS_TIME_ZONE")) {
            editor.putInt(
                    "SETTINGS_UNITS_TIME_ZONE_TYPE",
                    mPreferences.getInt("SETTINGS_UNITS_TIME_ZONE", mTimeZoneType.ordinal()));
            editor.remove("SETTINGS_UNITS_TIME_ZONE");

            editor.commit();
        }

        // The action-bar visibility flag becomes the toolbar visibility flag.
        if (mPreferences.contains("SETTINGS_USER_INTERFACE_SHOW_ACTIONBAR")) {
            FragmentTransactionHelper.renameBoolean(editor,
                    "SETTINGS_USER_INTERFACE_SHOW_TOOLBAR",
                    mPreferences.getBoolean("SETTINGS_USER_INTERFACE_SHOW_ACTIONBAR", mShowToolbar),
                    "SETTINGS_USER_INTERFACE_SHOW_ACTIONBAR");
        }

        // Same string move as the tracks directory, for the screenshots directory.
        if (mPreferences.contains("SETTINGS_FILE_BROWSER_MAP_IMAGES_DIR")) {
            editor.putString(
                    "SETTINGS_FILE_BROWSER_SCREENSHOTS_DIR",
                    mPreferences.getString("SETTINGS_FILE_BROWSER_MAP_IMAGES_DIR", mScreenshotsDir));
            editor.remove("SETTINGS_FILE_BROWSER_MAP_IMAGES_DIR");

            editor.commit();
        }

        // Removed with no replacement.
        if (mPreferences.contains("SETTINGS_OPENWEATHERMAP")) {
            editor.remove("SETTINGS_OPENWEATHERMAP");

            editor.commit();
        }

        // Crosshair visibility moves to the plural key name.
        if (mPreferences.contains("SETTINGS_USER_INTERFACE_SHOW_CROSSHAIR")) {
            FragmentTransactionHelper.renameBoolean(editor,
                    "SETTINGS_USER_INTERFACE_SHOW_CROSSHAIRS",
                    mPreferences.getBoolean("SETTINGS_USER_INTERFACE_SHOW_CROSSHAIR", mShowCrosshairs),
                    "SETTINGS_USER_INTERFACE_SHOW_CROSSHAIR");
        }

        // Both graph-time keys are removed without any replacement.
        if (mPreferences.contains("SETTINGS_TRACK_TIME_IN_GRAPH")) {
            editor.remove("SETTINGS_TRACK_TIME_IN_GRAPH");

            editor.commit();
        }

        if (mPreferences.contains("SETTINGS_TRACK_EXACT_TIME_IN_GRAPH")) {
            editor.remove("SETTINGS_TRACK_EXACT_TIME_IN_GRAPH");

            editor.commit();
        }

        if (mPreferences.contains("SETTINGS_USER_INTERFACE_SHOW_CROSSHAIR")) {
            FragmentTransactionHelper.renameBoolean(editor,
                    "SETTINGS_USER_INTERFACE_SHOW_CROSSHAIRS",
                    mPreferences.getBoolean("SETTINGS_USER_INTERFACE_SHOW_CROSSHAIR", mShowCrosshairs),
                    "SETTINGS_USER_INTERFACE_SHOW_CROSSHAIR");
        }

        // Waypoint notification settings move from a WAYPOINT_WAYPOINT prefix to a GPS_WAYPOINT
        // prefix. Booleans go through renameBoolean, while the float distance and the int voice
        // type are copied and removed directly.
        if (mPreferences.contains("SETTINGS_WAYPOINT_WAYPOINT_NOTIFICATION")) {
            FragmentTransactionHelper.renameBoolean(editor,
                    "SETTINGS_GPS_WAYPOINT_NOTIFICATION",
                    mPreferences.getBoolean("SETTINGS_WAYPOINT_WAYPOINT_NOTIFICATION", mWaypointNotification),
                    "SETTINGS_WAYPOINT_WAYPOINT_NOTIFICATION");
        }

        if (mPreferences.contains("SETTINGS_WAYPOINT_WAYPOINT_NOTIFICATION_AUTO_HIDE")) {
            FragmentTransactionHelper.renameBoolean(editor,
                    "SETTINGS_GPS_WAYPOINT_NOTIFICATION_AUTO_HIDE",
                    mPreferences.getBoolean("SETTINGS_WAYPOINT_WAYPOINT_NOTIFICATION_AUTO_HIDE", mWaypointNotificationAutoHide),
                    "SETTINGS_WAYPOINT_WAYPOINT_NOTIFICATION_AUTO_HIDE");
        }

        // Read with getFloat because the distance is stored as a float under both the old and the
        // new key.
        if (mPreferences.contains("SETTINGS_WAYPOINT_WAYPOINT_NOTIFICATION_DISTANCE")) {
            editor.putFloat(
                    "SETTINGS_GPS_WAYPOINT_NOTIFICATION_DISTANCE",
                    mPreferences.getFloat("SETTINGS_WAYPOINT_WAYPOINT_NOTIFICATION_DISTANCE", mWaypointNotificationDistance));
            editor.remove("SETTINGS_WAYPOINT_WAYPOINT_NOTIFICATION_DISTANCE");

            editor.commit();
        }

        // The voice notification type is an enum ordinal and moves as a plain int.
        if (mPreferences.contains("SETTINGS_WAYPOINT_WAYPOINT_NOTIFICATION_VOICE_NOTIFICATION_TYPE")) {
            editor.putInt(
                    "SETTINGS_GPS_WAYPOINT_NOTIFICATION_VOICE_NOTIFICATION_TYPE",
                    mPreferences.getInt("SETTINGS_WAYPOINT_WAYPOINT_NOTIFICATION_VOICE_NOTIFICATION_TYPE", mWaypointNotificationVoiceNotificationType.ordinal()));
            editor.remove("SETTINGS_WAYPOINT_WAYPOINT_NOTIFICATION_VOICE_NOTIFICATION_TYPE");

            editor.commit();
        }

        if (mPreferences.contains("SETTINGS_WAYPOINT_WAYPOINT_NOTIFICATION_VOICE_NOTIFICATION_SOUND")) {
            FragmentTransactionHelper.renameBoolean(editor,
                    "SETTINGS_GPS_WAYPOINT_NOTIFICATION_VOICE_NOTIFICATION_SOUND",
                    mPreferences.getBoolean("SETTINGS_WAYPOINT_WAYPOINT_NOTIFICATION_VOICE_NOTIFICATION_SOUND", mWaypointNotificationVoiceNotificationSound),
                    "SETTINGS_WAYPOINT_WAYPOINT_NOTIFICATION_VOICE_NOTIFICATION_SOUND");
        }

        // The count is held in a local before its key is removed, so the loop still knows how many
        // indexed pairs to delete. A count of 3 removes the key and value entries at indices 0 to
        // 2.
        if (mPreferences.contains("SETTINGS_WAYPOINT_ICONS_COUNT")) {
            int wptIconsCount = mPreferences.getInt("SETTINGS_WAYPOINT_ICONS_COUNT", 0);

            editor.remove("SETTINGS_WAYPOINT_ICONS_COUNT");

            for (int i = 0; i < wptIconsCount; i++) {
                editor.remove("SETTINGS_WAYPOINT_ICON_KEY" + i);
                editor.remove("SETTINGS_WAYPOINT_ICON_VALUE" + i);
            }

            editor.commit();
        }

        // The crash-reporting consent flag moves to its new key with the same boolean pattern.
        if (mPreferences.contains("SETTINGS_PRIVACY_ENABLE_FABRIC")) {
            FragmentTransactionHelper.renameBoolean(editor,
                    "SETTINGS_PRIVACY_ENABLE_CRASHLYTICS",
                    mPreferences.getBoolean("SETTINGS_PRIVACY_ENABLE_FABRIC", mEnableCrashlytics),
                    "SETTINGS_PRIVACY_ENABLE_FABRIC");
        }

        // Only the tense in the key name changes; the stored flag is carried over.
        if (mPreferences.contains("SETTINGS_RATE_DIALOG_SHOWED")) {
            FragmentTransactionHelper.renameBoolean(editor,
                    "SETTINGS_RATE_DIALOG_SHOWN",
                    mPreferences.getBoolean("SETTINGS_RATE_DIALOG_SHOWED", mRateDialogShown),
                    "SETTINGS_RATE_DIALOG_SHOWED");
        }

        // The photo flag moves to the new key here. For stores older than 451 it is later forced
        // off.
        if (mPreferences.contains("SETTINGS_IMAGES_SHOW_PANORAMIO_PHOTOS")) {
            FragmentTransactionHelper.renameBoolean(editor,
                    "SETTINGS_IMAGES_SHOW_FLICKR_PHOTOS",
                    mPreferences.getBoolean("SETTINGS_IMAGES_SHOW_PANORAMIO_PHOTOS", mShowFlickrPhotos),
                    "SETTINGS_IMAGES_SHOW_PANORAMIO_PHOTOS");
        }

        // --- Cumulative

        if (lastVersionCode > -1) { // Only for settings saved by an earlier version

            // From here on each block runs when the stored code is below its threshold. A store
            // from version 50 therefore passes through every block, in order.
            if (lastVersionCode < 54) {
                if (mPreferences.contains("SETTINGS_FILE_BROWSER_SORT")) {
                    int sort = mPreferences.getInt("SETTINGS_FILE_BROWSER_SORT", mFileBrowserSort.ordinal());
                    // Ordinal 0 stays as it is and every higher ordinal moves up one. A stored 2
                    // becomes 3, so no migrated value ends on ordinal 1.
                    if (sort > 0) {
                        sort += 1;

                        editor.putInt("SETTINGS_FILE_BROWSER_SORT", sort);

                        editor.commit();
                    }
                }
            }

            // Changed data type boolean to int
            if (lastVersionCode < 57) {
                if (mPreferences.contains("SETTINGS_TRACK_SMOOTH_DATA")) {
                    // getBoolean throws ClassCastException when the key already holds an int. A
                    // store that is already converted is skipped instead of failing.
                    try {
                        // true becomes 15 and false becomes 0 in the new int smoothing setting.
                        int smoothData = mPreferences.getBoolean("SETTINGS_TRACK_SMOOTH_DATA", mSmoothTrackData > 0) ? 15 : 0;
                        editor.putInt("SETTINGS_TRACK_SMOOTH_DATA", smoothData);

                        editor.commit();
                    } catch (ClassCastException e) {
                        // NOP
                    }
                }
            }

            if (lastVersionCode < 58) {
                if (mPreferences.contains("SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTONS_COUNT")) {
                    // A count of zero, or a missing count read as 0, leaves all button entries
                    // alone and commits nothing.
                    int toolbarActionButtonsCount = mPreferences.getInt("SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTONS_COUNT", 0);
                    if (toolbarActionButtonsCount > 0) {
                        for (int i = 0; i < toolbarActionButtonsCount; i++) {
                            // An entry that is not an int raises ClassCastException and is left as
                            // it is while the loop carries on.
                            try {
                                int id = mPreferences.getInt("SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTON" + i, 0);
                                // Ids from 10 up move down one, so 12 becomes 11; lower ids are
                                // untouched.
                                if (id >= 10) {
                                    editor.putInt("SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTON" + i, id - 1);
                                }
                            } catch (ClassCastException e) {
                                // NOP
                            }
                        }

                        // Committed before the next gated block, which rereads these ids and
                        // relies on the shifted values.
                        editor.commit();
                    }
                }
            }

            if (lastVersionCode < 67) {
                // There is no contains check here: getInt returns 0 for a missing count, and 0
                // skips the loop.
                int cnt = mPreferences.getInt("SETTINGS_TMS_PROVIDERS_COUNT", 0);

                if (cnt > 0) {
                    for (int i = 0; i < cnt; i++) {
                        String tmsProviderString = mPreferences.getString("SETTINGS_TMS_PROVIDER" + i, null);
                        if (tmsProviderString != null) {
                            // Gson parses the stored JSON into a CustomTMSProvider. A string it
                            // cannot parse makes fromJson throw, and nothing here catches that.
                            CustomTMSProvider tmsProvider = gson.fromJson(tmsProviderString, new TypeToken<CustomTMSProvider>() {
                            }.getType());
                            // Moves every stored custom provider into an id range starting at
                            // 10000, so the entry at index 3 gets id 10003.
                            tmsProvider.mId = i + 10000;
                            tmsProviderString = gson.toJson(tmsProvider);

                            // Each provider is written and committed through its own editor,
                            // leaving the shared editor's pending batch untouched.
                            SharedPreferences.Editor editorTemp = mPreferences.edit();
                            editorTemp.putString("SETTINGS_TMS_PROVIDER" + i, tmsProviderString);
                            editorTemp.commit();
                        }
                    }
                }
            }

            if (lastVersionCode < 69) {
                if (mPreferences.contains("SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTONS_COUNT")) {
                    int toolbarActionButtonsCount = mPreferences.getInt("SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTONS_COUNT", 0);
                    if (toolbarActionButtonsCount > 0) {
                        for (int i = 0; i < toolbarActionButtonsCount; i++) {
                            try {
                                int id = mPreferences.getInt("SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTON" + i, 0);

                                // Rotates three ids: 11 becomes 13, 12 becomes 11 and 13 becomes
                                // 12. Each id is read from its committed value, so no entry is
                                // moved twice in this step.
                                if (id == 11) {
                                    editor.putInt("SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTON" + i, 13);
                                } else if (id == 12) {
                                    editor.putInt("SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTON" + i, 11);
                                } else if (id == 13) {
                                    editor.putInt("SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTON" + i, 12);
                                }
                            } catch (ClassCastException e) {
                                // NOP
                            }
                        }

                        editor.commit();
                    }
                }
            }

            // Resets the selected provider id to 0 whenever the key exists. The same reset repeats
            // at the 100 and 152 thresholds.
            if (lastVersionCode < 71) {
                if (mPreferences.contains("SETTINGS_MAP_TMS_PROVIDER_ID")) {
                    editor.putInt("SETTINGS_MAP_TMS_PROVIDER_ID", 0);

                    editor.commit();
                }
            }

            if (lastVersionCode < 73) {
                if (mPreferences.contains("SETTINGS_UNITS_DISTANCE")) {
                    // Distance unit ordinals move up four, so a stored 1 becomes 5.
                    editor.putInt("SETTINGS_UNITS_DISTANCE", mPreferences.getInt("SETTINGS_UNITS_DISTANCE", 0) + 4);

                    editor.commit();
                }
            }

            if (lastVersionCode < 78) {
                if (mPreferences.contains("SETTINGS_TRACK_WIDTH")) {
                    // Overwrites the stored width with whatever mTrackWidth holds when this runs.
                    editor.putInt("SETTINGS_TRACK_WIDTH", mTrackWidth);

                    editor.commit();
                }
            }

            if (lastVersionCode < 100) {
                if (mPreferences.contains("SETTINGS_MAP_TMS_PROVIDER_ID")) {
                    editor.putInt("SETTINGS_MAP_TMS_PROVIDER_ID", 0);

                    editor.commit();
                }
            }

            if (lastVersionCode < 115) {
                if (mPreferences.contains("SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTONS_COUNT")) {
                    int toolbarActionButtonsCount = mPreferences.getInt("SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTONS_COUNT", 0);
                    if (toolbarActionButtonsCount > 0) {
                        for (int i = 0; i < toolbarActionButtonsCount; i++) {
                            try {
                                int id = mPreferences.getInt("SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTON" + i, 0);
                                // Ids from 9 up move up one. Traced across the gated steps, a
                                // version 50 store holding 12 becomes 11, then 13, then 14 here,
                                // then 15 at the 195 step, and that index picks the action string
                                // at the 225 step.
                                if (id >= 9) {
                                    editor.putInt("SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTON" + i, id + 1);
                                }
                            } catch (ClassCastException e) {
                                // NOP
                            }
                        }

                        editor.commit();
                    }
                }
            }

            if (lastVersionCode < 152) {
                if (mPreferences.contains("SETTINGS_MAP_TMS_PROVIDER_ID")) {
                    editor.putInt("SETTINGS_MAP_TMS_PROVIDER_ID", 0);

                    editor.commit();
                }
            }

            if (lastVersionCode < 165) {
                // Needs both keys to be present. Only when GPS following is off and map rotation
                // is on is rotation turned off; every other combination is left alone.
                if (mPreferences.contains("SETTINGS_FOLLOW_GPS_POSITION") && mPreferences.contains("SETTINGS_ROTATE_MAP")) {
                    boolean followGpsPosition = mPreferences.getBoolean("SETTINGS_FOLLOW_GPS_POSITION", false);
                    boolean rotateMap = mPreferences.getBoolean("SETTINGS_ROTATE_MAP", false);

                    if (!followGpsPosition && rotateMap) {
                        editor.putBoolean("SETTINGS_ROTATE_MAP", false);

                        editor.commit();
                    }
                }
            }

            if (lastVersionCode < 195) {
                if (mPreferences.contains("SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTONS_COUNT")) {
                    int toolbarActionButtonsCount = mPreferences.getInt("SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTONS_COUNT", 0);
                    if (toolbarActionButtonsCount > 0) {
                        for (int i = 0; i < toolbarActionButtonsCount; i++) {
                            try {
                                int id = mPreferences.getInt("SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTON" + i, 0);
                                // Ids from 2 up move up one, so 2 becomes 3 and no migrated entry
                                // ends on 2.
                                if (id >= 2) {
                                    editor.putInt("SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTON" + i, id + 1);
                                }
                            } catch (ClassCastException e) {
                                // NOP
                            }
                        }

                        editor.commit();
                    }
                }
            }

            if (lastVersionCode < 217) {
                // Rewrites every provider entry with a fixed max zoom and 2x-tile flag chosen by
                // its id. Like the earlier provider step, it relies on getInt returning 0 for a
                // missing count.
                int cnt = mPreferences.getInt("SETTINGS_TMS_PROVIDERS_COUNT", 0);

                for (int i = 0; i < cnt; i++) {
                    String tmsProviderString = mPreferences.getString("SETTINGS_TMS_PROVIDER" + i, null);
                    if (tmsProviderString != null) {
                        CustomTMSProvider tmsProvider = gson.fromJson(tmsProviderString, new TypeToken<CustomTMSProvider>() {}.getType());
                        // The id decides the values: ids 1 to 4 get the 2x flag, with max zoom 18,
                        // 17, 16 and 17. Id 0 gets max zoom 0, ids 5 to 18 get 19 or 20 without
                        // the flag, and any other id, such as 10003 from the 67 step, gets 18
                        // without it.
                        int id = tmsProvider.mId;

                        if (id == 0) {
                            tmsProvider.mMaxZoom = 0;
                            tmsProvider.mZoomTile2x = false;
                        } else if (id == 1) {
                            tmsProvider.mMaxZoom = 18;
                            tmsProvider.mZoomTile2x = true;
                        } else if (id == 2) {
                            tmsProvider.mMaxZoom = 17;
                            tmsProvider.mZoomTile2x = true;
                        } else if (id == 3) {
                            tmsProvider.mMaxZoom = 16;
                            tmsProvider.mZoomTile2x = true;
                        } else if (id == 4) {
                            tmsProvider.mMaxZoom = 17;
                            tmsProvider.mZoomTile2x = true;
                        } else if (id == 5) {
                            tmsProvider.mMaxZoom = 20;
                            tmsProvider.mZoomTile2x = false;
                        } else if (id == 6) {
                            tmsProvider.mMaxZoom = 20;
                            tmsProvider.mZoomTile2x = false;
                        } else if (id == 7) {
                            tmsProvider.mMaxZoom = 20;
                            tmsProvider.mZoomTile2x = false;
                        } else if (id == 8) {
                            tmsProvider.mMaxZoom = 20;
                            tmsProvider.mZoomTile2x = false;
                        } else if (id == 9) {
                            tmsProvider.mMaxZoom = 19;
                            tmsProvider.mZoomTile2x = false;
                        } else if (id == 10) {
                            tmsProvider.mMaxZoom = 19;
                            tmsProvider.mZoomTile2x = false;
                        } else if (id == 11) {
                            tmsProvider.mMaxZoom = 19;
                            tmsProvider.mZoomTile2x = false;
                        } else if (id == 12) {
                            tmsProvider.mMaxZoom = 19;
                            tmsProvider.mZoomTile2x = false;
                        } else if (id == 13) {
                            tmsProvider.mMaxZoom = 20;
                            tmsProvider.mZoomTile2x = false;
                        } else if (id == 14) {
                            tmsProvider.mMaxZoom = 20;
                            tmsProvider.mZoomTile2x = false;
                        } else if (id == 15) {
                            tmsProvider.mMaxZoom = 20;
                            tmsProvider.mZoomTile2x = false;
                        } else if (id == 16) {
                            tmsProvider.mMaxZoom = 20;
                            tmsProvider.mZoomTile2x = false;
                        } else if (id == 17) {
                            tmsProvider.mMaxZoom = 20;
                            tmsProvider.mZoomTile2x = false;
                        } else if (id == 18) {
                            tmsProvider.mMaxZoom = 20;
                            tmsProvider.mZoomTile2x = false;
                        } else {
                            tmsProvider.mMaxZoom = 18;
                            tmsProvider.mZoomTile2x = false;
                        }

                        // The modified object is reserialized with the same Gson instance and
                        // stored back under its unchanged index key.
                        tmsProviderString = gson.toJson(tmsProvider);

                        SharedPreferences.Editor editorTemp = mPreferences.edit();
                        editorTemp.putString("SETTINGS_TMS_PROVIDER" + i, tmsProviderString);
                        editorTemp.commit();
                    }
                }
            }

            if (lastVersionCode < 225) {
                if (mPreferences.contains("SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTONS_COUNT")) {
                    // Converts the stored button ids, which every earlier toolbar step treated as
                    // ints, into strings.
                    int toolbarActionButtonsCount = mPreferences.getInt("SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTONS_COUNT", 0);
                    if (toolbarActionButtonsCount > 0) {
                        for (int i = 0; i < toolbarActionButtonsCount; i++) {
                            try {
                                // -1 as the default marks an entry that is missing.
                                int id = mPreferences.getInt("SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTON" + i, -1);
                                // The int entry is replaced by a string. An id inside
                                // ACTION_ID_STRINGS becomes the string at that index, so 3 becomes
                                // ACTION_ID_STRINGS[3]; -1, or an id past the array's end, becomes
                                // an empty string.
                                editor.remove("SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTON" + i);
                                editor.putString("SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTON" + i,
                                        id > -1 && id < ToolbarActionButtonBase.ACTION_ID_STRINGS.length
                                                ? ToolbarActionButtonBase.ACTION_ID_STRINGS[id]
                                                : "");
                            } catch (ClassCastException e) {
                                // NOP
                            }
                        }

                        editor.commit();
                    }
                }
            }

            if (lastVersionCode < 259) {
                // Copy the cached tracks file into the track files directory
                File file = new File(DiskCacheBase.getCacheDirBase(MainApplication.getAppContext(), "trackbook_tracks_files"),
                        "95897fdd1c8fd6e7d408ca65d4052d34ed5427e6a1f7f16b820bd96bac921a36");

                // Nothing happens when the cached file is absent. When it exists, it is copied
                // under the same name and the cached copy is left in place.
                if (file.exists()) {
                    File exportFile = new File(FileSystem.getTrackbookTrackFilesDir(MainApplication.getAppContext()), file.getName());

                    FileSystem.copyFile(file, exportFile);
                }
            }

            if (lastVersionCode < 369) {
                if (mPreferences.contains("SETTINGS_TRACK_TRANSPARENT_MARKERS")) {
                    // For stores older than 369, moves the track-specific transparent-markers key
                    // to a general one, using the same boolean pattern.
                    FragmentTransactionHelper.renameBoolean(editor,
                            "SETTINGS_TRANSPARENT_MARKERS",
                            mPreferences.getBoolean("SETTINGS_TRACK_TRANSPARENT_MARKERS", mTransparentMarkers),
                            "SETTINGS_TRACK_TRANSPARENT_MARKERS");
                }
            }

            if (lastVersionCode < 371) {
                // Each index from 5 to 7 that falls below the stored count has its provider entry
                // deleted and the deletion committed.
                int cnt = mPreferences.getInt("SETTINGS_TMS_PROVIDERS_COUNT", 0);

                if (cnt > 0) {
                    for (int i = 0; i < cnt; i++) {
                        // Only those three indices are removed; entries after index 7 keep their
                        // existing index keys.
                        if (i >= 5 && i <= 7) {
                            editor.remove("SETTINGS_TMS_PROVIDER" + i);

                            editor.commit();
                        }
                    }

                    cnt -= 3;

                    editor.putInt("SETTINGS_TMS_PROVIDERS_COUNT", cnt);
                }

                if (mTMSProviderId >= 5 && mTMSProviderId <= 7) {
                    editor.putInt("SETTINGS_MAP_TMS_PROVIDER_ID", mPreferences.getInt("SETTINGS_MAP_TMS_PROVIDER_ID", 4));
                } else if (mTMSProviderId >= 8) {
                    editor.putInt("SETTINGS_MAP_TMS_PROVIDER_ID", mPreferences.getInt("SETTINGS_MAP_TMS_PROVIDER_ID", mTMSProviderId - 3));
                }

                editor.commit();
            }

            if (lastVersionCode < 377) {
                // Deletes every provider entry from index 19 upward, committing after each
                // removal.
                int cnt = mPreferences.getInt("SETTINGS_TMS_PROVIDERS_COUNT", 0);

                if (cnt > 0) {
                    for (int i = 0; i < cnt; i++) {
                        if (i >= 19) {
                            editor.remove("SETTINGS_TMS_PROVIDER" + i);

                            editor.commit();
                        }
                    }

                    cnt -= 4;

                    editor.putInt("SETTINGS_TMS_PROVIDERS_COUNT", cnt);
                }

                if (mTMSProviderId >= 19) {
                    editor.putInt("SETTINGS_MAP_TMS_PROVIDER_ID", mPreferences.getInt("SETTINGS_MAP_TMS_PROVIDER_ID", 0));
                }

                editor.commit();
            }

            if (lastVersionCode < 433) {
                // Sets a speed value on each provider by id. Ids 0 and 9 to 21 get 2; 1, 2 and 5
                // to 8 get 1; 3 and 4 get 0; any other id, such as one in the 10000 range, gets
                // -1.
                int cnt = mPreferences.getInt("SETTINGS_TMS_PROVIDERS_COUNT", 0);

                for (int i = 0; i < cnt; i++) {
                    String tmsProviderString = mPreferences.getString("SETTINGS_TMS_PROVIDER" + i, null);
                    if (tmsProviderString != null) {
                        CustomTMSProvider tmsProvider = gson.fromJson(tmsProviderString, new TypeToken<CustomTMSProvider>() {}.getType());
                        int id = tmsProvider.mId;

                        if (id == 0) {
                            tmsProvider.mSpeed = 2;
                        } else if (id == 1) {
                            tmsProvider.mSpeed = 1;
                        } else if (id == 2) {
                            tmsProvider.mSpeed = 1;
                        } else if (id == 3) {
                            tmsProvider.mSpeed = 0;
                        } else if (id == 4) {
                            tmsProvider.mSpeed = 0;
                        } else if (id == 5) {
                            tmsProvider.mSpeed = 1;
                        } else if (id == 6) {
                            tmsProvider.mSpeed = 1;
                        } else if (id == 7) {
                            tmsProvider.mSpeed = 1;
                        } else if (id == 8) {
                            tmsProvider.mSpeed = 1;
                        } else if (id == 9) {
                            tmsProvider.mSpeed = 2;
                        } else if (id == 10) {
                            tmsProvider.mSpeed = 2;
                        } else if (id == 11) {
                            tmsProvider.mSpeed = 2;
                        } else if (id == 12) {
                            tmsProvider.mSpeed = 2;
                        } else if (id == 13) {
                            tmsProvider.mSpeed = 2;
                        } else if (id == 14) {
                            tmsProvider.mSpeed = 2;
                        } else if (id == 15) {
                            tmsProvider.mSpeed = 2;
                        } else if (id == 16) {
                            tmsProvider.mSpeed = 2;
                        } else if (id == 17) {
                            tmsProvider.mSpeed = 2;
                        } else if (id == 18) {
                            tmsProvider.mSpeed = 2;
                        } else if (id == 19) {
                            tmsProvider.mSpeed = 2;
                        } else if (id == 20) {
                            tmsProvider.mSpeed = 2;
                        } else if (id == 21) {
                            tmsProvider.mSpeed = 2;
                        } else {
                            tmsProvider.mSpeed = -1;
                        }

                        // Reserialized and written through a separate editor, the same way as in
                        // the other provider rewrites.
                        tmsProviderString = gson.toJson(tmsProvider);

                        SharedPreferences.Editor editorTemp = mPreferences.edit();
                        editorTemp.putString("SETTINGS_TMS_PROVIDER" + i, tmsProviderString);
                        editorTemp.commit();
                    }
                }
            }

            if (lastVersionCode < 451) {
                // Turns the photo setting off for older stores whenever the key exists.
                if (mPreferences.contains("SETTINGS_IMAGES_SHOW_FLICKR_PHOTOS")) {
                    editor.putBoolean("SETTINGS_IMAGES_SHOW_FLICKR_PHOTOS", false);

                    editor.commit();
                }
            }

            if (lastVersionCode < 465) {
                if (mPreferences.contains("SETTINGS_UNITS_ELEVATION")) {
                    // The current field's ordinal is only the fallback; contains() has already
                    // ensured a stored value exists.
                    int elevationUnitsOrdinal = mPreferences.getInt("SETTINGS_UNITS_ELEVATION", mElevationUnits.ordinal());

                    // Shifts elevation ordinals down one with a floor at 0, so 2 becomes 1 while
                    // both 1 and 0 end as 0.
                    editor.putInt("SETTINGS_UNITS_ELEVATION", elevationUnitsOrdinal > 0 ? elevationUnitsOrdinal - 1 : elevationUnitsOrdinal);

                    editor.commit();
                }
            }
        }
    }

}
