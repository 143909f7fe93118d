/*
 * Copies the app's saved preferences from SharedPreferences into the public fields of AppSettings,
 * which extends AppBaseSettings and also fills several of its inherited fields. loadSettings first
 * calls fixOldSettings and then the base loader. It then reads each scalar key with the field's
 * current value as the fallback, so a field keeps what it already held when its key is absent.
 * Enums are saved as ordinals. Lists and maps are saved as a count key plus entries whose keys end
 * in the index. It also queues still-existing last opened files into the shared AppState file
 * browser list and rewrites the list of files it could not reopen.
 */
package com.velsarel.android.app.gpxviewer.preference;

import android.content.SharedPreferences;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.velsarel.android.app.gpxviewer.enumeration.CoordinateType;
import com.velsarel.android.app.gpxviewer.enumeration.CoordinateTypeLatLngFormat;
import com.velsarel.android.app.gpxviewer.enumeration.DistanceUnits;
import com.velsarel.android.app.gpxviewer.enumeration.ElevationChangeUnits;
import com.velsarel.android.app.gpxviewer.enumeration.ElevationUnits;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserSortType;
import com.velsarel.android.app.gpxviewer.enumeration.OffTrackWarningVoiceNotificationType;
import com.velsarel.android.app.gpxviewer.enumeration.OrientationLock;
import com.velsarel.android.app.gpxviewer.enumeration.PrecipitationUnits;
import com.velsarel.android.app.gpxviewer.enumeration.SegmentsShowType;
import com.velsarel.android.app.gpxviewer.enumeration.SpeedUnits;
import com.velsarel.android.app.gpxviewer.enumeration.TMSMapType;
import com.velsarel.android.app.gpxviewer.enumeration.TemperatureUnits;
import com.velsarel.android.app.gpxviewer.enumeration.TimeZoneType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackGraphXAxis;
import com.velsarel.android.app.gpxviewer.enumeration.TrackLineDataGradientMode;
import com.velsarel.android.app.gpxviewer.enumeration.WaypointNotificationVoiceNotificationType;
import com.velsarel.android.app.gpxviewer.model.CustomTMSProvider;
import com.velsarel.android.app.gpxviewer.model.TMSProvider;
import com.velsarel.android.app.gpxviewer.model.ToolbarActionButtonBase;
import com.velsarel.android.app.gpxviewer.model.WMSProvider;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;
import unnamed.IndexedKeyBuilder;

/**
 * Every setting is a public mutable field that other code reads and writes directly. loadSettings
 * calls ordinal() on the enum fields and add or put on the collections, so all of those fields
 * must be non-null before it runs.
 */
public class AppSettings extends AppBaseSettings {

    // <editor-fold desc="Fields">

    public boolean mAlwaysDownloadImages;

    public int mApplicationLastVersionCode;

    /**
     * Loaded as stored; nothing in loadSettings increments this counter.
     */
    public int mApplicationLaunchCount;

    public float mCameraStartBearing;

    /**
     * A stored NaN here or in mCameraStartLng is reset to 0 on load, so the start position is
     * always a number; zoom, tilt and bearing get no such check.
     */
    public float mCameraStartLat;

    public float mCameraStartLng;

    public float mCameraStartTilt;

    public float mCameraStartZoom;

    /**
     * Saved as its ordinal, so the order of CoordinateType's constants is part of the stored
     * format, as it is for every other enum field in this class.
     */
    public CoordinateType mCoordinateType;

    public boolean mDisableScreenLock;

    public float mDistanceMarkersDistance;

    public DistanceUnits mDistanceUnits;

    public ElevationChangeUnits mElevationChangeUnits;

    public ElevationUnits mElevationUnits;

    public boolean mEnableCrashlytics;

    public boolean mEnableGoogleAnalytics;

    public int mEnableMapGestures;

    public String mEndMarkerIcon;

    /**
     * Holds favorite file paths. Loading skips null and empty entries, so the list can be shorter
     * than the stored count.
     */
    public ArrayList<String> mFavoriteFiles;

    public int mFileBrowserActivitySelectedTab;

    public int mFileBrowserChooserLastIndex;

    public boolean mFileBrowserDontCloseOpenedFiles;

    public boolean mFileBrowserReverseSorting;

    public boolean mFileBrowserShowInternalFileBrowserQuestion;

    public boolean mFileBrowserShowWarningCompress;

    public FileBrowserSortType mFileBrowserSort;

    /**
     * The current value is passed as the fallback to getString, so this stays null after loading
     * if it was null before and the key is absent.
     */
    public String mFileBrowserStartDir;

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
     * Maps a path to a long value. On load, any pair whose key is empty or whose value is 0 or
     * less is dropped.
     */
    public Map<String, Long> mHistoryFiles;

    public boolean mHour24Format;

    public boolean mInAppReviewShown;

    public boolean mKeepScreenOn;

    public long mLastWeatherRefreshTime;

    public CoordinateTypeLatLngFormat mLatLngFormat;

