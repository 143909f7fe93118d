/*
 * Gathers the app's user preferences into one object of public, mutable fields, beside the
 * constant tables those settings rely on: the string keys they are stored under, in-app product
 * ids, built-in map ids, track line limits, default color tables and directory paths. The static
 * constants are computed once, when the class is first initialized. Some of them read the Android
 * storage environment and the application context at that moment, so loading the class depends on
 * MainApplication.getAppContext() already returning a context. The instance fields have no
 * locking, except the waypoint symbol map, and other code reads and writes them directly.
 */
package com.velsarel.android.app.gpxviewer.preference;

import android.os.Environment;

import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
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
import com.velsarel.android.app.gpxviewer.enumeration.ThemeType;
import com.velsarel.android.app.gpxviewer.enumeration.TimeZoneType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackGraphXAxis;
import com.velsarel.android.app.gpxviewer.enumeration.TrackLineDataGradientMode;
import com.velsarel.android.app.gpxviewer.enumeration.WaypointNotificationVoiceNotificationType;
import com.velsarel.android.app.gpxviewer.model.OpenWeatherMapProvider;
import com.velsarel.android.app.gpxviewer.model.TMSProvider;
import com.velsarel.android.app.gpxviewer.model.WMSProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The key constants are protected, so only this package and subclasses can use them. The product
 * ids, map ids, limits and defaults are public to any caller.
 */
public class AppSettings extends AppBaseSettings {

    /**
     * One slot per process, because it is static. It stays null until something assigns it.
     */
    private static AppSettings mInstance;

    // Settings keys
    protected static final String SETTINGS_USER_INTERFACE_KEEP_SCREEN_ON = "SETTINGS_USER_INTERFACE_KEEP_SCREEN_ON";
    /**
     * Each key's string value matches its constant name, except where noted below. The string is
     * what identifies the stored value, so renaming a constant is harmless, but editing its string
     * separates it from what is already stored under the old text.
     */
    protected static final String SETTINGS_USER_INTERFACE_DISABLE_SCREEN_LOCK = "SETTINGS_USER_INTERFACE_DISABLE_SCREEN_LOCK";
    protected static final String SETTINGS_USER_INTERFACE_ORIENTATION_LOCK = "SETTINGS_USER_INTERFACE_ORIENTATION_LOCK";
    protected static final String SETTINGS_USER_INTERFACE_THEME = "SETTINGS_USER_INTERFACE_THEME";
    protected static final String SETTINGS_USER_INTERFACE_VOLUME_BUTTONS_AS_ZOOM = "SETTINGS_USER_INTERFACE_VOLUME_BUTTONS_AS_ZOOM";
    protected static final String SETTINGS_USER_INTERFACE_SHOW_IN_FULLSCREEN = "SETTINGS_USER_INTERFACE_SHOW_IN_FULLSCREEN";
    protected static final String SETTINGS_USER_INTERFACE_SHOW_TOOLBAR = "SETTINGS_USER_INTERFACE_SHOW_TOOLBAR";
    protected static final String SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTONS_COUNT = "SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTONS_COUNT";
    /**
     * Apart from the count key just above, this is the only toolbar key. The chosen buttons
     * themselves are held in the list mToolbarActionButtons.
     */
    protected static final String SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTON = "SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTON";
    protected static final String SETTINGS_USER_INTERFACE_SHOW_COORDINATES = "SETTINGS_USER_INTERFACE_SHOW_COORDINATES";
    protected static final String SETTINGS_USER_INTERFACE_SHOW_MAP_BUTTONS = "SETTINGS_USER_INTERFACE_SHOW_MAP_BUTTONS";
    protected static final String SETTINGS_USER_INTERFACE_SHOW_CROSSHAIRS = "SETTINGS_USER_INTERFACE_SHOW_CROSSHAIRS";
    protected static final String SETTINGS_USER_INTERFACE_ENABLE_MAP_GESTURES = "SETTINGS_USER_INTERFACE_ENABLE_MAP_GESTURES";
    protected static final String SETTINGS_USER_INTERFACE_SHOW_FOLLOW_GPS_BUTTON = "SETTINGS_USER_INTERFACE_SHOW_FOLLOW_GPS_BUTTON";
    protected static final String SETTINGS_USER_INTERFACE_SHOW_CLOSE_CONFIRMATION = "SETTINGS_USER_INTERFACE_SHOW_CLOSE_CONFIRMATION";
    protected static final String SETTINGS_USER_INTERFACE_SHOW_TRACK_NAME = "SETTINGS_USER_INTERFACE_SHOW_TRACK_NAME";
    protected static final String SETTINGS_USER_INTERFACE_MOVE_TO_TRACKS_WAYPOINTS_ON_STARTUP = "SETTINGS_USER_INTERFACE_MOVE_TO_TRACKS_WAYPOINTS_ON_STARTUP";
    protected static final String SETTINGS_USER_INTERFACE_SHOW_SCALE_BAR = "SETTINGS_USER_INTERFACE_SHOW_SCALE_BAR";
    protected static final String SETTINGS_USER_INTERFACE_LANGUAGE = "SETTINGS_USER_INTERFACE_LANGUAGE";
    /**
     * Here the string ends in MARKER while the constant name ends in ICON. The string is the real
     * key, so keep it unchanged even if the name is tidied.
     */
    protected static final String SETTINGS_USER_INTERFACE_SHOW_ONLINE_MAP_BIGGER_LOCATION_ICON = "SETTINGS_USER_INTERFACE_SHOW_ONLINE_MAP_BIGGER_LOCATION_MARKER";
    protected static final String SETTINGS_USER_INTERFACE_MAX_SPEED_ON_SPEEDOMETER = "SETTINGS_USER_INTERFACE_MAX_SPEED_ON_SPEEDOMETER";

