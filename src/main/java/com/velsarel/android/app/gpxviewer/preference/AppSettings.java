/*
 * Holds the application's named constants: string keys for stored settings, the numeric limits and
 * defaults that go with some of those settings, bit flags for map controls, store and service
 * prefixes, and recognised file extensions. No method or instance state is declared, so nothing
 * here depends on call order. Each key is a protected string equal to its own name, so it can be
 * used from subclasses and from code in this package, while the limits and prefixes are public.
 * Paired minimum, maximum and default values should be changed together so that each default stays
 * inside its range.
 */
package com.velsarel.android.app.gpxviewer.preference;

/**
 * Adds only static constants to what it inherits from AppBaseSettings. Any code that reads or
 * writes a setting by one of these keys relies on the key's exact text, so renaming a string value
 * separates it from values already stored under the old text.
 */
public class AppSettings extends AppBaseSettings {

    /**
     * The key text matches the constant name letter for letter. Changing either the name or the
     * text alone breaks that pattern and any lookups that assume it.
     */
    protected static final String SETTINGS_APPLICATION_LAUNCH_COUNT = "SETTINGS_APPLICATION_LAUNCH_COUNT";

    protected static final String SETTINGS_IN_APP_REVIEW_SHOWN = "SETTINGS_IN_APP_REVIEW_SHOWN";

    protected static final String SETTINGS_TRACK_DISTANCE_MARKERS_DISTANCE = "SETTINGS_TRACK_DISTANCE_MARKERS_DISTANCE";

    protected static final String SETTINGS_RATE_DIALOG_SHOWN = "SETTINGS_RATE_DIALOG_SHOWN";

    protected static final String SETTINGS_FOLLOW_GPS_POSITION = "SETTINGS_FOLLOW_GPS_POSITION";

    /**
     * The default of 16 lies inside the range 1 to 20 declared just below. If either bound moves,
     * the default must stay between them.
     */
    public static final int DEFAULT_FOLLOW_GPS_ZOOM = 16;
    public static final int FOLLOW_GPS_MIN_ZOOM = 1;
    public static final int FOLLOW_GPS_MAX_ZOOM = 20;

    /**
     * The scale bounds allow a fourfold spread, since 200 divided by 50 is 4. Any stored scale is
     * expected to fall within these inclusive-looking limits.
     */
    public static final int MARKER_MIN_SCALE = 50;
    public static final int MARKER_MAX_SCALE = 200;

    /**
     * The two alpha-style factors are 0.8 and 1.0, so the transparent state keeps 80 percent of
     * the opaque value.
     */
    public static final float MARKER_TRANSPARENT_VALUE = 0.8f;
    public static final float MARKER_OPAQUE_VALUE = 1.0f;

    /**
     * Each flag uses a single bit, so flags combine with bitwise OR and are tested with AND. For
     * example, compass plus zoom gives 1 | 4 = 5, and 5 & MASK_MAP_BUTTONS_LOCATION is 0.
     */
    public static final int MASK_MAP_BUTTONS_COMPASS = (1 << 0);
    public static final int MASK_MAP_BUTTONS_LOCATION = (1 << 1);
    public static final int MASK_MAP_BUTTONS_ZOOM = (1 << 2);

    /**
     * The gesture flags form a separate bit set from the button flags, so the two sets reuse the
     * same bit values. With all four gestures enabled the value is 1 | 2 | 4 | 8 = 15, so a new
     * gesture flag would take bit 4, which is 16.
     */
    public static final int MASK_MAP_GESTURES_ROTATE = (1 << 0);
    public static final int MASK_MAP_GESTURES_SCROLL = (1 << 1);
    public static final int MASK_MAP_GESTURES_TILT = (1 << 2);
    public static final int MASK_MAP_GESTURES_ZOOM = (1 << 3);
    /**
     * The JPEG and PNG quality values differ, so the image format chosen at save time decides
     * which of the two applies.
     */
    public static final int JPEG_COMPRESS_QUALITY = 85;
    public static final int PNG_COMPRESS_QUALITY = 100;