    /**
     * When true, loadSettings queues stored files into the file browser's opened list and rewrites
     * the removed-files list. When false, that whole step is skipped and the stored lists are left
     * untouched.
     */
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

    /**
     * loadSettings only appends CustomTMSProvider instances, each decoded from a JSON string with
     * Gson, after whatever the list already holds.
     */
    public ArrayList<TMSProvider> mTMSProviders;

    public TemperatureUnits mTemperatureUnits;

    public TimeZoneType mTimeZoneType;

    /**
     * Each entry is an index into ToolbarActionButtonBase.ACTION_ID_STRINGS, or -1 when the stored
     * id string matched none of them.
     */
    public ArrayList<Integer> mToolbarActionButtons;

    /**
     * Holds color ints in stored order. A stored count of 0 or less fills this through
     * setDefaultTrackColors instead.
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

    public float mTrackLineDataGradientModeMaxValue;

    public float mTrackLineDataGradientModeMinValue;

    public int mTrackLineDataGradientNumColors;

    // </editor-fold>

    // <editor-fold desc="Load settings implementation">

    private void loadSettings() {
        // Called ahead of every read in this method, including the base loader, so all reads below
        // happen after it has run.
        fixOldSettings();

        // Base-class settings load before the subclass keys. Several keys below also write
        // inherited fields, such as mTransparentMarkers, mTracksDir and mTrackWidth.
        super.loadSettingsBase();

        // Each read passes the field's current value as the fallback, so a missing key leaves the
        // field unchanged rather than zeroing it.
        mCameraStartLat = mPreferences.getFloat("SETTINGS_CAMERA_LAT", mCameraStartLat);
        mCameraStartLng = mPreferences.getFloat("SETTINGS_CAMERA_LNG", mCameraStartLng);
        // For example, a stored NaN latitude with a longitude of 14.5 ends up as (0, 14.5).
        if (Float.isNaN(mCameraStartLat))
            mCameraStartLat = 0.0f;
        if (Float.isNaN(mCameraStartLng))
            mCameraStartLng = 0.0f;
        mCameraStartZoom = mPreferences.getFloat("SETTINGS_CAMERA_ZOOM", mCameraStartZoom);
        mCameraStartTilt = mPreferences.getFloat("SETTINGS_CAMERA_TILT", mCameraStartTilt);
        mCameraStartBearing = mPreferences.getFloat("SETTINGS_CAMERA_BEARING", mCameraStartBearing);

        mLastWeatherRefreshTime = mPreferences.getLong("SETTINGS_LAST_WEATHER_REFRESH_TIME", mLastWeatherRefreshTime);

        mInAppReviewShown = mPreferences.getBoolean("SETTINGS_IN_APP_REVIEW_SHOWN", mInAppReviewShown);
        mRateDialogShown = mPreferences.getBoolean("SETTINGS_RATE_DIALOG_SHOWN", mRateDialogShown);
        mApplicationLaunchCount = mPreferences.getInt("SETTINGS_APPLICATION_LAUNCH_COUNT", mApplicationLaunchCount);
        mApplicationLastVersionCode = mPreferences.getInt("SETTINGS_APPLICATION_LAST_VERSION_CODE", mApplicationLastVersionCode);

        // The stored int is mapped back through values(), and the fallback is the current
        // constant's ordinal. The stored int must lie between 0 and values().length - 1, because
        // array indexing throws otherwise. A stored 2 selects the third constant, so reordering
        // constants changes what existing stored values mean.
        mTMSMapType = TMSMapType.values()[mPreferences.getInt("SETTINGS_TMS_MAP_TYPE", mTMSMapType.ordinal())];

        mFollowGPSPosition = mPreferences.getBoolean("SETTINGS_FOLLOW_GPS_POSITION", mFollowGPSPosition);

        mRotateMap = mPreferences.getBoolean("SETTINGS_ROTATE_MAP", mRotateMap);

        mShowWaypoints = mPreferences.getBoolean("SETTINGS_SHOW_WAYPOINTS", mShowWaypoints);

        mTransparentMarkers = mPreferences.getBoolean("SETTINGS_TRANSPARENT_MARKERS", mTransparentMarkers);

        mFollowGPSShowElevation = mPreferences.getBoolean("SETTINGS_FOLLOW_GPS_SHOW_ELEVATION", mFollowGPSShowElevation);

        mOpenedWaypointsHiddenShowInfo = mPreferences.getBoolean("SETTINGS_OPENED_WAYPOINTS_HIDDEN_SHOW_INFO", mOpenedWaypointsHiddenShowInfo);

        mTrackInfoShowFileInfo = mPreferences.getBoolean("SETTINGS_TRACK_INFO_SHOW_FILE_INFO", mTrackInfoShowFileInfo);

        mTrackListActivityShowFiles = mPreferences.getBoolean("SETTINGS_TRACK_LIST_ACTIVITY_SHOW_FILES", mTrackListActivityShowFiles);

        mWaypointInfoShowFileInfo = mPreferences.getBoolean("SETTINGS_WAYPOINT_INFO_SHOW_FILE_INFO", mWaypointInfoShowFileInfo);

        mWaypointListActivityShowFiles = mPreferences.getBoolean("SETTINGS_WAYPOINT_LIST_ACTIVITY_SHOW_FILES", mWaypointListActivityShowFiles);

        mGraphZoomYAxis = mPreferences.getBoolean("SETTINGS_GRAPH_ZOOM_Y_AXIS", mGraphZoomYAxis);

        mGraphShowAllPoints = mPreferences.getBoolean("SETTINGS_GRAPH_SHOW_ALL_POINTS", mGraphShowAllPoints);

        mGraphShowPreviewGraph = mPreferences.getBoolean("SETTINGS_GRAPH_SHOW_PREVIEW_GRAPH", mGraphShowPreviewGraph);

        mSegmentsShowType = SegmentsShowType.values()[mPreferences.getInt("SETTINGS_SEGMENTS_SHOW_TYPE", mSegmentsShowType.ordinal())];

        mSegmentsCustomDistanceMeters = mPreferences.getFloat("SETTINGS_SEGMENTS_CUSTOM_DISTANCE_METERS", mSegmentsCustomDistanceMeters);

        mSegmentsShowTime = mPreferences.getBoolean("SETTINGS_SEGMENTS_SHOW_TIME", mSegmentsShowTime);

        mTrackColorsGripLeft = mPreferences.getBoolean("SETTINGS_TRACK_COLORS_GRIP_LEFT", mTrackColorsGripLeft);

        mFileBrowserActivitySelectedTab = mPreferences.getInt("SETTINGS_SELECTED_FILE_BROWSER_ACTIVITY_TAB", mFileBrowserActivitySelectedTab);

        mFileBrowserChooserLastIndex = mPreferences.getInt("SETTINGS_FILE_BROWSER_CHOOSER_LAST_INDEX", mFileBrowserChooserLastIndex);

        mFileBrowserDontCloseOpenedFiles = mPreferences.getBoolean("SETTINGS_FILE_BROWSER_DONT_CLOSE_OPENED_FILES", mFileBrowserDontCloseOpenedFiles);

        mFileBrowserSort = FileBrowserSortType.values()[mPreferences.getInt("SETTINGS_FILE_BROWSER_SORT", mFileBrowserSort.ordinal())];

        mFileBrowserReverseSorting = mPreferences.getBoolean("SETTINGS_FILE_BROWSER_REVERSE_SORTING", mFileBrowserReverseSorting);

        mFileBrowserShowWarningCompress = mPreferences.getBoolean("SETTINGS_FILE_BROWSER_SHOW_WARNING_COMPRESS", mFileBrowserShowWarningCompress);

        mFileBrowserShowInternalFileBrowserQuestion = mPreferences.getBoolean("SETTINGS_FILE_SHOW_INTERNAL_FILE_BROWSER_QUESTION", mFileBrowserShowInternalFileBrowserQuestion);

        mFileBrowserStartDir = mPreferences.getString("SETTINGS_FILE_BROWSER_START_DIR_PATH", mFileBrowserStartDir);

        mTrackListActivitySelectedTab = mPreferences.getInt("SETTINGS_SELECTED_TRACK_LIST_ACTIVITY_TAB", mTrackListActivitySelectedTab);

        mWaypointListActivitySelectedTab = mPreferences.getInt("SETTINGS_SELECTED_WAYPOINT_LIST_ACTIVITY_TAB", mWaypointListActivitySelectedTab);

        mKeepScreenOn = mPreferences.getBoolean("SETTINGS_USER_INTERFACE_KEEP_SCREEN_ON", mKeepScreenOn);

        mDisableScreenLock = mPreferences.getBoolean("SETTINGS_USER_INTERFACE_DISABLE_SCREEN_LOCK", mDisableScreenLock);

        mShowInFullscreen = mPreferences.getBoolean("SETTINGS_USER_INTERFACE_SHOW_IN_FULLSCREEN", mShowInFullscreen);

        mOrientationLock = OrientationLock.values()[mPreferences.getInt("SETTINGS_USER_INTERFACE_ORIENTATION_LOCK", mOrientationLock.ordinal())];

        mShowMapButtons = mPreferences.getInt("SETTINGS_USER_INTERFACE_SHOW_MAP_BUTTONS", mShowMapButtons);

        mEnableMapGestures = mPreferences.getInt("SETTINGS_USER_INTERFACE_ENABLE_MAP_GESTURES", mEnableMapGestures);

        mShowOnlineMapBiggerLocationIcon = mPreferences.getBoolean("SETTINGS_USER_INTERFACE_SHOW_ONLINE_MAP_BIGGER_LOCATION_MARKER", mShowOnlineMapBiggerLocationIcon);

        mShowCoordinates = mPreferences.getBoolean("SETTINGS_USER_INTERFACE_SHOW_COORDINATES", mShowCoordinates);

        mShowCrosshairs = mPreferences.getBoolean("SETTINGS_USER_INTERFACE_SHOW_CROSSHAIRS", mShowCrosshairs);

        mShowScaleBar = mPreferences.getBoolean("SETTINGS_USER_INTERFACE_SHOW_SCALE_BAR", mShowScaleBar);

        mShowFollowGPSButton = mPreferences.getBoolean("SETTINGS_USER_INTERFACE_SHOW_FOLLOW_GPS_BUTTON", mShowFollowGPSButton);

        mVolumeButtonsAsZoom = mPreferences.getBoolean("SETTINGS_USER_INTERFACE_VOLUME_BUTTONS_AS_ZOOM", mVolumeButtonsAsZoom);

        mMaxSpeedOnSpeedometer = mPreferences.getFloat("SETTINGS_USER_INTERFACE_MAX_SPEED_ON_SPEEDOMETER", mMaxSpeedOnSpeedometer);

        mMoveToTracksWaypointsOnStartup = mPreferences.getBoolean("SETTINGS_USER_INTERFACE_MOVE_TO_TRACKS_WAYPOINTS_ON_STARTUP",
                mMoveToTracksWaypointsOnStartup);

        mShowCloseConfirmation = mPreferences.getBoolean("SETTINGS_USER_INTERFACE_SHOW_CLOSE_CONFIRMATION", mShowCloseConfirmation);

        mShowToolbar = mPreferences.getBoolean("SETTINGS_USER_INTERFACE_SHOW_TOOLBAR", mShowToolbar);

        mShowTrackName = mPreferences.getBoolean("SETTINGS_USER_INTERFACE_SHOW_TRACK_NAME", mShowTrackName);

        mFileBrowserUseExternalBrowser = mPreferences.getBoolean("SETTINGS_FILE_BROWSER_USE_EXTERNAL_BROWSER", mFileBrowserUseExternalBrowser);

        mLoadLastOpenedFiles = mPreferences.getBoolean("SETTINGS_FILE_BROWSER_LOAD_LAST_OPENED_FILES", mLoadLastOpenedFiles);

        mRecursiveCounting = mPreferences.getBoolean("SETTINGS_FILE_BROWSER_RECURSIVE_COUNTING", mRecursiveCounting);

        mOpenLastDirectory = mPreferences.getBoolean("SETTINGS_FILE_BROWSER_OPEN_LAST_DIRECTORY", mOpenLastDirectory);

        mShowSelectedFilesCount = mPreferences.getBoolean("SETTINGS_FILE_BROWSER_SHOW_SELECTED_FILES_COUNT", mShowSelectedFilesCount);

        // This field is inherited from AppBaseSettings but uses the same keep-current fallback as
        // the fields declared here.
        mTracksDir = mPreferences.getString("SETTINGS_FILE_BROWSER_TRACKS_DIR", mTracksDir);

        mScreenshotsDir = mPreferences.getString("SETTINGS_FILE_BROWSER_SCREENSHOTS_DIR", mScreenshotsDir);

        mTMSProviderId = mPreferences.getInt("SETTINGS_MAP_TMS_PROVIDER_ID", mTMSProviderId);

        mWMSProviderId = mPreferences.getInt("SETTINGS_MAP_WMS_MAP_PROVIDER_ID", mWMSProviderId);

        mOpenWeatherMapProviderId = mPreferences.getInt("SETTINGS_MAP_OPENWEATHERMAP_PROVIDER_ID", mOpenWeatherMapProviderId);

        mTrackElevationChangeFlat = mPreferences.getFloat("SETTINGS_TRACK_ELEVATION_CHANGE_FLAT", mTrackElevationChangeFlat);

        mSmoothTrackData = mPreferences.getInt("SETTINGS_TRACK_SMOOTH_DATA", mSmoothTrackData);

        mShowBaseMarkers = mPreferences.getBoolean("SETTINGS_TRACK_SHOW_BASE_MARKERS", mShowBaseMarkers);

        mMoveToTrack = mPreferences.getBoolean("SETTINGS_TRACK_MOVE_TO_TRACK", mMoveToTrack);

        mShowTrackGraph = mPreferences.getBoolean("SETTINGS_TRACK_SHOW_GRAPH", mShowTrackGraph);

        mGenerateOnDemandTrackGraph = mPreferences.getBoolean("SETTINGS_TRACK_GENERATE_ON_DEMAND_GRAPH", mGenerateOnDemandTrackGraph);

        mSpeedInGraph = mPreferences.getBoolean("SETTINGS_TRACK_SPEED_IN_GRAPH", mSpeedInGraph);

        mTrackGraphXAxis = TrackGraphXAxis.values()[mPreferences.getInt("SETTINGS_TRACK_GRAPH_X_AXIS", mTrackGraphXAxis.ordinal())];

        mShowTrackPreview = mPreferences.getBoolean("SETTINGS_TRACK_SHOW_PREVIEW", mShowTrackPreview);

        mGenerateOnDemandTrackPreview = mPreferences.getBoolean("SETTINGS_TRACK_GENERATE_ON_DEMAND_PREVIEW", mGenerateOnDemandTrackPreview);

        mTrackResolveOverlappingWaypoints = mPreferences.getBoolean("SETTINGS_TRACK_RESOLVE_OVERLAPPING_WAYPOINTS", mTrackResolveOverlappingWaypoints);

        mShowDirectionMarkers = mPreferences.getBoolean("SETTINGS_TRACK_SHOW_DIRECTION_MARKERS", mShowDirectionMarkers);

        mShowDistanceMarkers = mPreferences.getBoolean("SETTINGS_TRACK_SHOW_DISTANCE_MARKERS", mShowDistanceMarkers);

        mDistanceMarkersDistance = mPreferences.getFloat("SETTINGS_TRACK_DISTANCE_MARKERS_DISTANCE", mDistanceMarkersDistance);

        mTrackMapGraphData = mPreferences.getInt("SETTINGS_TRACK_MAP_GRAPH_DATA", mTrackMapGraphData);

        mTrackMapGraphDataZooming = mPreferences.getBoolean("SETTINGS_TRACK_MAP_GRAPH_DATA_ZOOMING", mTrackMapGraphDataZooming);

        mTrackMapGraphPin = mPreferences.getBoolean("SETTINGS_TRACK_MAP_GRAPH_PIN", mTrackMapGraphPin);

        mTrackShowInfoMapGraphData = mPreferences.getBoolean("SETTINGS_TRACK_SHOW_INFO_MAP_GRAPH_DATA", mTrackShowInfoMapGraphData);

        mTrackWidth = mPreferences.getInt("SETTINGS_TRACK_WIDTH", mTrackWidth);

        mTrackOutline = mPreferences.getBoolean("SETTINGS_TRACK_OUTLINE", mTrackOutline);

        mTrackCustomColor = mPreferences.getBoolean("SETTINGS_TRACK_CUSTOM_COLOR", mTrackCustomColor);

        mTrackJoinSegments = mPreferences.getBoolean("SETTINGS_TRACK_JOIN_SEGMENTS", mTrackJoinSegments);

        mTrackLineSegments = mPreferences.getBoolean("SETTINGS_TRACK_LINE_SEGMENTS", mTrackLineSegments);

        mTrackLineData = mPreferences.getInt("SETTINGS_TRACK_LINE_DATA", mTrackLineData);

        mTrackLineDataGradientMode = TrackLineDataGradientMode.values()[mPreferences.getInt("SETTINGS_TRACK_LINE_DATA_GRADIENT_MODE", mTrackLineDataGradientMode.ordinal())];

        mTrackLineDataGradientModeMinValue = mPreferences.getFloat("SETTINGS_TRACK_LINE_DATA_GRADIENT_MODE_MIN_VALUE", mTrackLineDataGradientModeMinValue);

        mTrackLineDataGradientModeMaxValue = mPreferences.getFloat("SETTINGS_TRACK_LINE_DATA_GRADIENT_MODE_MAX_VALUE", mTrackLineDataGradientModeMaxValue);

        mTrackLineDataGradientNumColors = mPreferences.getInt("SETTINGS_TRACK_LINE_DATA_GRADIENT_NUM_COLORS", mTrackLineDataGradientNumColors);

        mStartMarkerIcon = mPreferences.getString("SETTINGS_TRACK_START_MARKER_ICON", mStartMarkerIcon);

        mEndMarkerIcon = mPreferences.getString("SETTINGS_TRACK_END_MARKER_ICON", mEndMarkerIcon);

        mWaypointShowInfoWaypointSymbolsFromDirectory = mPreferences.getBoolean("SETTINGS_WAYPOINT_SHOW_INFO_WAYPOINT_SYMBOLS_FROM_DIRECTORY", mWaypointShowInfoWaypointSymbolsFromDirectory);

        mShowMarkers = mPreferences.getBoolean("SETTINGS_WAYPOINT_SHOW_MARKERS", mShowMarkers);

        mWaypointShowWaypointPreview = mPreferences.getBoolean("SETTINGS_WAYPOINT_SHOW_WAYPOINT_PREVIEW", mWaypointShowWaypointPreview);

        mShowWaypointNames = mPreferences.getBoolean("SETTINGS_WAYPOINT_SHOW_WAYPOINT_NAMES", mShowWaypointNames);

        mWaypointMarkerScale = mPreferences.getInt("SETTINGS_WAYPOINT_MARKER_SCALE", mWaypointMarkerScale);

        mDistanceUnits = DistanceUnits.values()[mPreferences.getInt("SETTINGS_UNITS_DISTANCE", mDistanceUnits.ordinal())];

        mElevationUnits = ElevationUnits.values()[mPreferences.getInt("SETTINGS_UNITS_ELEVATION", mElevationUnits.ordinal())];

        mSpeedUnits = SpeedUnits.values()[mPreferences.getInt("SETTINGS_UNITS_SPEED", mSpeedUnits.ordinal())];

        mElevationChangeUnits = ElevationChangeUnits.values()[mPreferences.getInt("SETTINGS_UNITS_ELEVATION_CHANGE", mElevationChangeUnits.ordinal())];

        mTemperatureUnits = TemperatureUnits.values()[mPreferences.getInt("SETTINGS_UNITS_TEMPERATURE", mTemperatureUnits.ordinal())];

        mPrecipitationUnits = PrecipitationUnits.values()[mPreferences.getInt("SETTINGS_UNITS_PRECIPITATION", mPrecipitationUnits.ordinal())];

        mCoordinateType = CoordinateType.values()[mPreferences.getInt("SETTINGS_UNITS_COORDINATE_TYPE", mCoordinateType.ordinal())];

        mLatLngFormat = CoordinateTypeLatLngFormat.values()[mPreferences.getInt("SETTINGS_UNITS_LAT_LNG_FORMAT", mLatLngFormat.ordinal())];

        mTimeZoneType = TimeZoneType.values()[mPreferences.getInt("SETTINGS_UNITS_TIME_ZONE_TYPE", mTimeZoneType.ordinal())];

        mHour24Format = mPreferences.getBoolean("SETTINGS_UNITS_HOUR_24_FORMAT", mHour24Format);

        mRotateCameraAccordingToGPS = mPreferences.getBoolean("SETTINGS_GPS_ROTATE_CAMERA_ACCORDING_TO_GPS", mRotateCameraAccordingToGPS);

        mMovePositionDownWhenFollowingGPS = mPreferences.getBoolean("SETTINGS_GPS_MOVE_POSITION_DOWN_WHEN_FOLLOWING_GPS", mMovePositionDownWhenFollowingGPS);

        mFollowGPSZoom = mPreferences.getInt("SETTINGS_GPS_FOLLOW_GPS_ZOOM", mFollowGPSZoom);

        mShowOffTrackWarning = mPreferences.getBoolean("SETTINGS_GPS_SHOW_OFF_TRACK_WARNING", mShowOffTrackWarning);

        mOffTrackWarningDistance = mPreferences.getFloat("SETTINGS_GPS_OFF_TRACK_WARNING_DISTANCE", mOffTrackWarningDistance);

        mOffTrackWarningVoiceNotificationType = OffTrackWarningVoiceNotificationType.values()[mPreferences.getInt("SETTINGS_GPS_OFF_TRACK_WARNING_VOICE_NOTIFICATION_TYPE",
                mOffTrackWarningVoiceNotificationType.ordinal())];

        mOffTrackWarningVoiceNotificationSound = mPreferences.getBoolean("SETTINGS_GPS_OFF_TRACK_WARNING_VOICE_NOTIFICATION_SOUND", mOffTrackWarningVoiceNotificationSound);

        mWaypointNotification = mPreferences.getBoolean("SETTINGS_GPS_WAYPOINT_NOTIFICATION", mWaypointNotification);

        mWaypointNotificationAutoHide = mPreferences.getBoolean("SETTINGS_GPS_WAYPOINT_NOTIFICATION_AUTO_HIDE", mWaypointNotificationAutoHide);

        mWaypointNotificationDistance = mPreferences.getFloat("SETTINGS_GPS_WAYPOINT_NOTIFICATION_DISTANCE", mWaypointNotificationDistance);

        mWaypointNotificationVoiceNotificationType = WaypointNotificationVoiceNotificationType.values()[mPreferences.getInt(
                "SETTINGS_GPS_WAYPOINT_NOTIFICATION_VOICE_NOTIFICATION_TYPE", mWaypointNotificationVoiceNotificationType.ordinal())];

        mWaypointNotificationVoiceNotificationSound = mPreferences.getBoolean("SETTINGS_GPS_WAYPOINT_NOTIFICATION_VOICE_NOTIFICATION_SOUND", mWaypointNotificationVoiceNotificationSound);

        mShowFlickrPhotos = mPreferences.getBoolean("SETTINGS_IMAGES_SHOW_FLICKR_PHOTOS", mShowFlickrPhotos);

        mAlwaysDownloadImages = mPreferences.getBoolean("SETTINGS_IMAGES_ALWAYS_DOWNLOAD_IMAGES", mAlwaysDownloadImages);

        mEnableCrashlytics = mPreferences.getBoolean("SETTINGS_PRIVACY_ENABLE_CRASHLYTICS", mEnableCrashlytics);

        mEnableGoogleAnalytics = mPreferences.getBoolean("SETTINGS_PRIVACY_ENABLE_GOOGLE_ANALYTICS", mEnableGoogleAnalytics);

        mTrackbookJwtToken = mPreferences.getString("SETTINGS_TRACKBOOK_JWT_TOKEN", mTrackbookJwtToken);

        mTrackbookShowTracks = mPreferences.getBoolean("SETTINGS_TRACKBOOK_SHOW_TRACKS", mTrackbookShowTracks);

        mTrackbookShowWaypoints = mPreferences.getBoolean("SETTINGS_TRACKBOOK_SHOW_WAYPOINTS", mTrackbookShowWaypoints);

        // Toolbar action buttons
        int toolbarActionButtonsCount = mPreferences.getInt("SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTONS_COUNT", 0);
        // A count of 0 or less, which includes a missing count, means no button list was saved, so
        // the defaults are used. A saved list is never merged with the defaults.
        if (toolbarActionButtonsCount > 0) {
            for (int i = 0; i < toolbarActionButtonsCount; i++) {
                // Each button is stored by its id string rather than by its index. A missing entry
                // reads as the empty string.
                String b = mPreferences.getString("SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTON" + i, "");

                // A linear search maps the string back to its position in ACTION_ID_STRINGS; if
                // the stored string equals element 3, btnId becomes 3. With no match, btnId stays
                // -1 and is still appended, so the list grows by exactly the stored count.
                int btnId = -1;
                for (int j = 0; j < ToolbarActionButtonBase.ACTION_ID_STRINGS.length; j++) {
                    String btnIdStr = ToolbarActionButtonBase.ACTION_ID_STRINGS[j];
                    if (btnIdStr.equals(b)) {
                        btnId = j;
                        break;
                    }
                }

                mToolbarActionButtons.add(btnId);
            }
        } else {
            setDefaultToolbarActionButtons();
        }

        // Favorite files
        int favoriteFilesCount = mPreferences.getInt("SETTINGS_FAVORITE_FILES_COUNT", 0);
        // Keys are the prefix followed by the index, so a count of 2 reads SETTINGS_FAVORITE_FILE0
        // and SETTINGS_FAVORITE_FILE1.
        for (int i = 0; i < favoriteFilesCount; i++) {
            String file = mPreferences.getString("SETTINGS_FAVORITE_FILE" + i, null);
            if (file != null && !file.equals(""))
                mFavoriteFiles.add(file);
        }

        // History files
        int historyFilesCount = mPreferences.getInt("SETTINGS_HISTORY_FILES_COUNT", 0);
        for (int i = 0; i < historyFilesCount; i++) {
            String key = mPreferences.getString("SETTINGS_HISTORY_FILE_KEY" + i, null);
            // Keys and values sit under parallel indexed keys. A missing value reads as 0, and
            // like an empty key it causes the pair to be skipped. With a count of 2 and values 0
            // and 1700, only the second pair is kept.
            long value = mPreferences.getLong("SETTINGS_HISTORY_FILE_VALUE" + i, 0);
            if (key != null && !key.equals("") && value > 0)
                mHistoryFiles.put(key, value);
        }

        // Load last opened files (only if setting is enabled)
        if (mLoadLastOpenedFiles) {
            // Gathers every path that was not queued for opening, from both loops below, so it can
            // be saved as the new removed list.
            ArrayList<String> toRemove = new ArrayList<>();

            // This is the live list in the shared AppState singleton, mutated in place, so entries
            // added here are visible to whatever reads that file browser state afterwards.
            ArrayList<String> filesToOpened = AppState.getInstance().mFileBrowserActivity.mOpenedFiles;

            // Files recorded as removed on an earlier load are checked first. Any that still
            // exists and is not already queued is added back to the open list, ahead of the
            // regular entries. The rest are carried into toRemove again.
            int removedFilesCount = mPreferences.getInt("SETTINGS_LAST_OPENED_FILES_REMOVED_COUNT", 0);
            for (int i = 0; i < removedFilesCount; i++) {
                String removedFile = mPreferences.getString("SETTINGS_LAST_OPENED_FILE_REMOVED" + i, "");

                File file = new File(removedFile);
                if (file.exists() && !filesToOpened.contains(removedFile)) {
                    filesToOpened.add(removedFile);
                } else {
                    toRemove.add(removedFile);
                }
            }

            // Next comes the regular last-opened list. A path that exists and is new is queued,
            // while a missing file or a duplicate goes to toRemove. Null or empty entries are
            // dropped without being recorded anywhere.
            int lastOpenedFilesCount = mPreferences.getInt("SETTINGS_LAST_OPENED_FILES_COUNT", 0);
            for (int i = 0; i < lastOpenedFilesCount; i++) {
                String file = mPreferences.getString("SETTINGS_LAST_OPENED_FILE" + i, null);
                if (file != null && !file.equals("")) {
                    File f = new File(file);
                    // For stored entries a, a, c, where a exists and c does not, the open list
                    // gains a once and toRemove receives a and c.
                    if (f.exists() && !filesToOpened.contains(file)) {
                        filesToOpened.add(file);
                    } else {
                        toRemove.add(file);
                    }
                }
            }

            // Only the removed list is rewritten here. The SETTINGS_LAST_OPENED_FILE entries are
            // left as they were stored.
            SharedPreferences.Editor editPrefs = mPreferences.edit();
            int removedFilesCountIndex = 0;

            // Store the files that were not reopened as removed ones
            for (int i = 0; i < toRemove.size(); i++) {
                // Entries are written in toRemove order, numbered from 0, under keys that
                // IndexedKeyBuilder builds from the index and the prefix.
                editPrefs.putString(IndexedKeyBuilder.build(removedFilesCountIndex, "SETTINGS_LAST_OPENED_FILE_REMOVED"), toRemove.get(i));
                removedFilesCountIndex++;
            }
            // The count matches the number of entries just written, so the next load reads exactly
            // these. An empty toRemove stores a count of 0.
            editPrefs.putInt("SETTINGS_LAST_OPENED_FILES_REMOVED_COUNT", removedFilesCountIndex);

            // commit writes synchronously before loading continues, and its boolean result is not
            // checked.
            editPrefs.commit();
        }

        // Track colors
        int trackColorsCount = mPreferences.getInt("SETTINGS_TRACK_COLORS_COUNT", 0);
        // As with toolbar buttons, a count of 0 or less falls back to setDefaultTrackColors.
        // Otherwise each color is appended in index order, with 0xFFFFFFFF used for any missing
        // entry.
        if (trackColorsCount > 0) {
            for (int i = 0; i < trackColorsCount; i++) {
                int clr = mPreferences.getInt("SETTINGS_TRACK_COLOR" + i, 0xFFFFFFFF);
                mTrackColors.add(clr);
            }
        } else {
            setDefaultTrackColors();
        }

        // Symbol-to-icon pairs are stored under parallel indexed keys and put into the inherited
        // mWaypointSymbolIcons. A pair with either side null or empty is skipped.
        int waypointSymbolsCount = mPreferences.getInt("SETTINGS_WAYPOINT_SYMBOLS_ICONS_COUNT", 0);
        if (waypointSymbolsCount > 0) {
            for (int i = 0; i < waypointSymbolsCount; i++) {
                String symbol = mPreferences.getString("SETTINGS_WAYPOINT_SYMBOL_ICON_KEY" + i, null);
                String iconName = mPreferences.getString("SETTINGS_WAYPOINT_SYMBOL_ICON_VALUE" + i, null);
                if (symbol != null && !symbol.equals("") && iconName != null && !iconName.equals(""))
                    mWaypointSymbolIcons.put(symbol, iconName);
            }
        } else {
            // Defaults are used only when the stored count is 0 or less. A positive count whose
            // pairs are all skipped leaves the map without defaults, apart from the default-symbol
            // entry ensured below.
            setDefaultWaypointSymbols();
        }

        // Make sure the default symbol always has an icon
        if (!mWaypointSymbolIcons.containsKey("default"))
            mWaypointSymbolIcons.put("default", "default");

        // For TMS and WMS providers
        Gson gson = new GsonBuilder().create();

        // One Gson instance decodes every provider below. Each TMS entry is a JSON string decoded
        // as CustomTMSProvider and appended to mTMSProviders. Null entries are skipped without
        // being parsed.
        int tmsProvidersCount = mPreferences.getInt("SETTINGS_TMS_PROVIDERS_COUNT", 0);
        if (tmsProvidersCount > 0) {
            for (int i = 0; i < tmsProvidersCount; i++) {
                String providerJson = mPreferences.getString("SETTINGS_TMS_PROVIDER" + i, null);
                if (providerJson != null) {
                    // The anonymous TypeToken subclass captures the type for Gson. For a
                    // non-generic class like this one, it yields the same type as
                    // CustomTMSProvider.class.
                    Type type = new TypeToken<CustomTMSProvider>() {
                    }.getType();

                    // Gson returns null for empty JSON input, which the null check below filters
                    // out. Malformed JSON throws JsonSyntaxException, which propagates out of
                    // loadSettings.
                    CustomTMSProvider tmsProvider = gson.fromJson(providerJson, type);
                    if (tmsProvider != null)
                        mTMSProviders.add(tmsProvider);
                }
            }
        }

        // WMS providers follow the same count-plus-indexed-JSON scheme and are decoded as
        // WMSProvider into the inherited mWMSProviders list.
        int wmsProvidersCount = mPreferences.getInt("SETTINGS_WMS_PROVIDERS_COUNT", 0);
        if (wmsProvidersCount > 0) {
            for (int i = 0; i < wmsProvidersCount; i++) {
                String providerJson = mPreferences.getString("SETTINGS_WMS_PROVIDER" + i, null);
                if (providerJson != null) {
                    Type type = new TypeToken<WMSProvider>() {
                    }.getType();

                    WMSProvider wmsProvider = gson.fromJson(providerJson, type);
                    if (wmsProvider != null)
                        mWMSProviders.add(wmsProvider);
                }
            }
        }
    }

    // </editor-fold>

}