    protected static final String SETTINGS_UNITS_DISTANCE = "SETTINGS_UNITS_DISTANCE";
    protected static final String SETTINGS_UNITS_ELEVATION = "SETTINGS_UNITS_ELEVATION";
    protected static final String SETTINGS_UNITS_ELEVATION_CHANGE = "SETTINGS_UNITS_ELEVATION_CHANGE";
    protected static final String SETTINGS_UNITS_TEMPERATURE = "SETTINGS_UNITS_TEMPERATURE";
    protected static final String SETTINGS_UNITS_PRECIPITATION = "SETTINGS_UNITS_PRECIPITATION";
    protected static final String SETTINGS_UNITS_SPEED = "SETTINGS_UNITS_SPEED";
    protected static final String SETTINGS_UNITS_COORDINATE_TYPE = "SETTINGS_UNITS_COORDINATE_TYPE";
    protected static final String SETTINGS_UNITS_LAT_LNG_FORMAT = "SETTINGS_UNITS_LAT_LNG_FORMAT";
    protected static final String SETTINGS_UNITS_TIME_ZONE_TYPE = "SETTINGS_UNITS_TIME_ZONE_TYPE";
    protected static final String SETTINGS_UNITS_HOUR_24_FORMAT = "SETTINGS_UNITS_HOUR_24_FORMAT";

    protected static final String SETTINGS_TRACK_WIDTH = "SETTINGS_TRACK_WIDTH";
    protected static final String SETTINGS_TRACK_START_MARKER_ICON = "SETTINGS_TRACK_START_MARKER_ICON";
    protected static final String SETTINGS_TRANSPARENT_MARKERS = "SETTINGS_TRANSPARENT_MARKERS";

    protected static final String SETTINGS_WMS_PROVIDER = "SETTINGS_WMS_PROVIDER";
    /**
     * Paired with the single-provider key above it, in the same way as the toolbar button keys.
     * The providers themselves are held in mWMSProviders.
     */
    protected static final String SETTINGS_WMS_PROVIDERS_COUNT = "SETTINGS_WMS_PROVIDERS_COUNT";