    /**
     * The app-scheme and web prefixes both end just before a package id, so a full store address
     * is the prefix followed directly by a package name such as PRO_VERSION_PACKAGE. The
     * subscription-management prefix has no id parameter and stands as a complete address on its
     * own.
     */
    public static final String GOOGLE_PLAY_STORE_APP_PREFIX = "market://details?id=";
    public static final String GOOGLE_PLAY_STORE_WEB_PREFIX = "https://play.google.com/store/apps/details?id=" ;
    public static final String GOOGLE_PLAY_STORE_WEB_MANAGE_SUBSCRIPTION_PREFIX = "https://play.google.com/store/account/subscriptions";

    /**
     * Holds a package name as plain text, for comparisons against installed package names.
     */
    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    /**
     * Naming a second package here lets the app build store links to it or look it up using the
     * prefixes above.
     */
    public static final String PRO_VERSION_PACKAGE = "com.velsarel.android.app.gpxviewer.pro";

    /**
     * Both directory ids begin with a slash, which makes them look like paths. Code comparing
     * stored directory values against them has to match the full string, slash included.
     */
    public static final String DEFAULT_TRACKS_DIR_ID = "/DEFAULT_TRACKS_DIR";
    public static final String DEFAULT_SCREENSHOTS_DIR_ID = "/DEFAULT_SCREENSHOTS_DIR";

    /**
     * The base web address is kept as a single constant, so every use of it points to the same
     * host.
     */
    public static final String OPENWEATHERMAP_WEB = "https://openweathermap.org";

    /**
     * The two graph transparency values differ by area, and the screen-area value is negative.
     */
    public static final int GRAPH_BELOW_MAP_AREA_TRANSPARENCY = 220;
    public static final int GRAPH_SCREEN_AREA_TRANSPARENCY = -1;

    /**
     * Sets the upper bound for the scale bar's width.
     */
    public static final int MAX_SCALE_BAR_WIDTH = 100;
    public static final String NA = "";

    /**
     * Declares a fixed count of default TMS providers, set apart from
     * SETTINGS_TMS_PROVIDERS_COUNT, the key under which a count can be stored.
     */
    public static final int DEFAULT_TMS_PROVIDERS_COUNT = 22;

    /**
     * Caps the number of history entries at 300.
     */
    public static final int MAX_HISTORY_FILES = 300;

    /**
     * Direction markers are spaced farther apart than the minimum marker distance: 500 versus 5
     * meters, a ratio of 100 to 1.
     */
    public static final float DIRECTION_MARKERS_DISTANCE_METERS = 500.0f;
    public static final float MIN_MARKER_DISTANCE_METERS = 5.0f;

    /**
     * The off-track warning distance is bounded between 5 and 1500 meters. That range brackets the
     * 500-meter limit set here on how far the GPS position may be from a track.
     */
    public static final float MAX_GPS_POSITION_DISTANCE_FROM_TRACK_METERS = 500.0f;
    public static final float MIN_OFF_TRACK_WARNING_DISTANCE_METERS = 5.0f;
    public static final float MAX_OFF_TRACK_WARNING_DISTANCE_METERS = 1500.0f;

    /**
     * A threshold of 0.2 meters per second equals 0.72 km/h, since 0.2 × 3.6 = 0.72. Speeds below
     * it fall under the movement threshold.
     */
    public static final float MOVEMENT_SPEED_THRESHOLD_METERS_PER_SECOND = 0.2f;

    /**
     * The file-browser keys that follow cover counting, warnings, remembered tabs, directories and
     * chooser state.
     */
    protected static final String SETTINGS_FILE_BROWSER_SHOW_SELECTED_FILES_COUNT = "SETTINGS_FILE_BROWSER_SHOW_SELECTED_FILES_COUNT";

