/*
 * Saves the app's settings and some live UI state into SharedPreferences as one batch.
 * saveSettings opens an editor on mPreferences and passes it to the base class's saveSettingsBase.
 * It then writes the optional camera position, scalar fields, and enums as ordinals. Lists and
 * maps are flattened into per-index keys followed by a count key, and one apply call at the end
 * commits everything. Besides its own public fields, it reads inherited fields and live state from
 * the AppState singleton: the file browser fragment's current directory and the file browser
 * activity's opened files.
 */
package com.velsarel.android.app.gpxviewer.preference;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.enumeration.CoordinateType;
import com.velsarel.android.app.gpxviewer.enumeration.CoordinateTypeLatLngFormat;
import com.velsarel.android.app.gpxviewer.enumeration.DistanceUnits;
import com.velsarel.android.app.gpxviewer.enumeration.ElevationChangeUnits;
import com.velsarel.android.app.gpxviewer.enumeration.ElevationUnits;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserFilterType;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserSortType;
import com.velsarel.android.app.gpxviewer.enumeration.OffTrackWarningVoiceNotificationType;
import com.velsarel.android.app.gpxviewer.enumeration.OrientationLock;
import com.velsarel.android.app.gpxviewer.enumeration.PrecipitationUnits;
import com.velsarel.android.app.gpxviewer.enumeration.SegmentsShowType;
import com.velsarel.android.app.gpxviewer.enumeration.SpeedUnits;
import com.velsarel.android.app.gpxviewer.enumeration.TMSMapType;
import com.velsarel.android.app.gpxviewer.enumeration.TemperatureUnits;
import com.velsarel.android.app.gpxviewer.enumeration.ThemeType;
import com.velsarel.android.app.gpxviewer.enumeration.TimeZoneType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackGraphXAxis;
import com.velsarel.android.app.gpxviewer.enumeration.TrackLineDataGradientMode;
import com.velsarel.android.app.gpxviewer.model.CustomTMSProvider;
import com.velsarel.android.app.gpxviewer.model.ToolbarActionButtonBase;
import com.velsarel.android.app.gpxviewer.util.Util;
import java.util.ArrayList;
import java.util.Map;
import unnamed.IndexedKeyBuilder;

/**
 * Settings live in public mutable fields that other code reads and assigns directly; saveSettings
 * only takes a snapshot of their current values.
 */
public class AppSettings extends AppBaseSettings {

    public boolean mAlwaysDownloadImages;

    /**
     * Written unchanged as an int; nothing in this class increments it.
     */
    public int mApplicationLaunchCount;

    public CoordinateType mCoordinateType;

    public boolean mDisableScreenLock;

    public float mDistanceMarkersDistance;

    public DistanceUnits mDistanceUnits;

    public ElevationChangeUnits mElevationChangeUnits;

    public ElevationUnits mElevationUnits;

    public boolean mEnableCrashlytics;

    public boolean mEnableGoogleAnalytics;

    /**
     * Stored as a raw int, not as an enum ordinal.
     */
    public int mEnableMapGestures;

    public String mEndMarkerIcon;

    /**
     * Saved in list order under indexed keys, followed by a count key.
     */
    public ArrayList<String> mFavoriteFiles;

    public int mFileBrowserActivitySelectedTab;

    public int mFileBrowserChooserLastIndex;

    public boolean mFileBrowserDontCloseOpenedFiles;

    public boolean mFileBrowserReverseSorting;

    public boolean mFileBrowserShowInternalFileBrowserQuestion;

    public boolean mFileBrowserShowWarningCompress;

    public FileBrowserSortType mFileBrowserSort;

    public boolean mFileBrowserUseExternalBrowser;

    public boolean mFollowGPSPosition;

    public boolean mFollowGPSShowElevation;

    public int mFollowGPSZoom;

    public boolean mGenerateOnDemandTrackGraph;

    public boolean mGenerateOnDemandTrackPreview;

    public boolean mGraphShowAllPoints;

    public boolean mGraphShowPreviewGraph;

    public boolean mGraphZoomYAxis;