    protected static final String SETTINGS_WAYPOINT_MARKER_SCALE = "SETTINGS_WAYPOINT_MARKER_SCALE";
    protected static final String SETTINGS_WAYPOINT_SYMBOLS_ICONS_COUNT = "SETTINGS_WAYPOINT_SYMBOLS_ICONS_COUNT";
    /**
     * Key and value keys come as a pair, matching the String-to-String map mWaypointSymbolIcons.
     */
    protected static final String SETTINGS_WAYPOINT_SYMBOL_ICON_KEY = "SETTINGS_WAYPOINT_SYMBOL_ICON_KEY";
    protected static final String SETTINGS_WAYPOINT_SYMBOL_ICON_VALUE = "SETTINGS_WAYPOINT_SYMBOL_ICON_VALUE";
    protected static final String SETTINGS_WAYPOINT_SHOW_MARKERS = "SETTINGS_WAYPOINT_SHOW_MARKERS";
    protected static final String SETTINGS_WAYPOINT_SHOW_WAYPOINT_NAMES = "SETTINGS_WAYPOINT_SHOW_WAYPOINT_NAMES";
    protected static final String SETTINGS_WAYPOINT_SHOW_WAYPOINT_PREVIEW = "SETTINGS_WAYPOINT_SHOW_WAYPOINT_PREVIEW";
    protected static final String SETTINGS_WAYPOINT_SHOW_INFO_WAYPOINT_SYMBOLS_FROM_DIRECTORY = "SETTINGS_WAYPOINT_SHOW_INFO_WAYPOINT_SYMBOLS_FROM_DIRECTORY";

    protected static final String SETTINGS_WAYPOINT_INFO_SHOW_FILE_INFO = "SETTINGS_WAYPOINT_INFO_SHOW_FILE_INFO";
    protected static final String SETTINGS_WAYPOINT_LIST_ACTIVITY_SHOW_FILES = "SETTINGS_WAYPOINT_LIST_ACTIVITY_SHOW_FILES";

    // Application share url
    public static final String SHARE_URL = "share:gpxviewer";

    // In-app purchase product ids
    public static final String SKU_HERE_ONLINE_MAPS = "sku_here_online_maps";
    /**
     * Each string, not the constant name, is the product id. They can differ: the mapycom constant
     * holds a mapycz string. So change only the names, never the strings.
     */
    public static final String SKU_MAPBOX_ONLINE_MAPS = "sku_mapbox_online_maps";
    public static final String SKU_MAPYCOM_ONLINE_MAPS = "sku_mapycz_online_maps";
    public static final String SKU_ONLINE_SERVICES = "sku_sub_online_services";
    public static final String SKU_OPENWEATHERMAP_MAPS = "sku_openweathermap_maps";
    public static final String SKU_THUNDERFOREST_ONLINE_MAPS = "sku_thunderforest_online_maps";
    public static final String SKU_TRACKBOOK_UNLIMITED = "sku_sub_trackbook_unlimited";

    // Ids of the built-in TMS maps
    public static final int TMS_MAP_GOOGLE_NTS_ID = 0;
    /**
     * The ids run without gaps from 0 to 21 and are grouped by map provider. A new built-in map
     * can take 22 without moving any existing value, so ints already in use still point to the
     * same map.
     */
    public static final int TMS_MAP_OPENSTREETMAP_NORMAL_ID = 1;
    public static final int TMS_MAP_OPNVKARTE_PUBLICTRANSPORT_ID = 2;
    public static final int TMS_MAP_OPENTOPOMAP_TERRAIN_ID = 3;
    public static final int TMS_MAP_CYCLOSM_BIKE_ID = 4;
    public static final int TMS_MAP_MAPBOX_NTS_ID = 5;
    public static final int TMS_MAP_MAPBOX_NAVIGATION_ID = 6;
    public static final int TMS_MAP_MAPBOX_LIGHT_ID = 7;
    public static final int TMS_MAP_MAPBOX_DARK_ID = 8;
    public static final int TMS_MAP_HERE_NTS_ID = 9;
    public static final int TMS_MAP_HERE_CARNAV_ID = 10;
    public static final int TMS_MAP_HERE_DAY_ID = 11;
    public static final int TMS_MAP_HERE_NIGHT_ID = 12;
    public static final int TMS_MAP_THUNDERFOREST_TRANSPORT_ID = 13;
    public static final int TMS_MAP_THUNDERFOREST_OPENCYCLEMAP_ID = 14;
    public static final int TMS_MAP_THUNDERFOREST_LANDSCAPE_ID = 15;
    public static final int TMS_MAP_THUNDERFOREST_OUTDOORS_ID = 16;
    public static final int TMS_MAP_THUNDERFOREST_MOBILEATLAS_ID = 17;
    public static final int TMS_MAP_THUNDERFOREST_NEIGHBOURHOOD_ID = 18;
    public static final int TMS_MAP_MAPYCOM_BASIC_ID = 19;
    public static final int TMS_MAP_MAPYCOM_OUTDOOR_ID = 20;
    public static final int TMS_MAP_MAPYCOM_WINTER_ID = 21;