    protected static final String SETTINGS_FILE_BROWSER_RECURSIVE_COUNTING = "SETTINGS_FILE_BROWSER_RECURSIVE_COUNTING";

    protected static final String SETTINGS_FILE_BROWSER_SHOW_WARNING_COMPRESS = "SETTINGS_FILE_BROWSER_SHOW_WARNING_COMPRESS";

    protected static final String SETTINGS_SELECTED_FILE_BROWSER_ACTIVITY_TAB = "SETTINGS_SELECTED_FILE_BROWSER_ACTIVITY_TAB";

    protected static final String SETTINGS_SELECTED_TRACK_LIST_ACTIVITY_TAB = "SETTINGS_SELECTED_TRACK_LIST_ACTIVITY_TAB";

    protected static final String SETTINGS_SELECTED_WAYPOINT_LIST_ACTIVITY_TAB = "SETTINGS_SELECTED_WAYPOINT_LIST_ACTIVITY_TAB";

    protected static final String SETTINGS_TRACK_LIST_ACTIVITY_SHOW_FILES = "SETTINGS_TRACK_LIST_ACTIVITY_SHOW_FILES";

    protected static final String SETTINGS_FILE_BROWSER_USE_EXTERNAL_BROWSER = "SETTINGS_FILE_BROWSER_USE_EXTERNAL_BROWSER";

    protected static final String SETTINGS_FILE_SHOW_INTERNAL_FILE_BROWSER_QUESTION = "SETTINGS_FILE_SHOW_INTERNAL_FILE_BROWSER_QUESTION";

    protected static final String SETTINGS_FILE_BROWSER_SCREENSHOTS_DIR = "SETTINGS_FILE_BROWSER_SCREENSHOTS_DIR";

    protected static final String SETTINGS_FILE_BROWSER_TRACKS_DIR = "SETTINGS_FILE_BROWSER_TRACKS_DIR";

    protected static final String SETTINGS_FILE_BROWSER_OPEN_LAST_DIRECTORY = "SETTINGS_FILE_BROWSER_OPEN_LAST_DIRECTORY";

    protected static final String SETTINGS_FILE_BROWSER_CHOOSER_LAST_INDEX = "SETTINGS_FILE_BROWSER_CHOOSER_LAST_INDEX";

    protected static final String SETTINGS_FILE_BROWSER_DONT_CLOSE_OPENED_FILES = "SETTINGS_FILE_BROWSER_DONT_CLOSE_OPENED_FILES";

    protected static final String SETTINGS_FILE_BROWSER_START_DIR_PATH = "SETTINGS_FILE_BROWSER_START_DIR_PATH";

    protected static final String SETTINGS_FILE_BROWSER_LOAD_LAST_OPENED_FILES = "SETTINGS_FILE_BROWSER_LOAD_LAST_OPENED_FILES";

    /**
     * The last-opened file key and the removed-file key each have a companion key ending in COUNT.
     * These keys should be kept in pairs if they are renamed.
     */
    protected static final String SETTINGS_LAST_OPENED_FILE = "SETTINGS_LAST_OPENED_FILE";

    protected static final String SETTINGS_LAST_OPENED_FILES_COUNT = "SETTINGS_LAST_OPENED_FILES_COUNT";

    protected static final String SETTINGS_LAST_OPENED_FILE_REMOVED = "SETTINGS_LAST_OPENED_FILE_REMOVED";

    protected static final String SETTINGS_LAST_OPENED_FILES_REMOVED_COUNT = "SETTINGS_LAST_OPENED_FILES_REMOVED_COUNT";

    /**
     * The history entries use separate key and value keys plus a count key. The count is separate
     * from the 300-entry limit declared above.
     */
    protected static final String SETTINGS_HISTORY_FILE_KEY = "SETTINGS_HISTORY_FILE_KEY";

    protected static final String SETTINGS_HISTORY_FILE_VALUE = "SETTINGS_HISTORY_FILE_VALUE";

    protected static final String SETTINGS_HISTORY_FILES_COUNT = "SETTINGS_HISTORY_FILES_COUNT";