    /**
     * String keys with Long values, saved as KEY/VALUE key pairs that share one index;
     * saveSettings iterates this map while holding this object's monitor.
     */
    public Map<String, Long> mHistoryFiles;

    public boolean mHour24Format;

    public boolean mInAppReviewShown;

    public boolean mKeepScreenOn;

    public String mLanguage;

    /**
     * Persisted as a long exactly as held; no unit conversion happens here.
     */
    public long mLastWeatherRefreshTime;

    public CoordinateTypeLatLngFormat mLatLngFormat;

    public boolean mLoadLastOpenedFiles;

    public float mMaxSpeedOnSpeedometer;

    public boolean mMovePositionDownWhenFollowingGPS;

    public boolean mMoveToTrack;

    public boolean mMoveToTracksWaypointsOnStartup;

    public float mOffTrackWarningDistance;

    public boolean mOffTrackWarningVoiceNotificationSound;

    public OffTrackWarningVoiceNotificationType mOffTrackWarningVoiceNotificationType;

    public boolean mOpenLastDirectory;

    public int mOpenWeatherMapProviderId;

    public boolean mOpenedWaypointsHiddenShowInfo;

    public OrientationLock mOrientationLock;

    public PrecipitationUnits mPrecipitationUnits;

    public boolean mRateDialogShown;

    public boolean mRecursiveCounting;

    public boolean mRotateCameraAccordingToGPS;

    public boolean mRotateMap;

    public String mScreenshotsDir;

    public float mSegmentsCustomDistanceMeters;

    public boolean mSegmentsShowTime;

    public SegmentsShowType mSegmentsShowType;

    public boolean mShowBaseMarkers;

    public boolean mShowCloseConfirmation;

    public boolean mShowCoordinates;

    public boolean mShowCrosshairs;

    public boolean mShowDirectionMarkers;

    public boolean mShowDistanceMarkers;

    public boolean mShowFlickrPhotos;

    public boolean mShowFollowGPSButton;

    public boolean mShowInFullscreen;

    /**
     * Stored as a raw int alongside mEnableMapGestures.
     */
    public int mShowMapButtons;

    public boolean mShowMarkers;

    public boolean mShowOffTrackWarning;

    public boolean mShowOnlineMapBiggerLocationIcon;

    public boolean mShowScaleBar;

    public boolean mShowSelectedFilesCount;

    public boolean mShowToolbar;

    public boolean mShowTrackGraph;

    public boolean mShowTrackName;

    public boolean mShowTrackPreview;

    public boolean mShowWaypointNames;

    public boolean mShowWaypoints;

    public int mSmoothTrackData;

    public boolean mSpeedInGraph;

    public SpeedUnits mSpeedUnits;

    public String mStartMarkerIcon;

    public TMSMapType mTMSMapType;

    public int mTMSProviderId;

    public TemperatureUnits mTemperatureUnits;

    public ThemeType mTheme;

    public TimeZoneType mTimeZoneType;

    /**
     * Each element is meant as an index into ToolbarActionButtonBase.ACTION_ID_STRINGS;
     * saveSettings stores the string at that index, not the number.
     */
    public ArrayList<Integer> mToolbarActionButtons;

    /**
     * Colour ints saved one per index, with the list size as the count.
     */
    public ArrayList<Integer> mTrackColors;

    public boolean mTrackColorsGripLeft;

    public boolean mTrackCustomColor;

    public float mTrackElevationChangeFlat;

    public TrackGraphXAxis mTrackGraphXAxis;

    public boolean mTrackInfoShowFileInfo;

    public boolean mTrackJoinSegments;

    public int mTrackLineData;

    public TrackLineDataGradientMode mTrackLineDataGradientMode;

    /**
     * The min and max gradient values are stored independently, and nothing here checks that min
     * is below max.
     */
    public float mTrackLineDataGradientModeMaxValue;

    public float mTrackLineDataGradientModeMinValue;

    public int mTrackLineDataGradientNumColors;

    public boolean mTrackLineSegments;

    public int mTrackListActivitySelectedTab;

    public boolean mTrackListActivityShowFiles;

    public int mTrackMapGraphData;

    public boolean mTrackMapGraphDataZooming;