    /**
     * The limits are 3 and 26. For example, if both ends are inclusive they allow 24 different
     * widths.
     */
    public static final int TRACK_LINE_MIN_WIDTH = 3;
    public static final int TRACK_LINE_MAX_WIDTH = 26;
    /**
     * A float, so dividing an int width by it gives a fractional result: a width of 12 divided by
     * 1.2f gives 10.0f, and the maximum of 26 gives about 21.67f.
     */
    public static final float TRACK_LINE_OUTLINE_WIDTH_DIVIDER = 1.2f;

    /**
     * Both prefixes end in a slash, so a resource file name can be appended directly with no
     * separator.
     */
    public static final String WEBVIEW_ASSETS_RES_DIR = "file:///android_asset/";
    public static final String WEBVIEW_DRAWABLE_RES_DIR = "file:///android_res/drawable/";

    /**
     * A fixed locale that does not depend on the device's default.
     */
    public static final Locale LOCALE = Locale.ENGLISH;
    public static final String ROOT_DIR = File.separator;
    /**
     * Read once at class initialization and never refreshed while the process lives.
     */
    public static final String EXTERNAL_STORAGE_DIR = Environment.getExternalStorageDirectory().getPath();
    /**
     * Built by plain concatenation. For example, an external storage path of /sdcard with a /
     * separator gives /sdcard/Tracks.
     */
    public static final String DEFAULT_TRACKS_DIR = EXTERNAL_STORAGE_DIR + ROOT_DIR + "Tracks";

    /**
     * Resolved from the string resources when the class loads, so the value follows the locale in
     * effect at that first load.
     */
    public static final String HTTP_USER_AGENT = MainApplication.getAppContext().getString(R.string.app_name);

    public static final int USE_POINTS_IN_GRAPH = 1000;

    /**
     * Eight entries. The final modifier fixes only the array reference; any caller can still
     * overwrite the elements, and that would change the defaults for everyone.
     */
    public static final int[] DEFAULT_TRACK_COLORS = new int[] {
            -1157562881,
            -1154684916,
            -1148711704,
            -1140860403,
            -1140913985,
            -1140885740,
            -1154062872,
            -1140916224
    };

    /**
     * The two rows differ in length, 6 and 12, so code that picks a row has to use that row's own
     * length and not a shared count.
     */
    public static final int[][] DEFAULT_TRACK_LINE_DATA_COLORS = new int[][] {
            new int[] { -65536, -33024, -256, -16711936, -16776961, -50971 },
            new int[] { -7864320, -65536, -33024, -256, -7667968, -16711936, -16711816, -16711681, -16729345, -16776961, -7642371, -50971 }
    };

    /**
     * The static final maps have no initializer on their declaration, so Java requires each to be
     * assigned exactly once during class initialization. The Map type by itself does not make the
     * contents unmodifiable.
     */
    public static final Map<String, Integer> DEFAULT_COLOR_NAMES_PRINT;

    public static final Map<String, Integer> DEFAULT_COLOR_NAMES;

    /**
     * The same holds for this array: it is assigned once during class initialization, and its
     * elements stay writable.
     */
    public static final OpenWeatherMapProvider[] OPENWEATHERMAP_PROVIDERS;