    /**
     * Favorite files follow the same pattern: an entry key plus a count key.
     */
    protected static final String SETTINGS_FAVORITE_FILE = "SETTINGS_FAVORITE_FILE";

    protected static final String SETTINGS_FAVORITE_FILES_COUNT = "SETTINGS_FAVORITE_FILES_COUNT";

    /**
     * Holds the sort choice, while the separate reverse-sorting key keeps the direction
     * independent of the sort choice.
     */
    protected static final String SETTINGS_FILE_BROWSER_SORT = "SETTINGS_FILE_BROWSER_SORT";

    protected static final String SETTINGS_FILE_BROWSER_REVERSE_SORTING = "SETTINGS_FILE_BROWSER_REVERSE_SORTING";

    /**
     * Holds a plain addend of 100 for line data points.
     */
    public static final int LINE_DATA_POINTS_ADDEND = 100;

    /**
     * The integer literal 100 widens to the float 100.0f.
     */
    public static final float MAX_SPEED_CHANGE_ALLOWED = 100;

    /**
     * These five keys together store the map camera state: latitude, longitude, tilt, bearing and
     * zoom. Restoring only some of them would leave the camera in a mixed state.
     */
    protected static final String SETTINGS_CAMERA_LAT = "SETTINGS_CAMERA_LAT";
    protected static final String SETTINGS_CAMERA_LNG = "SETTINGS_CAMERA_LNG";
    protected static final String SETTINGS_CAMERA_TILT = "SETTINGS_CAMERA_TILT";
    protected static final String SETTINGS_CAMERA_BEARING = "SETTINGS_CAMERA_BEARING";
    protected static final String SETTINGS_CAMERA_ZOOM = "SETTINGS_CAMERA_ZOOM";

    /**
     * Keeps the last application version code under its own key, separate from the launch count
     * stored under SETTINGS_APPLICATION_LAUNCH_COUNT.
     */
    protected static final String SETTINGS_APPLICATION_LAST_VERSION_CODE = "SETTINGS_APPLICATION_LAST_VERSION_CODE";

    protected static final String SETTINGS_ROTATE_MAP = "SETTINGS_ROTATE_MAP";

    protected static final String SETTINGS_GPS_ROTATE_CAMERA_ACCORDING_TO_GPS = "SETTINGS_GPS_ROTATE_CAMERA_ACCORDING_TO_GPS";

    protected static final String SETTINGS_GPS_MOVE_POSITION_DOWN_WHEN_FOLLOWING_GPS = "SETTINGS_GPS_MOVE_POSITION_DOWN_WHEN_FOLLOWING_GPS";

    /**
     * The zoom value stored under this key is expected to stay within FOLLOW_GPS_MIN_ZOOM and
     * FOLLOW_GPS_MAX_ZOOM.
     */
    protected static final String SETTINGS_GPS_FOLLOW_GPS_ZOOM = "SETTINGS_GPS_FOLLOW_GPS_ZOOM";

    protected static final String SETTINGS_FOLLOW_GPS_SHOW_ELEVATION = "SETTINGS_FOLLOW_GPS_SHOW_ELEVATION";

    protected static final String SETTINGS_GPS_SHOW_OFF_TRACK_WARNING = "SETTINGS_GPS_SHOW_OFF_TRACK_WARNING";

    /**
     * A value stored under this key is expected to stay between
     * MIN_OFF_TRACK_WARNING_DISTANCE_METERS and MAX_OFF_TRACK_WARNING_DISTANCE_METERS.
     */
    protected static final String SETTINGS_GPS_OFF_TRACK_WARNING_DISTANCE = "SETTINGS_GPS_OFF_TRACK_WARNING_DISTANCE";

    protected static final String SETTINGS_GPS_OFF_TRACK_WARNING_VOICE_NOTIFICATION_TYPE = "SETTINGS_GPS_OFF_TRACK_WARNING_VOICE_NOTIFICATION_TYPE";