    public boolean mTrackMapGraphPin;

    /**
     * Writes every setting through a single editor and applies it once, so the new values reach
     * mPreferences together. cameraPosition may be null. Enum fields must be non-null because
     * ordinal() is called on them, and so must the lists and maps, because size() or entrySet() is
     * called on them. AppState.getInstance() must already hold mFileBrowserFragment and
     * mFileBrowserActivity.
     */
    public void saveSettings(CameraPosition cameraPosition) {
        SharedPreferences.Editor editor = mPreferences.edit();
        // The base writes go into the same editor first, so the final apply commits them too; if
        // both wrote one key, the later put would win.
        super.saveSettingsBase(editor);

        // When cameraPosition is null, the camera keys are left untouched and keep whatever an
        // earlier save stored.
        if (cameraPosition != null) {
            // Casting from double to float loses precision: near latitude 48 the float spacing is
            // 2^-18, about 3.8e-6 degrees or roughly 0.4 m, so a restored camera can sit slightly
            // off.
            editor.putFloat("SETTINGS_CAMERA_LAT", (float) cameraPosition.target.latitude);
            editor.putFloat("SETTINGS_CAMERA_LNG", (float) cameraPosition.target.longitude);
            editor.putFloat("SETTINGS_CAMERA_ZOOM", cameraPosition.zoom);
            // Tilt passes through Util.clamp with the bounds 0 and 90 before it is stored; the
            // other camera values are stored as they are.
            editor.putFloat("SETTINGS_CAMERA_TILT", Util.clamp(0.0f, 90.0f, cameraPosition.tilt));
            editor.putFloat("SETTINGS_CAMERA_BEARING", cameraPosition.bearing);
        }

        editor.putLong("SETTINGS_LAST_WEATHER_REFRESH_TIME", mLastWeatherRefreshTime);
        editor.putBoolean("SETTINGS_IN_APP_REVIEW_SHOWN", mInAppReviewShown);
        editor.putBoolean("SETTINGS_RATE_DIALOG_SHOWN", mRateDialogShown);
        editor.putInt("SETTINGS_APPLICATION_LAUNCH_COUNT", mApplicationLaunchCount);
        // Records the running app's version code on every save, read from the application context
        // rather than from a field.
        editor.putInt("SETTINGS_APPLICATION_LAST_VERSION_CODE", Util.getVersionCode(MainApplication.getAppContext()));
        // Enums are stored by ordinal, so reordering or inserting constants in any enum saved this
        // way changes what previously stored numbers decode to.
        editor.putInt("SETTINGS_TMS_MAP_TYPE", mTMSMapType.ordinal());
        editor.putBoolean("SETTINGS_FOLLOW_GPS_POSITION", mFollowGPSPosition);
        editor.putBoolean("SETTINGS_ROTATE_MAP", mRotateMap);
        editor.putBoolean("SETTINGS_SHOW_WAYPOINTS", mShowWaypoints);
        editor.putBoolean("SETTINGS_TRANSPARENT_MARKERS", mTransparentMarkers);
        editor.putBoolean("SETTINGS_FOLLOW_GPS_SHOW_ELEVATION", mFollowGPSShowElevation);
        editor.putBoolean("SETTINGS_OPENED_WAYPOINTS_HIDDEN_SHOW_INFO", mOpenedWaypointsHiddenShowInfo);
        editor.putBoolean("SETTINGS_TRACK_INFO_SHOW_FILE_INFO", mTrackInfoShowFileInfo);
        editor.putBoolean("SETTINGS_WAYPOINT_INFO_SHOW_FILE_INFO", mWaypointInfoShowFileInfo);
        editor.putBoolean("SETTINGS_GRAPH_ZOOM_Y_AXIS", mGraphZoomYAxis);
        editor.putBoolean("SETTINGS_GRAPH_SHOW_ALL_POINTS", mGraphShowAllPoints);
        editor.putBoolean("SETTINGS_GRAPH_SHOW_PREVIEW_GRAPH", mGraphShowPreviewGraph);
        editor.putInt("SETTINGS_SEGMENTS_SHOW_TYPE", mSegmentsShowType.ordinal());
        editor.putFloat("SETTINGS_SEGMENTS_CUSTOM_DISTANCE_METERS", mSegmentsCustomDistanceMeters);
        editor.putBoolean("SETTINGS_SEGMENTS_SHOW_TIME", mSegmentsShowTime);
        editor.putBoolean("SETTINGS_TRACK_COLORS_GRIP_LEFT", mTrackColorsGripLeft);
        editor.putInt("SETTINGS_SELECTED_FILE_BROWSER_ACTIVITY_TAB", mFileBrowserActivitySelectedTab);
        editor.putInt("SETTINGS_FILE_BROWSER_CHOOSER_LAST_INDEX", mFileBrowserChooserLastIndex);
        editor.putBoolean("SETTINGS_FILE_BROWSER_DONT_CLOSE_OPENED_FILES", mFileBrowserDontCloseOpenedFiles);
        editor.putInt("SETTINGS_FILE_BROWSER_SORT", mFileBrowserSort.ordinal());
        editor.putBoolean("SETTINGS_FILE_BROWSER_REVERSE_SORTING", mFileBrowserReverseSorting);
        editor.putBoolean("SETTINGS_FILE_BROWSER_SHOW_WARNING_COMPRESS", mFileBrowserShowWarningCompress);
        editor.putBoolean("SETTINGS_FILE_SHOW_INTERNAL_FILE_BROWSER_QUESTION", mFileBrowserShowInternalFileBrowserQuestion);
        // The start directory is written only when the path is non-null; otherwise the previously
        // stored path remains. getCurrentDirPath is called twice, so both calls must return the
        // same path.
        if (AppState.getInstance().mFileBrowserFragment.getCurrentDirPath(FileBrowserFilterType.TRACKS) != null)
            editor.putString("SETTINGS_FILE_BROWSER_START_DIR_PATH", AppState.getInstance().mFileBrowserFragment.getCurrentDirPath(FileBrowserFilterType.TRACKS));
        editor.putInt("SETTINGS_SELECTED_TRACK_LIST_ACTIVITY_TAB", mTrackListActivitySelectedTab);
        editor.putBoolean("SETTINGS_TRACK_LIST_ACTIVITY_SHOW_FILES", mTrackListActivityShowFiles);
        editor.putInt("SETTINGS_SELECTED_WAYPOINT_LIST_ACTIVITY_TAB", mWaypointListActivitySelectedTab);
        editor.putBoolean("SETTINGS_WAYPOINT_LIST_ACTIVITY_SHOW_FILES", mWaypointListActivityShowFiles);
        editor.putString("SETTINGS_USER_INTERFACE_LANGUAGE", mLanguage);
        editor.putInt("SETTINGS_USER_INTERFACE_THEME", mTheme.ordinal());
        editor.putBoolean("SETTINGS_USER_INTERFACE_KEEP_SCREEN_ON", mKeepScreenOn);
        editor.putBoolean("SETTINGS_USER_INTERFACE_DISABLE_SCREEN_LOCK", mDisableScreenLock);
        editor.putBoolean("SETTINGS_USER_INTERFACE_SHOW_IN_FULLSCREEN", mShowInFullscreen);
        editor.putInt("SETTINGS_USER_INTERFACE_ORIENTATION_LOCK", mOrientationLock.ordinal());
        editor.putInt("SETTINGS_USER_INTERFACE_SHOW_MAP_BUTTONS", mShowMapButtons);
        editor.putInt("SETTINGS_USER_INTERFACE_ENABLE_MAP_GESTURES", mEnableMapGestures);
        editor.putBoolean("SETTINGS_USER_INTERFACE_SHOW_ONLINE_MAP_BIGGER_LOCATION_MARKER", mShowOnlineMapBiggerLocationIcon);
        editor.putBoolean("SETTINGS_USER_INTERFACE_SHOW_COORDINATES", mShowCoordinates);
        editor.putBoolean("SETTINGS_USER_INTERFACE_SHOW_CROSSHAIRS", mShowCrosshairs);
        editor.putBoolean("SETTINGS_USER_INTERFACE_SHOW_SCALE_BAR", mShowScaleBar);
        editor.putBoolean("SETTINGS_USER_INTERFACE_SHOW_FOLLOW_GPS_BUTTON", mShowFollowGPSButton);
        editor.putBoolean("SETTINGS_USER_INTERFACE_VOLUME_BUTTONS_AS_ZOOM", mVolumeButtonsAsZoom);
        editor.putFloat("SETTINGS_USER_INTERFACE_MAX_SPEED_ON_SPEEDOMETER", mMaxSpeedOnSpeedometer);
        editor.putBoolean("SETTINGS_USER_INTERFACE_MOVE_TO_TRACKS_WAYPOINTS_ON_STARTUP", mMoveToTracksWaypointsOnStartup);
        editor.putBoolean("SETTINGS_USER_INTERFACE_SHOW_CLOSE_CONFIRMATION", mShowCloseConfirmation);
        editor.putBoolean("SETTINGS_USER_INTERFACE_SHOW_TOOLBAR", mShowToolbar);
        editor.putBoolean("SETTINGS_USER_INTERFACE_SHOW_TRACK_NAME", mShowTrackName);
        editor.putBoolean("SETTINGS_FILE_BROWSER_USE_EXTERNAL_BROWSER", mFileBrowserUseExternalBrowser);
        editor.putBoolean("SETTINGS_FILE_BROWSER_LOAD_LAST_OPENED_FILES", mLoadLastOpenedFiles);
        editor.putBoolean("SETTINGS_FILE_BROWSER_RECURSIVE_COUNTING", mRecursiveCounting);
        editor.putBoolean("SETTINGS_FILE_BROWSER_OPEN_LAST_DIRECTORY", mOpenLastDirectory);
        editor.putBoolean("SETTINGS_FILE_BROWSER_SHOW_SELECTED_FILES_COUNT", mShowSelectedFilesCount);
        editor.putString("SETTINGS_FILE_BROWSER_TRACKS_DIR", mTracksDir);
        editor.putString("SETTINGS_FILE_BROWSER_SCREENSHOTS_DIR", mScreenshotsDir);
        editor.putInt("SETTINGS_MAP_TMS_PROVIDER_ID", mTMSProviderId);
        editor.putInt("SETTINGS_MAP_WMS_MAP_PROVIDER_ID", mWMSProviderId);
        editor.putInt("SETTINGS_MAP_OPENWEATHERMAP_PROVIDER_ID", mOpenWeatherMapProviderId);
        editor.putFloat("SETTINGS_TRACK_ELEVATION_CHANGE_FLAT", mTrackElevationChangeFlat);
        editor.putInt("SETTINGS_TRACK_SMOOTH_DATA", mSmoothTrackData);
        editor.putBoolean("SETTINGS_TRACK_SHOW_BASE_MARKERS", mShowBaseMarkers);
        editor.putBoolean("SETTINGS_TRACK_MOVE_TO_TRACK", mMoveToTrack);
        editor.putBoolean("SETTINGS_TRACK_SHOW_GRAPH", mShowTrackGraph);
        editor.putBoolean("SETTINGS_TRACK_GENERATE_ON_DEMAND_GRAPH", mGenerateOnDemandTrackGraph);
        editor.putBoolean("SETTINGS_TRACK_SPEED_IN_GRAPH", mSpeedInGraph);
        editor.putInt("SETTINGS_TRACK_GRAPH_X_AXIS", mTrackGraphXAxis.ordinal());
        editor.putBoolean("SETTINGS_TRACK_SHOW_PREVIEW", mShowTrackPreview);
        editor.putBoolean("SETTINGS_TRACK_GENERATE_ON_DEMAND_PREVIEW", mGenerateOnDemandTrackPreview);
        editor.putBoolean("SETTINGS_TRACK_RESOLVE_OVERLAPPING_WAYPOINTS", mTrackResolveOverlappingWaypoints);
        editor.putBoolean("SETTINGS_TRACK_SHOW_DIRECTION_MARKERS", mShowDirectionMarkers);
        editor.putBoolean("SETTINGS_TRACK_SHOW_DISTANCE_MARKERS", mShowDistanceMarkers);
        editor.putFloat("SETTINGS_TRACK_DISTANCE_MARKERS_DISTANCE", mDistanceMarkersDistance);
        editor.putInt("SETTINGS_TRACK_MAP_GRAPH_DATA", mTrackMapGraphData);
        editor.putBoolean("SETTINGS_TRACK_MAP_GRAPH_DATA_ZOOMING", mTrackMapGraphDataZooming);
        editor.putBoolean("SETTINGS_TRACK_MAP_GRAPH_PIN", mTrackMapGraphPin);
        editor.putBoolean("SETTINGS_TRACK_SHOW_INFO_MAP_GRAPH_DATA", mTrackShowInfoMapGraphData);
        editor.putInt("SETTINGS_TRACK_WIDTH", mTrackWidth);
        editor.putBoolean("SETTINGS_TRACK_OUTLINE", mTrackOutline);
        editor.putBoolean("SETTINGS_TRACK_CUSTOM_COLOR", mTrackCustomColor);
        editor.putBoolean("SETTINGS_TRACK_JOIN_SEGMENTS", mTrackJoinSegments);
        editor.putBoolean("SETTINGS_TRACK_LINE_SEGMENTS", mTrackLineSegments);
        editor.putInt("SETTINGS_TRACK_LINE_DATA", mTrackLineData);
        editor.putInt("SETTINGS_TRACK_LINE_DATA_GRADIENT_MODE", mTrackLineDataGradientMode.ordinal());
        editor.putFloat("SETTINGS_TRACK_LINE_DATA_GRADIENT_MODE_MIN_VALUE", mTrackLineDataGradientModeMinValue);
        editor.putFloat("SETTINGS_TRACK_LINE_DATA_GRADIENT_MODE_MAX_VALUE", mTrackLineDataGradientModeMaxValue);
        editor.putInt("SETTINGS_TRACK_LINE_DATA_GRADIENT_NUM_COLORS", mTrackLineDataGradientNumColors);
        editor.putString("SETTINGS_TRACK_START_MARKER_ICON", mStartMarkerIcon);
        editor.putString("SETTINGS_TRACK_END_MARKER_ICON", mEndMarkerIcon);
        editor.putBoolean("SETTINGS_WAYPOINT_SHOW_INFO_WAYPOINT_SYMBOLS_FROM_DIRECTORY", mWaypointShowInfoWaypointSymbolsFromDirectory);
        editor.putBoolean("SETTINGS_WAYPOINT_SHOW_MARKERS", mShowMarkers);
        editor.putBoolean("SETTINGS_WAYPOINT_SHOW_WAYPOINT_PREVIEW", mWaypointShowWaypointPreview);
        editor.putBoolean("SETTINGS_WAYPOINT_SHOW_WAYPOINT_NAMES", mShowWaypointNames);
        editor.putInt("SETTINGS_WAYPOINT_MARKER_SCALE", mWaypointMarkerScale);
        editor.putInt("SETTINGS_UNITS_DISTANCE", mDistanceUnits.ordinal());
        editor.putInt("SETTINGS_UNITS_ELEVATION", mElevationUnits.ordinal());
        editor.putInt("SETTINGS_UNITS_SPEED", mSpeedUnits.ordinal());
        editor.putInt("SETTINGS_UNITS_ELEVATION_CHANGE", mElevationChangeUnits.ordinal());
        editor.putInt("SETTINGS_UNITS_TEMPERATURE", mTemperatureUnits.ordinal());
        editor.putInt("SETTINGS_UNITS_PRECIPITATION", mPrecipitationUnits.ordinal());
        editor.putInt("SETTINGS_UNITS_COORDINATE_TYPE", mCoordinateType.ordinal());
        editor.putInt("SETTINGS_UNITS_LAT_LNG_FORMAT", mLatLngFormat.ordinal());
        editor.putInt("SETTINGS_UNITS_TIME_ZONE_TYPE", mTimeZoneType.ordinal());
        editor.putBoolean("SETTINGS_UNITS_HOUR_24_FORMAT", mHour24Format);
        editor.putBoolean("SETTINGS_GPS_ROTATE_CAMERA_ACCORDING_TO_GPS", mRotateCameraAccordingToGPS);
        editor.putBoolean("SETTINGS_GPS_MOVE_POSITION_DOWN_WHEN_FOLLOWING_GPS", mMovePositionDownWhenFollowingGPS);
        editor.putInt("SETTINGS_GPS_FOLLOW_GPS_ZOOM", mFollowGPSZoom);
        editor.putBoolean("SETTINGS_GPS_SHOW_OFF_TRACK_WARNING", mShowOffTrackWarning);
        editor.putFloat("SETTINGS_GPS_OFF_TRACK_WARNING_DISTANCE", mOffTrackWarningDistance);
        editor.putInt("SETTINGS_GPS_OFF_TRACK_WARNING_VOICE_NOTIFICATION_TYPE", mOffTrackWarningVoiceNotificationType.ordinal());
        editor.putBoolean("SETTINGS_GPS_OFF_TRACK_WARNING_VOICE_NOTIFICATION_SOUND", mOffTrackWarningVoiceNotificationSound);
        editor.putBoolean("SETTINGS_GPS_WAYPOINT_NOTIFICATION", mWaypointNotification);
        editor.putBoolean("SETTINGS_GPS_WAYPOINT_NOTIFICATION_AUTO_HIDE", mWaypointNotificationAutoHide);
        editor.putFloat("SETTINGS_GPS_WAYPOINT_NOTIFICATION_DISTANCE", mWaypointNotificationDistance);
        editor.putInt("SETTINGS_GPS_WAYPOINT_NOTIFICATION_VOICE_NOTIFICATION_TYPE", mWaypointNotificationVoiceNotificationType.ordinal());
        editor.putBoolean("SETTINGS_GPS_WAYPOINT_NOTIFICATION_VOICE_NOTIFICATION_SOUND", mWaypointNotificationVoiceNotificationSound);
        editor.putBoolean("SETTINGS_IMAGES_SHOW_FLICKR_PHOTOS", mShowFlickrPhotos);
        editor.putBoolean("SETTINGS_IMAGES_ALWAYS_DOWNLOAD_IMAGES", mAlwaysDownloadImages);
        editor.putBoolean("SETTINGS_PRIVACY_ENABLE_CRASHLYTICS", mEnableCrashlytics);
        editor.putBoolean("SETTINGS_PRIVACY_ENABLE_GOOGLE_ANALYTICS", mEnableGoogleAnalytics);
        editor.putString("SETTINGS_TRACKBOOK_JWT_TOKEN", mTrackbookJwtToken);
        editor.putBoolean("SETTINGS_TRACKBOOK_SHOW_TRACKS", mTrackbookShowTracks);
        editor.putBoolean("SETTINGS_TRACKBOOK_SHOW_WAYPOINTS", mTrackbookShowWaypoints);

        // Unknown action ids are stored as an empty string
        String actionButton;
        for (int i = 0; i < mToolbarActionButtons.size(); i++) {
            actionButton = "";
            // Only ids in the range 0 to length-1 map to a string. For example, with ten action
            // strings, both -1 and 10 fall back to the empty string, while 3 becomes element 3.
            // Index i is still used, so the positions of the other buttons stay unchanged.
            if (mToolbarActionButtons.get(i) > -1 && mToolbarActionButtons.get(i) < ToolbarActionButtonBase.ACTION_ID_STRINGS.length) {
                actionButton = ToolbarActionButtonBase.ACTION_ID_STRINGS[mToolbarActionButtons.get(i)];
            }

            editor.putString(IndexedKeyBuilder.build(i, "SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTON"), actionButton);
        }

        // The count equals the number of indexed keys written just above. Keys with higher indexes
        // left by an earlier, longer list are not removed, so only the count marks which entries
        // belong to this save.
        editor.putInt("SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTONS_COUNT", mToolbarActionButtons.size());

        int i, size;
        // i and size advance together, so size ends equal to the list size. For example, three
        // favourites write indexes 0, 1 and 2, then a count of 3.
        for (i = 0, size = 0; i < mFavoriteFiles.size(); i++, size++) {
            editor.putString(IndexedKeyBuilder.build(size, "SETTINGS_FAVORITE_FILE"), mFavoriteFiles.get(i));
        }

        editor.putInt("SETTINGS_FAVORITE_FILES_COUNT", size);

        // Holding this object's monitor keeps the loop from interleaving with code that changes
        // mHistoryFiles under the same lock; changes made without that lock are not covered.
        synchronized (this) {
            int historySize = 0;
            for (Map.Entry<String, Long> entry : mHistoryFiles.entrySet()) {
                // These keys are built by plain concatenation, not IndexedKeyBuilder. KEY and
                // VALUE share the index historySize, and entry order follows the map's own
                // iteration order.
                editor.putString("SETTINGS_HISTORY_FILE_KEY" + historySize, entry.getKey());
                editor.putLong("SETTINGS_HISTORY_FILE_VALUE" + historySize, entry.getValue());

                historySize++;
            }

            editor.putInt("SETTINGS_HISTORY_FILES_COUNT", historySize);
        }

        // The opened files come from the file browser activity in AppState, not from a field of
        // this class; the loop reuses i and size from the favourites loop and resets both to 0.
        ArrayList<String> lastOpenedFiles = AppState.getInstance().mFileBrowserActivity.mOpenedFiles;
        for (i = 0, size = 0; i < lastOpenedFiles.size(); i++, size++) {
            editor.putString(IndexedKeyBuilder.build(size, "SETTINGS_LAST_OPENED_FILE"), lastOpenedFiles.get(i));
        }

        editor.putInt("SETTINGS_LAST_OPENED_FILES_COUNT", size);

        // Colours are saved by position, so their order is kept.
        for (i = 0; i < mTrackColors.size(); i++) {
            editor.putInt(IndexedKeyBuilder.build(i, "SETTINGS_TRACK_COLOR"), mTrackColors.get(i));
        }

        editor.putInt("SETTINGS_TRACK_COLORS_COUNT", mTrackColors.size());

        int mapSize = 0;
        // The symbol key uses IndexedKeyBuilder while the value uses concatenation with the same
        // mapSize. A reader must build the two keys differently to pair them, and the order
        // follows the map's iteration order.
        for (Map.Entry<String, String> entry : mWaypointSymbolIcons.entrySet()) {
            editor.putString(IndexedKeyBuilder.build(mapSize, "SETTINGS_WAYPOINT_SYMBOL_ICON_KEY"), entry.getKey());
            editor.putString("SETTINGS_WAYPOINT_SYMBOL_ICON_VALUE" + mapSize, entry.getValue());
            mapSize++;
        }

        editor.putInt("SETTINGS_WAYPOINT_SYMBOLS_ICONS_COUNT", mapSize);

        // One Gson instance serves both provider lists below.
        Gson gson = new GsonBuilder().create();

        // The list is held in a local variable, so the loop and the count key read the same list
        // object. Each provider becomes a JSON string under a key with its index appended.
        ArrayList<CustomTMSProvider> customTMSProviders = getCustomTMSProviders();
        String tmsProviderJsonString;
        for (i = 0; i < customTMSProviders.size(); i++) {
            tmsProviderJsonString = gson.toJson(customTMSProviders.get(i));
            editor.putString("SETTINGS_TMS_PROVIDER" + i, tmsProviderJsonString);
        }

        editor.putInt("SETTINGS_TMS_PROVIDERS_COUNT", customTMSProviders.size());

        String wmsProviderJsonString;
        // WMS providers are serialised the same way, straight from the inherited mWMSProviders
        // field.
        for (i = 0; i < mWMSProviders.size(); i++) {
            wmsProviderJsonString = gson.toJson(mWMSProviders.get(i));
            editor.putString("SETTINGS_WMS_PROVIDER" + i, wmsProviderJsonString);
        }

        editor.putInt("SETTINGS_WMS_PROVIDERS_COUNT", mWMSProviders.size());
        // apply updates the in-memory preferences at once and writes to disk in the background
        // without reporting failure. Nothing put above is visible to readers of mPreferences until
        // this call.
        editor.apply();
    }
}