    /**
     * Instance fields are public and have no accessors. Writers and readers share them directly
     * with no locking, so updates made from several threads need care from the callers.
     */
    public boolean mKeepScreenOn;
    public boolean mDisableScreenLock;
    public OrientationLock mOrientationLock;
    public ThemeType mTheme;
    public boolean mVolumeButtonsAsZoom;
    public boolean mShowInFullscreen;
    public boolean mShowToolbar;
    /**
     * The elements are boxed Integers. A null element would throw NullPointerException when it is
     * unboxed to an int.
     */
    public ArrayList<Integer> mToolbarActionButtons;
    public boolean mShowCoordinates;
    /**
     * Unlike the boolean flags around it, this and mEnableMapGestures are ints, so each can hold
     * more than two states.
     */
    public int mShowMapButtons;
    public boolean mShowCrosshairs;
    public int mEnableMapGestures;
    public boolean mShowFollowGPSButton;
    public boolean mShowCloseConfirmation;
    public boolean mShowTrackName;
    public boolean mMoveToTracksWaypointsOnStartup;
    public boolean mShowScaleBar;
    public String mLanguage;
    public boolean mShowOnlineMapBiggerLocationIcon;
    public float mMaxSpeedOnSpeedometer;

    public DistanceUnits mDistanceUnits;
    public ElevationUnits mElevationUnits;
    public ElevationChangeUnits mElevationChangeUnits;
    public TemperatureUnits mTemperatureUnits;
    public PrecipitationUnits mPrecipitationUnits;
    public SpeedUnits mSpeedUnits;
    public CoordinateType mCoordinateType;
    public CoordinateTypeLatLngFormat mLatLngFormat;
    public TimeZoneType mTimeZoneType;
    public boolean mHour24Format;

    public int mTrackWidth;
    public boolean mTrackOutline;
    public boolean mTrackCustomColor;
    public boolean mTrackJoinSegments;
    public int mTrackLineData;
    public TrackLineDataGradientMode mTrackLineDataGradientMode;
    /**
     * Together with the max value on the next line, this gives a float range for the gradient
     * mode. Nothing in this class checks that min is at most max.
     */
    public float mTrackLineDataGradientModeMinValue;
    public float mTrackLineDataGradientModeMaxValue;
    public int mTrackLineDataGradientNumColors;
    public boolean mTrackColorsGripLeft;
    /**
     * A mutable list of Integer colors, separate from the static DEFAULT_TRACK_COLORS array.
     * Changing one does not change the other.
     */
    public ArrayList<Integer> mTrackColors;
    public boolean mTrackLineSegments;
    public float mTrackElevationChangeFlat;
    public TrackGraphXAxis mTrackGraphXAxis;
    public boolean mTrackInfoShowFileInfo;
    public int mTrackListActivitySelectedTab;
    public boolean mTrackListActivityShowFiles;
    public int mTrackMapGraphData;
    public boolean mTrackMapGraphDataZooming;
    public boolean mTrackMapGraphPin;
    public boolean mTrackResolveOverlappingWaypoints;
    public boolean mTrackShowInfoMapGraphData;

    public boolean mTransparentMarkers;
    public String mStartMarkerIcon;
    public String mEndMarkerIcon;

    public TMSMapType mTMSMapType;
    public ArrayList<TMSProvider> mTMSProviders;
    /**
     * An int id, like mWMSProviderId and mOpenWeatherMapProviderId. Each is kept apart from the
     * provider list it belongs to, so nothing here ensures the id matches an entry in that list.
     */
    public int mTMSProviderId;

    public ArrayList<WMSProvider> mWMSProviders;
    public int mWMSProviderId;

    public int mOpenWeatherMapProviderId;
    /**
     * A long, so it can hold any timestamp-sized value without the overflow an int would have.
     */
    public long mLastWeatherRefreshTime;