    protected static final String SETTINGS_GPS_OFF_TRACK_WARNING_VOICE_NOTIFICATION_SOUND = "SETTINGS_GPS_OFF_TRACK_WARNING_VOICE_NOTIFICATION_SOUND";

    protected static final String SETTINGS_SHOW_WAYPOINTS = "SETTINGS_SHOW_WAYPOINTS";

    protected static final String SETTINGS_OPENED_WAYPOINTS_HIDDEN_SHOW_INFO = "SETTINGS_OPENED_WAYPOINTS_HIDDEN_SHOW_INFO";

    /**
     * The TMS provider keys come as an entry key plus a count key. The map-type and provider-id
     * keys that follow are stored separately.
     */
    protected static final String SETTINGS_TMS_PROVIDER = "SETTINGS_TMS_PROVIDER";

    protected static final String SETTINGS_TMS_PROVIDERS_COUNT = "SETTINGS_TMS_PROVIDERS_COUNT";

    protected static final String SETTINGS_TMS_MAP_TYPE = "SETTINGS_TMS_MAP_TYPE";

    protected static final String SETTINGS_MAP_TMS_PROVIDER_ID = "SETTINGS_MAP_TMS_PROVIDER_ID";

    protected static final String SETTINGS_MAP_WMS_MAP_PROVIDER_ID = "SETTINGS_MAP_WMS_MAP_PROVIDER_ID";

    protected static final String SETTINGS_MAP_OPENWEATHERMAP_PROVIDER_ID = "SETTINGS_MAP_OPENWEATHERMAP_PROVIDER_ID";

    protected static final String SETTINGS_LAST_WEATHER_REFRESH_TIME = "SETTINGS_LAST_WEATHER_REFRESH_TIME";

    /**
     * Each track display key maps to one option, such as segments, markers, outline or
     * move-to-track.
     */
    protected static final String SETTINGS_TRACK_LINE_SEGMENTS = "SETTINGS_TRACK_LINE_SEGMENTS";

    protected static final String SETTINGS_TRACK_JOIN_SEGMENTS = "SETTINGS_TRACK_JOIN_SEGMENTS";

    protected static final String SETTINGS_TRACK_SHOW_DISTANCE_MARKERS = "SETTINGS_TRACK_SHOW_DISTANCE_MARKERS";

    protected static final String SETTINGS_TRACK_SHOW_DIRECTION_MARKERS = "SETTINGS_TRACK_SHOW_DIRECTION_MARKERS";

    protected static final String SETTINGS_TRACK_SHOW_BASE_MARKERS = "SETTINGS_TRACK_SHOW_BASE_MARKERS";

    protected static final String SETTINGS_TRACK_END_MARKER_ICON = "SETTINGS_TRACK_END_MARKER_ICON";

    protected static final String SETTINGS_TRACK_RESOLVE_OVERLAPPING_WAYPOINTS = "SETTINGS_TRACK_RESOLVE_OVERLAPPING_WAYPOINTS";

    protected static final String SETTINGS_TRACK_MOVE_TO_TRACK = "SETTINGS_TRACK_MOVE_TO_TRACK";

    protected static final String SETTINGS_TRACK_OUTLINE = "SETTINGS_TRACK_OUTLINE";

    /**
     * The track color keys again pair an entry key with a count key. The custom color is kept
     * under its own key.
     */
    protected static final String SETTINGS_TRACK_COLOR = "SETTINGS_TRACK_COLOR";

    protected static final String SETTINGS_TRACK_COLORS_COUNT = "SETTINGS_TRACK_COLORS_COUNT";

    protected static final String SETTINGS_TRACK_COLORS_GRIP_LEFT = "SETTINGS_TRACK_COLORS_GRIP_LEFT";

    protected static final String SETTINGS_TRACK_CUSTOM_COLOR = "SETTINGS_TRACK_CUSTOM_COLOR";

    protected static final String SETTINGS_TRACK_SHOW_PREVIEW = "SETTINGS_TRACK_SHOW_PREVIEW";

    protected static final String SETTINGS_TRACK_SHOW_GRAPH = "SETTINGS_TRACK_SHOW_GRAPH";

    protected static final String SETTINGS_TRACK_GRAPH_X_AXIS = "SETTINGS_TRACK_GRAPH_X_AXIS";

    protected static final String SETTINGS_GRAPH_SHOW_ALL_POINTS = "SETTINGS_GRAPH_SHOW_ALL_POINTS";

    protected static final String SETTINGS_GRAPH_SHOW_PREVIEW_GRAPH = "SETTINGS_GRAPH_SHOW_PREVIEW_GRAPH";

    protected static final String SETTINGS_GRAPH_ZOOM_Y_AXIS = "SETTINGS_GRAPH_ZOOM_Y_AXIS";

    /**
     * Holds the graph data mapped onto the map, with zooming and a pin stored under separate keys.
     */
    protected static final String SETTINGS_TRACK_MAP_GRAPH_DATA = "SETTINGS_TRACK_MAP_GRAPH_DATA";

    protected static final String SETTINGS_TRACK_MAP_GRAPH_DATA_ZOOMING = "SETTINGS_TRACK_MAP_GRAPH_DATA_ZOOMING";

    protected static final String SETTINGS_TRACK_MAP_GRAPH_PIN = "SETTINGS_TRACK_MAP_GRAPH_PIN";

    protected static final String SETTINGS_TRACK_SHOW_INFO_MAP_GRAPH_DATA = "SETTINGS_TRACK_SHOW_INFO_MAP_GRAPH_DATA";

    protected static final String SETTINGS_TRACK_LINE_DATA = "SETTINGS_TRACK_LINE_DATA";

    /**
     * The gradient mode is stored with its own minimum, maximum and number-of-colors keys. These
     * four keys together describe one gradient.
     */
    protected static final String SETTINGS_TRACK_LINE_DATA_GRADIENT_MODE = "SETTINGS_TRACK_LINE_DATA_GRADIENT_MODE";

    protected static final String SETTINGS_TRACK_LINE_DATA_GRADIENT_MODE_MIN_VALUE = "SETTINGS_TRACK_LINE_DATA_GRADIENT_MODE_MIN_VALUE";

    protected static final String SETTINGS_TRACK_LINE_DATA_GRADIENT_MODE_MAX_VALUE = "SETTINGS_TRACK_LINE_DATA_GRADIENT_MODE_MAX_VALUE";

    protected static final String SETTINGS_TRACK_LINE_DATA_GRADIENT_NUM_COLORS = "SETTINGS_TRACK_LINE_DATA_GRADIENT_NUM_COLORS";

    protected static final String SETTINGS_TRACK_SMOOTH_DATA = "SETTINGS_TRACK_SMOOTH_DATA";

    protected static final String SETTINGS_TRACK_SPEED_IN_GRAPH = "SETTINGS_TRACK_SPEED_IN_GRAPH";

    protected static final String SETTINGS_TRACK_ELEVATION_CHANGE_FLAT = "SETTINGS_TRACK_ELEVATION_CHANGE_FLAT";

    protected static final String SETTINGS_TRACK_GENERATE_ON_DEMAND_GRAPH = "SETTINGS_TRACK_GENERATE_ON_DEMAND_GRAPH";

    protected static final String SETTINGS_TRACK_GENERATE_ON_DEMAND_PREVIEW = "SETTINGS_TRACK_GENERATE_ON_DEMAND_PREVIEW";

    protected static final String SETTINGS_TRACK_INFO_SHOW_FILE_INFO = "SETTINGS_TRACK_INFO_SHOW_FILE_INFO";

    protected static final String SETTINGS_SEGMENTS_SHOW_TYPE = "SETTINGS_SEGMENTS_SHOW_TYPE";