    public boolean mWaypointInfoShowFileInfo;
    public int mWaypointListActivitySelectedTab;
    public boolean mWaypointListActivityShowFiles;
    public int mWaypointMarkerScale;
    public boolean mWaypointNotification;
    public boolean mWaypointNotificationAutoHide;
    public float mWaypointNotificationDistance;
    public boolean mWaypointNotificationVoiceNotificationSound;
    public WaypointNotificationVoiceNotificationType mWaypointNotificationVoiceNotificationType;
    public boolean mWaypointShowInfoWaypointSymbolsFromDirectory;
    public boolean mWaypointShowWaypointPreview;
    /**
     * ConcurrentSkipListMap keeps keys in natural String order and allows concurrent reads and
     * writes without external locking. It rejects null keys and values with NullPointerException,
     * and its iterators are weakly consistent.
     */
    public ConcurrentSkipListMap<String, String> mWaypointSymbolIcons;

    public boolean mAlwaysDownloadImages;
    public int mApplicationLastVersionCode;
    public int mApplicationLaunchCount;
    public float mCameraStartBearing;
    /**
     * Latitude and longitude are floats. Near 180 degrees a float step is 2^-16, about 0.0000153
     * degrees, which is roughly 1.7 m, so restored positions can move by about that much.
     */
    public float mCameraStartLat;
    public float mCameraStartLng;
    public float mCameraStartTilt;
    public float mCameraStartZoom;
    public float mDistanceMarkersDistance;
    public boolean mEnableCrashlytics;
    public boolean mEnableGoogleAnalytics;
    /**
     * A plain ArrayList. Unlike the waypoint symbol map it has no concurrency support, and it
     * allows duplicate entries.
     */
    public ArrayList<String> mFavoriteFiles;
    public int mFileBrowserActivitySelectedTab;
    public int mFileBrowserChooserLastIndex;
    public boolean mFileBrowserDontCloseOpenedFiles;
    public boolean mFileBrowserReverseSorting;
    public boolean mFileBrowserShowInternalFileBrowserQuestion;
    public boolean mFileBrowserShowWarningCompress;
    public FileBrowserSortType mFileBrowserSort;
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
     * Declared as the Map interface, so the ordering and thread behaviour depend on whichever
     * implementation is assigned to it.
     */
    public Map<String, Long> mHistoryFiles;
    public boolean mInAppReviewShown;
    public boolean mLoadLastOpenedFiles;
    public boolean mMovePositionDownWhenFollowingGPS;
    public boolean mMoveToTrack;
    public float mOffTrackWarningDistance;
    public boolean mOffTrackWarningVoiceNotificationSound;
    public OffTrackWarningVoiceNotificationType mOffTrackWarningVoiceNotificationType;
    public boolean mOpenLastDirectory;
    public boolean mOpenedWaypointsHiddenShowInfo;
    public boolean mRateDialogShown;
    public boolean mRecursiveCounting;
    public boolean mRotateCameraAccordingToGPS;
    public boolean mRotateMap;
    public String mScreenshotsDir;
    /**
     * Besides mDistanceMarkersDistance and the warning and notification distances, this is one of
     * several float distance settings; only its name states the unit.
     */
    public float mSegmentsCustomDistanceMeters;
    public boolean mSegmentsShowTime;
    public SegmentsShowType mSegmentsShowType;
    public boolean mShowBaseMarkers;
    public boolean mShowDirectionMarkers;
    public boolean mShowDistanceMarkers;
    public boolean mShowFlickrPhotos;
    public boolean mShowMarkers;
    public boolean mShowOffTrackWarning;
    public boolean mShowSelectedFilesCount;
    public boolean mShowTrackGraph;
    public boolean mShowTrackPreview;
    public boolean mShowWaypointNames;
    public boolean mShowWaypoints;
    public int mSmoothTrackData;
    public boolean mSpeedInGraph;
    /**
     * Stored as a plain String field, like the other settings, with no special handling in this
     * class.
     */
    public String mTrackbookJwtToken;
    public boolean mTrackbookShowTracks;
    public boolean mTrackbookShowWaypoints;
    /**
     * A String path. Nothing in this class ties it to DEFAULT_TRACKS_DIR, so it can be empty or
     * point anywhere.
     */
    public String mTracksDir;

}