    protected static final String SETTINGS_SEGMENTS_SHOW_TIME = "SETTINGS_SEGMENTS_SHOW_TIME";

    /**
     * The custom segment distance is stored in meters, going by the key text.
     */
    protected static final String SETTINGS_SEGMENTS_CUSTOM_DISTANCE_METERS = "SETTINGS_SEGMENTS_CUSTOM_DISTANCE_METERS";

    /**
     * The waypoint notification keys mirror the off-track warning keys above: an on/off flag, a
     * distance, a voice notification type and a sound. This one also adds an auto-hide option.
     */
    protected static final String SETTINGS_GPS_WAYPOINT_NOTIFICATION = "SETTINGS_GPS_WAYPOINT_NOTIFICATION";

    protected static final String SETTINGS_GPS_WAYPOINT_NOTIFICATION_DISTANCE = "SETTINGS_GPS_WAYPOINT_NOTIFICATION_DISTANCE";

    protected static final String SETTINGS_GPS_WAYPOINT_NOTIFICATION_AUTO_HIDE = "SETTINGS_GPS_WAYPOINT_NOTIFICATION_AUTO_HIDE";

    protected static final String SETTINGS_GPS_WAYPOINT_NOTIFICATION_VOICE_NOTIFICATION_TYPE = "SETTINGS_GPS_WAYPOINT_NOTIFICATION_VOICE_NOTIFICATION_TYPE";

    protected static final String SETTINGS_GPS_WAYPOINT_NOTIFICATION_VOICE_NOTIFICATION_SOUND = "SETTINGS_GPS_WAYPOINT_NOTIFICATION_VOICE_NOTIFICATION_SOUND";

    protected static final String SETTINGS_IMAGES_SHOW_FLICKR_PHOTOS = "SETTINGS_IMAGES_SHOW_FLICKR_PHOTOS";

    protected static final String SETTINGS_IMAGES_ALWAYS_DOWNLOAD_IMAGES = "SETTINGS_IMAGES_ALWAYS_DOWNLOAD_IMAGES";

    /**
     * Defines the key under which a token is stored. The key itself is only text and carries no
     * token.
     */
    protected static final String SETTINGS_TRACKBOOK_JWT_TOKEN = "SETTINGS_TRACKBOOK_JWT_TOKEN";

    protected static final String SETTINGS_TRACKBOOK_SHOW_TRACKS = "SETTINGS_TRACKBOOK_SHOW_TRACKS";

    protected static final String SETTINGS_TRACKBOOK_SHOW_WAYPOINTS = "SETTINGS_TRACKBOOK_SHOW_WAYPOINTS";

    /**
     * The two privacy keys hold separate switches, so each reporting service can be turned on or
     * off on its own.
     */
    protected static final String SETTINGS_PRIVACY_ENABLE_CRASHLYTICS = "SETTINGS_PRIVACY_ENABLE_CRASHLYTICS";

    protected static final String SETTINGS_PRIVACY_ENABLE_GOOGLE_ANALYTICS = "SETTINGS_PRIVACY_ENABLE_GOOGLE_ANALYTICS";

    /**
     * A lowercase marker string available for comparisons elsewhere.
     */
    public static final String DEFAULT = "default";

    /**
     * All extensions are lowercase and begin with a dot. Matching them against file names with
     * different letter case works only if the caller normalises case first, and JPEG images have
     * two accepted forms.
     */
    public static final String EXTENSION_JPG = ".jpg";
    public static final String EXTENSION_JPEG = ".jpeg";
    public static final String EXTENSION_PNG = ".png";
    public static final String EXTENSION_GPX = ".gpx";
    public static final String EXTENSION_GPZ = ".gpz";
    public static final String EXTENSION_KML = ".kml";
    public static final String EXTENSION_KMZ = ".kmz";
    public static final String EXTENSION_LOC = ".loc";
    public static final String EXTENSION_CFG = ".cfg";
    public static final String EXTENSION_MBTILES = ".mbtiles";

}
