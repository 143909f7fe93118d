/*
 * Holds the application's named constants: string keys for stored settings, the numeric limits and
 * defaults that go with some of those settings, bit flags for map controls, store and service
 * prefixes, and recognised file extensions.
 * Each key is a protected string equal to its own name, so it can be
 * used from subclasses and from code in this package, while the limits and prefixes are public.
 * Paired minimum, maximum and default values should be changed together so that each default stays
 * inside its range.
 *
 * Gathers the app's user preferences into one object of public, mutable fields, beside the
 * constant tables those settings rely on: the string keys they are stored under, in-app product
 * ids, built-in map ids, track line limits, default color tables and directory paths. The static
 * constants are computed once, when the class is first initialized. Some of them read the Android
 * storage environment and the application context at that moment, so loading the class depends on
 * MainApplication.getAppContext() already returning a context. The instance fields have no
 * locking, except the waypoint symbol map, and other code reads and writes them directly.
 *
 * Builds and holds the app's settings singleton, extending AppBaseSettings with fixed lookup
 * tables and storage setup. Static initializers fill two color-name maps, one with display-case
 * keys and one with lowercase keys derived from it, and an eight-entry array of OpenWeatherMap
 * overlay providers. The private constructor runs a fixed sequence: language and theme, then two
 * default passes, then default directories, then stored values, then directory creation. The
 * directory steps run only when both external storage read and write permissions are granted. The
 * single instance lives in a static field that createInstance sets and destroyInstance clears.
 *
 * Upgrades the SharedPreferences store written by earlier app versions so that its keys, value
 * types and value encodings match what the current settings expect. fixOldSettings reads the
 * stored last version code and passes it to the base class's upgrade step first. It then runs two
 * passes. The first moves values from old key names to new ones wherever an old key is still
 * present. The second runs only for stores saved by an earlier version and applies, oldest first,
 * every version-gated rewrite whose threshold is above the stored code. Most steps commit as they
 * go, so a later step that reads mPreferences sees what an earlier step wrote; the public fields
 * supply the fallback value for each read.
 *
 * Holds app-wide settings (interface language and theme) as a single cached instance, plus static
 * helpers that turn stored language codes such as "pt-rBR" into a Locale, labels and flag resource
 * names. getLocale is the shared parser behind the description and display-name methods. The
 * *ForLocale methods read string resources in a chosen locale without changing the caller's
 * context.
 *
 * Copies the app's saved preferences from SharedPreferences into the public fields of AppSettings,
 * which extends AppBaseSettings and also fills several of its inherited fields. loadSettings first
 * calls fixOldSettings and then the base loader. It then reads each scalar key with the field's
 * current value as the fallback, so a field keeps what it already held when its key is absent.
 * Enums are saved as ordinals. Lists and maps are saved as a count key plus entries whose keys end
 * in the index. It also queues still-existing last opened files into the shared AppState file
 * browser list and rewrites the list of files it could not reopen.
 *
 * Holds the app's user preferences as public fields and fills them with default values through
 * private routines. Each routine first applies the matching defaults of the parent settings class.
 * The defaults are split in two: setDefaultNonResetableSettings covers the camera start position,
 * the launch and review counters, the weather refresh time and the file history, none of which
 * setDefaultSettings ever touches. setDefaultSettings covers everything else, and it resets
 * language and theme only when asked to reset the whole set. The directory, toolbar-button and
 * track-color helpers fill values that setDefaultSettings blanks or empties, so they only have an
 * effect when run after it.
 *
 * Holds the app's user-configurable settings as public fields and adds helpers that read, edit and
 * present them in dialogs and pickers. Bit-field settings (map gestures, map buttons, track
 * smoothing) are decoded against string-array resources whose last entry is kept apart for the
 * "nothing selected" case. Map providers are looked up by id: tile and WMS providers in editable
 * lists, weather layers in a static table, and MapItems turns the weather table into parallel
 * arrays for a picker with one extra "none" row. Waypoint icon editing removes any earlier icon
 * dialog and opens one of three dialog fragments. Renaming a symbol moves its icon mapping to the
 * new name and sets redraw flags on activities held by AppState.
 *
 * Holds the app's settings as public fields on top of AppBaseSettings and turns them into what
 * screens need: the TMS and WMS map provider lists for the picker dialog, theme objects and style
 * ids, track and data-line colors, provider names and directory paths. The provider lists come
 * back as MapItems, a set of parallel arrays whose last slot is always a "none" entry with id -1,
 * and whose mUsed is the index of the provider currently selected. importSettingsFromFile replaces
 * every stored preference with the contents of a serialized map, then rebuilds the fields through
 * setDefaultSettings followed by loadSettings. Several methods read fields through getInstance()
 * rather than this, so they reflect the shared instance.
 *
 * Saves the app's settings and some live UI state into SharedPreferences as one batch.
 * saveSettings opens an editor on mPreferences and passes it to the base class's saveSettingsBase.
 * It then writes the optional camera position, scalar fields, and enums as ordinals. Lists and
 * maps are flattened into per-index keys followed by a count key, and one apply call at the end
 * commits everything. Besides its own public fields, it reads inherited fields and live state from
 * the AppState singleton: the file browser fragment's current directory and the file browser
 * activity's opened files.
 *
 * Builds the default list of online tile map sources and resets the default storage directories,
 * on top of the inherited settings base class. setDefaultTMSProviders reads one license text per
 * position from a string-array resource and walks 22 fixed positions. For each position it fills
 * local variables with tile URL templates, license links, a zoom limit, a purchase key and access
 * flags, then appends one TMSProvider to the shared mTMSProviders list. Before that, selected
 * character ranges of the license text are underlined and recolored so they look like links.
 * setDefaultDirs assigns the screenshot and track directories and creates them only when asked.
 *
 * Keeps map and waypoint settings on top of AppBaseSettings: the tile and weather provider lists
 * with their selected ids, a map from waypoint symbol names to icon paths, and helpers that call
 * base-class overloads with default arguments. The Bundle-based setWaypointIcon reads its
 * arguments, finds the target waypoint through AppState and hands off to the lower-level overload.
 * That overload either rebinds a symbol's icon for all waypoints or gives one waypoint a custom
 * icon, then sets redraw flags on AppState activities. The availability updaters turn on providers
 * whose SKU is owned and report whether the selected provider was among them.
 */
package com.velsarel.android.app.gpxviewer.preference;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.activity.TMSManagerActivity;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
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
import com.velsarel.android.app.gpxviewer.enumeration.TrackColorType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackGraphXAxis;
import com.velsarel.android.app.gpxviewer.enumeration.TrackLineDataGradientMode;
import com.velsarel.android.app.gpxviewer.enumeration.WaypointNotificationVoiceNotificationType;
import com.velsarel.android.app.gpxviewer.fragment.FileBrowserFragment;
import com.velsarel.android.app.gpxviewer.fragment.LibraryMarkerIconsFragment;
import com.velsarel.android.app.gpxviewer.fragment.LinkedImagesFragment;
import com.velsarel.android.app.gpxviewer.model.CustomTMSProvider;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.OpenWeatherMapProvider;
import com.velsarel.android.app.gpxviewer.model.TMSProvider;
import com.velsarel.android.app.gpxviewer.model.ToolbarActionButtonBase;
import com.velsarel.android.app.gpxviewer.model.WMSProvider;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.DiskCacheBase;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.Text;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.wrapper.RequestPermissionsWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

import unnamed.FragmentTransactionHelper;
import unnamed.IndexedKeyBuilder;

/**
 * Any code that reads or
 * writes a setting by one of these keys relies on the key's exact text, so renaming a string value
 * separates it from values already stored under the old text.
 *
 * The key constants are protected, so only this package and subclasses can use them. The product
 * ids, map ids, limits and defaults are public to any caller.
 *
 * Relies on mPreferences and fixOldSettingsBase from AppBaseSettings. The public fields double as
 * the default values passed to every preference read during migration.
 *
 * Every setting is a public mutable field that other code reads and writes directly. loadSettings
 * calls ordinal() on the enum fields and add or put on the collections, so all of those fields
 * must be non-null before it runs.
 *
 * Settings live in public mutable fields that other code reads and assigns directly; saveSettings
 * only takes a snapshot of their current values.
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

    /**
     * One slot per process, because it is static. It stays null until something assigns it.
     *
     * Set only by createInstance and cleared by destroyInstance; stays null until createInstance
     * runs.
     *
     * Cached singleton returned by getInstance once it is non-null.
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
     *
     * Fixed locale for lowercasing color names, so the lowercase keys do not depend on the device
     * locale, where a Turkish locale for example lowercases "I" to a dotless i.
     */
    public static final Locale LOCALE = Locale.ENGLISH;
    public static final String ROOT_DIR = File.separator;
    /**
     * Read once at class initialization and never refreshed while the process lives.
     *
     * Evaluated once, when the class is loaded. It is also the starting value and the last
     * fallback when the screenshot directory is chosen.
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
     *
     * All possible default variations of track data line colors for track data line
     * (see {@link com.velsarel.android.app.gpxviewer.preference.AppSettings#mTrackLineDataGradientNumColors}).
     */
    public static final int[][] DEFAULT_TRACK_LINE_DATA_COLORS = new int[][] {
            new int[] { -65536, -33024, -256, -16711936, -16776961, -50971 },
            new int[] { -7864320, -65536, -33024, -256, -7667968, -16711936, -16711816, -16711681, -16729345, -16776961, -7642371, -50971 }
    };

    /**
     * The static final maps have no initializer on their declaration, so Java requires each to be
     * assigned exactly once during class initialization. The Map type by itself does not make the
     * contents unmodifiable.
     *
     * Maps color names in their original capitalisation to ARGB ints, in insertion order.
     */
    public static final Map<String, Integer> DEFAULT_COLOR_NAMES_PRINT;

    /**
     * Same entries as DEFAULT_COLOR_NAMES_PRINT but keyed by lowercase names, for case-insensitive
     * lookup of a name lowered with LOCALE.
     */
    public static final Map<String, Integer> DEFAULT_COLOR_NAMES;

    /**
     * Instance fields are public and have no accessors. Writers and readers share them directly
     * with no locking, so updates made from several threads need care from the callers.
     */
    public boolean mKeepScreenOn;
    public boolean mDisableScreenLock;
    public OrientationLock mOrientationLock;
    /**
     * Only DARK selects the dark styles; every other value selects the light styles in getTheme
     * and getThemeId.
     */
    public ThemeType mTheme;
    public boolean mVolumeButtonsAsZoom;
    public boolean mShowInFullscreen;
    public boolean mShowToolbar;
    /**
     * The elements are boxed Integers. A null element would throw NullPointerException when it is
     * unboxed to an int.
     *
     * Each entry is an index into ToolbarActionButtonBase.ACTION_ID_STRINGS, or -1 when the stored
     * id string matched none of them.
     *
     * Created empty by setDefaultSettings and filled only through setDefaultToolbarActionButtons,
     * which hands this exact list instance to the base class.
     *
     * Each element is meant as an index into ToolbarActionButtonBase.ACTION_ID_STRINGS;
     * saveSettings stores the string at that index, not the number.
     */
    public ArrayList<Integer> mToolbarActionButtons;
    public boolean mShowCoordinates;
    /**
     * Unlike the boolean flags around it, this and mEnableMapGestures are ints, so each can hold
     * more than two states.
     *
     * Bit flags; the default of 7 sets the three lowest bits, so three buttons show and any higher
     * bits start cleared.
     *
     * Stored as a raw int alongside mEnableMapGestures.
     */
    public int mShowMapButtons;
    public boolean mShowCrosshairs;
    /**
     * Bit flags; the default of 15 sets the four lowest bits, enabling four gestures.
     *
     * Bit field: when bit i is set, entry i of R.array.map_gestures counts as enabled. The
     * getEnableMapGestures helpers below decode it.
     *
     * Stored as a raw int, not as an enum ordinal.
     */
    public int mEnableMapGestures;
    public boolean mShowFollowGPSButton;
    public boolean mShowCloseConfirmation;
    public boolean mShowTrackName;
    public boolean mMoveToTracksWaypointsOnStartup;
    public boolean mShowScaleBar;
    /**
     * Empty string means the system language; otherwise a resource-style code such as "zh-rCN" or
     * "pt-rBR".
     *
     * Read through getLanguage, which may return a pending language instead of this value.
     */
    public String mLanguage;
    public boolean mShowOnlineMapBiggerLocationIcon;
    public float mMaxSpeedOnSpeedometer;

    public DistanceUnits mDistanceUnits;
    public ElevationUnits mElevationUnits;
    public ElevationChangeUnits mElevationChangeUnits;
    public TemperatureUnits mTemperatureUnits;
    public PrecipitationUnits mPrecipitationUnits;
    public SpeedUnits mSpeedUnits;
    /**
     * Saved as its ordinal, so the order of CoordinateType's constants is part of the stored
     * format, as it is for every other enum field in this class.
     */
    public CoordinateType mCoordinateType;
    public CoordinateTypeLatLngFormat mLatLngFormat;
    public TimeZoneType mTimeZoneType;
    public boolean mHour24Format;

    /**
     * Fallback for the old float width. For stores older than version 78 it is also written over
     * whatever width was stored.
     */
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
    /**
     * The min and max gradient values are stored independently, and nothing here checks that min
     * is below max.
     */
    public float mTrackLineDataGradientModeMaxValue;
    /**
     * Row index into DEFAULT_TRACK_LINE_DATA_COLORS, so only 0 (6 colors) or 1 (12 colors) is
     * valid; any other value makes getTrackLineDataColors throw ArrayIndexOutOfBoundsException.
     */
    public int mTrackLineDataGradientNumColors;
    public boolean mTrackColorsGripLeft;
    /**
     * A mutable list of Integer colors, separate from the static DEFAULT_TRACK_COLORS array.
     * Changing one does not change the other.
     *
     * Its size is only the fallback count for the old colour count key. That key's presence is
     * checked first, so the stored count is what normally drives the copy loop.
     *
     * Holds color ints in stored order. A stored count of 0 or less fills this through
     * setDefaultTrackColors instead.
     *
     * Created empty by setDefaultSettings; setDefaultTrackColors appends to it rather than
     * replacing it, so running that helper twice without a reset in between would duplicate every
     * color.
     *
     * getTrackColor cycles through these colors by track number modulo the list size.
     *
     * Colour ints saved one per index, with the list size as the count.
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
    /**
     * loadSettings only appends CustomTMSProvider instances, each decoded from a JSON string with
     * Gson, after whatever the list already holds.
     *
     * Emptied in setDefaultSettings immediately before setDefaultTMSProviders runs, so provider
     * defaults are rebuilt rather than appended to an old list.
     *
     * Holds both custom and default tile providers in one list. getCustomTMSProviders and
     * getDefaultTMSProviders split it by class, and lookups match on mId.
     *
     * setDefaultTMSProviders only appends to this list and never clears it. It must already refer
     * to a list before that method runs, and each extra call adds another 22 entries after the
     * existing ones.
     */
    public ArrayList<TMSProvider> mTMSProviders;
    /**
     * An int id, like mWMSProviderId and mOpenWeatherMapProviderId. Each is kept apart from the
     * provider list it belongs to, so nothing here ensures the id matches an entry in that list.
     *
     * Fallback when the old online-map provider key is copied, and when the provider-trimming steps
     * read the stored id to compare it against the ranges of removed entries.
     *
     * Resolved by getTMSProvider. If no provider in the list has this id, that method returns
     * null.
     *
     * Id of the chosen TMS provider; -1 means no base map and selects the final "none" item of
     * getTMSProviderItems.
     */
    public int mTMSProviderId;

    public ArrayList<WMSProvider> mWMSProviders;
    /**
     * Id of the chosen WMS provider, matched against WMSProvider.mId; -1 selects the "none" item
     * in getWMSProviderItems.
     */
    public int mWMSProviderId;

    public int mOpenWeatherMapProviderId;
    /**
     * A long, so it can hold any timestamp-sized value without the overflow an int would have.
     *
     * Persisted as a long exactly as held; no unit conversion happens here.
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
     *
     * Sorted concurrent map from symbol name to icon path, so reads and writes from different
     * threads need no extra locking and iteration follows name order.
     */
    public ConcurrentSkipListMap<String, String> mWaypointSymbolIcons;

    public boolean mAlwaysDownloadImages;
    /**
     * Assigned 43 or 42 during migration when an old grip-left key is found. The cumulative pass
     * compares against the local code read from preferences, not against this field.
     */
    public int mApplicationLastVersionCode;
    /**
     * Loaded as stored; nothing in loadSettings increments this counter.
     *
     * Written unchanged as an int; nothing in this class increments it.
     */
    public int mApplicationLaunchCount;
    public float mCameraStartBearing;
    /**
     * Latitude and longitude are floats. Near 180 degrees a float step is 2^-16, about 0.0000153
     * degrees, which is roughly 1.7 m, so restored positions can move by about that much.
     *
     * A stored NaN here or in mCameraStartLng is reset to 0 on load, so the start position is
     * always a number; zoom, tilt and bearing get no such check.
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
     *
     * Holds favorite file paths. Loading skips null and empty entries, so the list can be shorter
     * than the stored count.
     *
     * Replaced by a new empty list on every setDefaultSettings call, so favorites are cleared by
     * any reset, whole or partial.
     *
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
     * Declared as the Map interface, so the ordering and thread behaviour depend on whichever
     * implementation is assigned to it.
     *
     * Maps a path to a long value. On load, any pair whose key is empty or whose value is 0 or
     * less is dropped.
     *
     * Replaced with a new empty map only by setDefaultNonResetableSettings. The LinkedHashMap
     * keeps insertion order, and the synchronizedMap wrapper serializes single calls, but
     * iterating it still requires holding the map's own lock.
     *
     * String keys with Long values, saved as KEY/VALUE key pairs that share one index;
     * saveSettings iterates this map while holding this object's monitor.
     */
    public Map<String, Long> mHistoryFiles;
    public boolean mInAppReviewShown;
    /**
     * When true, loadSettings queues stored files into the file browser's opened list and rewrites
     * the removed-files list. When false, that whole step is skipped and the stored lists are left
     * untouched.
     */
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
    /**
     * Held as an int. Stores older than version 57 kept a boolean under the same key, which
     * migration turns into 0 or 15.
     */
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
     *
     * Path of the tracks folder; createTracksDir may overwrite it with the app's external files
     * dir.
     */
    public String mTracksDir;

    /**
     * Filled by the second static block; each slot's index equals the id passed as the first
     * constructor argument, so index 3 holds id 3.
     *
     * Fixed table of weather layers, searched by mId. Elsewhere an mOpenWeatherMapProviderId of -1
     * means no weather layer.
     */
    public static final OpenWeatherMapProvider[] OPENWEATHERMAP_PROVIDERS = new OpenWeatherMapProvider[8];
    /**
     * Appended as the APPID query value to every tile URL built below, so changing it affects all
     * eight providers at once.
     */
    private static final String OPENWEATHERMAP_API_KEY = "YOUR_OPENWEATHERMAP_APP_ID";

    static {
        // LinkedHashMap keeps the insertion order below, so iterating either map lists colors in
        // the order they are put here.
        Map<String, Integer> map = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());
        map.put("Black", Color.BLACK);
        map.put("DarkRed", 0xFF600000);
        map.put("DarkGreen", 0xFF006000);
        map.put("DarkYellow", 0xFF808000);
        map.put("DarkBlue", 0xFF000060);
        map.put("DarkMagenta", 0xFF600060);
        map.put("DarkCyan", 0xFF008080);
        map.put("LightGray", Color.LTGRAY);
        // Both spellings are separate keys with the same value, so either one resolves to a color.
        map.put("LightGrey", Color.LTGRAY);
        map.put("DarkGray", Color.DKGRAY);
        map.put("DarkGrey", Color.DKGRAY);
        map.put("Gray", Color.GRAY);
        map.put("Grey", Color.GRAY);
        map.put("Red", Color.RED);
        map.put("Green", Color.GREEN);
        map.put("Yellow", Color.YELLOW);
        map.put("Blue", Color.BLUE);
        map.put("Magenta", Color.MAGENTA);
        map.put("Cyan", Color.CYAN);
        map.put("White", Color.WHITE);
        map.put("Transparent", Color.TRANSPARENT);
        // HTML specification names
        map.put("Aqua", Color.CYAN);
        map.put("Fuchsia", Color.MAGENTA);
        map.put("Lime", Color.GREEN);
        map.put("Maroon", 0xFF800000);
        map.put("Navy", 0xFF000080);
        map.put("Olive", 0xFF808000);
        map.put("Purple", 0xFF800080);
        map.put("Silver", 0xFFC0C0C0);
        map.put("Teal", 0xFF008080);
        // Wrapping makes put and remove throw UnsupportedOperationException, so the table cannot
        // change after class initialisation.
        DEFAULT_COLOR_NAMES_PRINT = Collections.unmodifiableMap(map);

        Map<String, Integer> map2 = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());
        // Runs after DEFAULT_COLOR_NAMES_PRINT is assigned, so this block must stay below it;
        // "DarkRed" becomes the key "darkred" with the same value.
        for (Map.Entry<String, Integer> entry : DEFAULT_COLOR_NAMES_PRINT.entrySet()) {
            // If two names ever differed only in case, the later one would silently replace the
            // earlier value here.
            map2.put(entry.getKey().toLowerCase(LOCALE), entry.getValue());
        }
        DEFAULT_COLOR_NAMES = Collections.unmodifiableMap(map2);
    }

    static {
        // Each provider gets the same tile path on four host prefixes, a to d, with {z}, {x} and
        // {y} placeholders for tile coordinates.
        OPENWEATHERMAP_PROVIDERS[0] = new OpenWeatherMapProvider(0,
                new String[]{
                        "http://a.tile.openweathermap.org/map/clouds_new/{z}/{x}/{y}.png?APPID=" + OPENWEATHERMAP_API_KEY,
                        "http://b.tile.openweathermap.org/map/clouds_new/{z}/{x}/{y}.png?APPID=" + OPENWEATHERMAP_API_KEY,
                        "http://c.tile.openweathermap.org/map/clouds_new/{z}/{x}/{y}.png?APPID=" + OPENWEATHERMAP_API_KEY,
                        "http://d.tile.openweathermap.org/map/clouds_new/{z}/{x}/{y}.png?APPID=" + OPENWEATHERMAP_API_KEY
                }, 100, R.drawable.openweathermap_clouds_legend, new float[]{0.0f, 50.0f, 100.0f}, "%",
                false, "sku_openweathermap_maps");

        OPENWEATHERMAP_PROVIDERS[1] = new OpenWeatherMapProvider(1,
                new String[]{
                        "http://a.tile.openweathermap.org/map/precipitation_new/{z}/{x}/{y}.png?APPID=" + OPENWEATHERMAP_API_KEY,
                        "http://b.tile.openweathermap.org/map/precipitation_new/{z}/{x}/{y}.png?APPID=" + OPENWEATHERMAP_API_KEY,
                        "http://c.tile.openweathermap.org/map/precipitation_new/{z}/{x}/{y}.png?APPID=" + OPENWEATHERMAP_API_KEY,
                        "http://d.tile.openweathermap.org/map/precipitation_new/{z}/{x}/{y}.png?APPID=" + OPENWEATHERMAP_API_KEY
                }, 100, R.drawable.openweathermap_precipitation_legend, new float[]{0.0f, 100.0f, 200.0f}, "mm",
                false, "sku_openweathermap_maps");

        OPENWEATHERMAP_PROVIDERS[2] = new OpenWeatherMapProvider(2,
                new String[]{
                        "http://a.tile.openweathermap.org/map/rain/{z}/{x}/{y}.png?APPID=" + OPENWEATHERMAP_API_KEY,
                        "http://b.tile.openweathermap.org/map/rain/{z}/{x}/{y}.png?APPID=" + OPENWEATHERMAP_API_KEY,
                        "http://c.tile.openweathermap.org/map/rain/{z}/{x}/{y}.png?APPID=" + OPENWEATHERMAP_API_KEY,
                        "http://d.tile.openweathermap.org/map/rain/{z}/{x}/{y}.png?APPID=" + OPENWEATHERMAP_API_KEY
                }, 80, 0, null, "", false, "sku_openweathermap_maps");

        OPENWEATHERMAP_PROVIDERS[3] = new OpenWeatherMapProvider(3,
                new String[]{
                        "http://a.tile.openweathermap.org/map/pressure_new/{z}/{x}/{y}.png?APPID=" + OPENWEATHERMAP_API_KEY,
                        "http://b.tile.openweathermap.org/map/pressure_new/{z}/{x}/{y}.png?APPID=" + OPENWEATHERMAP_API_KEY,
                        "http://c.tile.openweathermap.org/map/pressure_new/{z}/{x}/{y}.png?APPID=" + OPENWEATHERMAP_API_KEY,
                        "http://d.tile.openweathermap.org/map/pressure_new/{z}/{x}/{y}.png?APPID=" + OPENWEATHERMAP_API_KEY
                }, 100, R.drawable.openweathermap_pressure_legend, new float[]{950.0f, 1013.0f, 1070.0f}, "hPa",
                false, "sku_openweathermap_maps");

        OPENWEATHERMAP_PROVIDERS[4] = new OpenWeatherMapProvider(4,
                new String[]{
                        "http://a.tile.openweathermap.org/map/pressure_cntr/{z}/{x}/{y}.png?APPID=" + OPENWEATHERMAP_API_KEY,
                        "http://b.tile.openweathermap.org/map/pressure_cntr/{z}/{x}/{y}.png?APPID=" + OPENWEATHERMAP_API_KEY,
                        "http://c.tile.openweathermap.org/map/pressure_cntr/{z}/{x}/{y}.png?APPID=" + OPENWEATHERMAP_API_KEY,
                        "http://d.tile.openweathermap.org/map/pressure_cntr/{z}/{x}/{y}.png?APPID=" + OPENWEATHERMAP_API_KEY
                }, 80, 0, null, "", false, "sku_openweathermap_maps");

        OPENWEATHERMAP_PROVIDERS[5] = new OpenWeatherMapProvider(5,
                new String[]{
                        "http://a.tile.openweathermap.org/map/snow/{z}/{x}/{y}.png?APPID=" + OPENWEATHERMAP_API_KEY,
                        "http://b.tile.openweathermap.org/map/snow/{z}/{x}/{y}.png?APPID=" + OPENWEATHERMAP_API_KEY,
                        "http://c.tile.openweathermap.org/map/snow/{z}/{x}/{y}.png?APPID=" + OPENWEATHERMAP_API_KEY,
                        "http://d.tile.openweathermap.org/map/snow/{z}/{x}/{y}.png?APPID=" + OPENWEATHERMAP_API_KEY
                }, 70, 0, null, "", false, "sku_openweathermap_maps");

        OPENWEATHERMAP_PROVIDERS[6] = new OpenWeatherMapProvider(6,
                new String[]{
                        "http://a.tile.openweathermap.org/map/temp_new/{z}/{x}/{y}.png?APPID=" + OPENWEATHERMAP_API_KEY,
                        "http://b.tile.openweathermap.org/map/temp_new/{z}/{x}/{y}.png?APPID=" + OPENWEATHERMAP_API_KEY,
                        "http://c.tile.openweathermap.org/map/temp_new/{z}/{x}/{y}.png?APPID=" + OPENWEATHERMAP_API_KEY,
                        "http://d.tile.openweathermap.org/map/temp_new/{z}/{x}/{y}.png?APPID=" + OPENWEATHERMAP_API_KEY
                }, 100, R.drawable.openweathermap_temperature_legend, new float[]{-40.0f, 0.0f, 40.0f}, "\u00b0C",
                false, "sku_openweathermap_maps");

        OPENWEATHERMAP_PROVIDERS[7] = new OpenWeatherMapProvider(7,
                new String[]{
                        "http://a.tile.openweathermap.org/map/wind_new/{z}/{x}/{y}.png?APPID=" + OPENWEATHERMAP_API_KEY,
                        "http://b.tile.openweathermap.org/map/wind_new/{z}/{x}/{y}.png?APPID=" + OPENWEATHERMAP_API_KEY,
                        "http://c.tile.openweathermap.org/map/wind_new/{z}/{x}/{y}.png?APPID=" + OPENWEATHERMAP_API_KEY,
                        "http://d.tile.openweathermap.org/map/wind_new/{z}/{x}/{y}.png?APPID=" + OPENWEATHERMAP_API_KEY
                }, 100, R.drawable.openweathermap_wind_speed_legend, new float[]{0.0f, 100.0f, 200.0f}, "m/s",
                false, "sku_openweathermap_maps");
    }

    /**
     * Weak references let the garbage collector reclaim a cached theme, so a lookup can find null
     * and must rebuild it.
     *
     * Themes are cached behind weak references so the GC can reclaim them; there is one slot per
     * style, so switching mTheme never reuses a theme built for the other type.
     */
    private WeakReference<Resources.Theme> mCachedMainActivityThemeDark = null;
    private WeakReference<Resources.Theme> mCachedMainActivityThemeLight = null;
    private WeakReference<Resources.Theme> mCachedAppBaseThemeDark = null;
    private WeakReference<Resources.Theme> mCachedAppBaseThemeLight = null;

    private AppSettings() {
        loadLanguageAndTheme();
        setDefaultNonResetableSettings();
        setDefaultSettings(false);
        // The default directories are set only when both read and write permissions are granted.
        if (RequestPermissionsWrapper.checkPermission(MainApplication.getAppContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                && RequestPermissionsWrapper.checkPermission(MainApplication.getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            setDefaultDirs(false);
        }
        // Runs after the default passes, so values it loads override the defaults set above.
        loadSettings();
        // The permissions are checked again before directories are created on disk.
        if (RequestPermissionsWrapper.checkPermission(MainApplication.getAppContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                && RequestPermissionsWrapper.checkPermission(MainApplication.getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            createDirs();
        }
    }

    private void createDirs() {
        createTracksDir();
    }

    /**
     * Each call builds a new AppSettings and replaces any previous instance, repeating the whole
     * constructor sequence.
     */
    private static AppSettings createInstance() {
        mInstance = new AppSettings();
        return mInstance;
    }

    // Falls back to the app's external files dir when the tracks dir cannot be created
    private void createTracksDir() {
        File dir = new File(mTracksDir);
        // An existing directory is kept as is; only a missing one triggers creation.
        if (!dir.exists()) {
            // mTracksDir must be non-null here because new File rejects a null path.
            if (!FileSystem.mkDirs(MainApplication.getAppContext(), dir)) {
                String tracksPath = FileSystem.getExternalFilesDir(MainApplication.getAppContext(), null);
                // If the external files dir is unavailable, mTracksDir keeps its original value
                // even though that directory could not be created.
                if (tracksPath != null) {
                    mTracksDir = tracksPath;
                }
            }
        }
    }

    /**
     * After this, the next createInstance call starts again from defaults and stored values.
     */
    public static void destroyInstance() {
        mInstance = null;
    }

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
                editor.putInt(IndexedKeyBuilder.build(i, "SETTINGS_TRACK_COLOR"), mPreferences.getInt("SETTINGS_TRACK_ROUTE_COLOR" + i, -1));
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
                    editor2.putString(IndexedKeyBuilder.build(i, "SETTINGS_TMS_PROVIDER"), mPreferences.getString("SETTINGS_ONLINE_MAP_PROVIDER" + i, ""));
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
                            tmsProvider.mId = i + TMSManagerActivity.STARTING_CUSTOM_TMS_PROVIDER_ID;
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

                int storedTMSProviderId = mPreferences.getInt("SETTINGS_MAP_TMS_PROVIDER_ID", mTMSProviderId);
                if (storedTMSProviderId >= 5 && storedTMSProviderId <= 7) {
                    editor.putInt("SETTINGS_MAP_TMS_PROVIDER_ID", 4);
                } else if (storedTMSProviderId >= 8 && storedTMSProviderId < TMSManagerActivity.STARTING_CUSTOM_TMS_PROVIDER_ID) {
                    editor.putInt("SETTINGS_MAP_TMS_PROVIDER_ID", storedTMSProviderId - 3);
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

                int storedTMSProviderId = mPreferences.getInt("SETTINGS_MAP_TMS_PROVIDER_ID", mTMSProviderId);
                if (storedTMSProviderId >= 19 && storedTMSProviderId < TMSManagerActivity.STARTING_CUSTOM_TMS_PROVIDER_ID) {
                    editor.putInt("SETTINGS_MAP_TMS_PROVIDER_ID", 0);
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

    /**
     * Resolves attrId against the base app theme. When the attribute does not point to a resource
     * (resourceId is 0), the attribute id itself is returned.
     */
    private int getColorResId(Context context, int attrId) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getTheme(context, AppTheme.APP_BASE);
        theme.resolveAttribute(attrId, typedValue, true);
        int colorRes = typedValue.resourceId;
        if (colorRes == 0) {
            colorRes = attrId; // no resource found, fall back to the given id
        }
        return colorRes;
    }

    /**
     * Linear reverse lookup over the map that returns the first key, in map iteration order, whose
     * color equals the given int, or null when no entry matches.
     */
    public static String getDefaultColorNamePrint(int color) {
        for (String key : DEFAULT_COLOR_NAMES_PRINT.keySet()) {
            if (DEFAULT_COLOR_NAMES_PRINT.get(key).equals(color)) {
                return key;
            }
        }
        return null;
    }

    /**
     * Returns the cached instance when one exists; otherwise createInstance builds the result.
     */
    public static AppSettings getInstance() {
        if (mInstance != null) {
            return mInstance;
        }
        return createInstance();
    }

    /**
     * English label for settings lists. For example, "pt-rBR" gives the locale pt/BR, which
     * becomes "Portuguese BR"; the Chinese variants get a "Simplified"/"Traditional" prefix.
     */
    public static String getLanguageDescription(String language) {
        if (language.equals("")) {
            return "";
        }

        Locale locale = getLocale(language);
        if (language.equals("zh-rCN")) { // simplified chinese
            return "Simplified " + locale.getDisplayLanguage(Locale.ENGLISH);
        } else if (language.equals("zh-rTW")) { // traditional chinese
            return "Traditional " + locale.getDisplayLanguage(Locale.ENGLISH);
        } else {
            return Text.capitalizeFirstLetter(locale.getDisplayLanguage(Locale.ENGLISH))
                    + (!locale.getCountry().equals("") ? " " + locale.getCountry() : "");
        }
    }

    /**
     * Same as the English label, but each language is named in its own locale, so "de" gives
     * "Deutsch".
     */
    public static String getLanguageDisplayName(ContextThemeWrapper context, String language) {
        if (language.equals("")) { // system language
            return context.getString(R.string.other_system_language);
        }

        Locale locale = getLocale(language);
        if (language.equals("zh-rCN")) { // simplified chinese
            return "\u7b80\u4f53" + locale.getDisplayLanguage(locale);
        } else if (language.equals("zh-rTW")) { // traditional chinese
            return "\u7e41\u9ad4" + locale.getDisplayLanguage(locale);
        } else {
            return Text.capitalizeFirstLetter(locale.getDisplayLanguage(locale))
                    + (!locale.getCountry().equals("") ? " " + locale.getCountry() : "");
        }
    }

    public static String getLanguageFlag(String language) {
        if (language.equals("")) { // system language
            return "";
        }

        // For example, "pt-rBR" is lowercased to "pt-rbr" and then becomes "flag_pt_rbr".
        return "flag_" + language.toLowerCase(Locale.ENGLISH).replaceAll("-", "_");
    }

    public static Locale getLocale(String language) {
        Locale locale;
        if (language.equals("zh-rCN")) { // simplified chinese
            locale = Locale.SIMPLIFIED_CHINESE;
        } else if (language.equals("zh-rTW")) { // traditional chinese
            locale = Locale.TRADITIONAL_CHINESE;
        } else {
            // Splits on the Android qualifier marker "-r": "pt-rBR" gives ["pt", "BR"], and "en"
            // gives ["en"] with an empty country.
            String[] parts = language.split("-r");
            String languageCode = parts[0];
            String country = parts.length > 1 ? parts[1] : "";
            locale = new Locale(languageCode, country);
        }
        return locale;
    }

    public static String getQuantityStringForLocale(Context context, int resId, int quantity, Locale locale) {
        // Copies the configuration so that setting the locale leaves the context's own
        // configuration untouched. A new context is created on every call.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration).getResources()
                .getQuantityString(resId, quantity);
    }

    public static String[] getStringArrayForLocale(Context context, int resId, Locale locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration).getResources()
                .getStringArray(resId);
    }

    public static String getStringForLocale(Context context, int resId, Locale locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration).getResources()
                .getString(resId);
    }

    private void loadLanguageAndTheme() {
        mLanguage = mPreferences.getString("SETTINGS_USER_INTERFACE_LANGUAGE", "");
        // The theme is stored as an enum ordinal, with 0 as the default for the first constant. A
        // stored value outside the range of ThemeType.values() throws
        // ArrayIndexOutOfBoundsException.
        mTheme = ThemeType.values()[mPreferences.getInt("SETTINGS_USER_INTERFACE_THEME", 0)];
    }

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

    /**
     * Resets values that setDefaultSettings never assigns: camera start lat/lng/zoom/tilt/bearing,
     * the weather refresh time, the review and rate-dialog flags, the launch count and last
     * version code. A whole or partial reset of ordinary settings therefore leaves these intact
     * unless this method is also called. The base-class counterpart runs first.
     */
    private void setDefaultNonResetableSettings() {
        super.setDefaultNonResetableSettingsBase();

        mCameraStartLat = 0;
        mCameraStartLng = 0;
        mCameraStartZoom = 0;
        mCameraStartTilt = 0;
        mCameraStartBearing = 0;
        mLastWeatherRefreshTime = 0;

        mInAppReviewShown = false;
        mRateDialogShown = false;
        mApplicationLaunchCount = 0;
        mApplicationLastVersionCode = 0;

        // A fresh map discards any previous history, and anyone still holding the old map
        // reference keeps the stale instance.
        mHistoryFiles = Collections.synchronizedMap(new LinkedHashMap<String, Long>());
    }

    /**
     * Picks the first usable directory in a fixed order: public Pictures, then public DCIM, then
     * the external storage root. Only if the root is also unwritable does it fall back to the
     * app's own external files directory. Example: with Pictures missing and DCIM writable, the
     * result is the DCIM path. With neither usable but the root writable, the root stays selected.
     */
    private void setDefaultScreenshotsDir() {
        // Set default /sdcard/ just in case something went wrong
        mScreenshotsDir = EXTERNAL_STORAGE_DIR;

        // Public screenshots directory
        File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Both public directories are resolved up front, but DCIM is only consulted when the
        // Pictures check fails.
        File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

        // Each candidate must both exist and be writable; an existing but read-only Pictures
        // directory falls through to DCIM.
        if (picturesDir.exists() && picturesDir.canWrite()) {
            // /sdcard/Pictures/
            mScreenshotsDir = picturesDir.getAbsolutePath();
        }
        else if (dcimDir.exists() && dcimDir.canWrite()) {
            // /sdcard/DCIM/
            mScreenshotsDir = dcimDir.getAbsolutePath();
        }
        else if (!new File(mScreenshotsDir).canWrite()) {
            // If none of the above directories are accessible we need to use app directories
            String dir = FileSystem.getExternalFilesDir(MainApplication.getAppContext(), null);

            // If the app directory lookup returns null, the storage root stays selected even
            // though it was just found unwritable.
            if (dir != null) {
                mScreenshotsDir = dir;
            }
        }
    }

    /**
     * Resets every ordinary preference and then rebuilds the default tile providers. Language and
     * theme survive a partial reset (resetWholeSettings false) but are reset when it is true. The
     * screenshot and tracks directories are left as empty strings here, and the track-color and
     * toolbar lists are left empty. The caller must run the matching helpers afterwards to give
     * those real values.
     */
    private void setDefaultSettings(boolean resetWholeSettings) {
        super.setDefaultSettingsBase();

        // With resetWholeSettings false, mLanguage and mTheme keep whatever values they held
        // before the call.
        if (resetWholeSettings) {
            // Language
            mLanguage = "";

            // UI
            mTheme = ThemeType.DARK;
        }

        // Online maps

        // Map type
        mTMSMapType = TMSMapType.NORMAL;

        // Follow GPS
        mFollowGPSPosition = false;

        // Rotate map
        mRotateMap = false;

        // Show all markers (waypoints) on map
        mShowWaypoints = true;

        // Show waypoint info/actions/preview fullscreen or as transparent
        mTransparentMarkers = true;

        // Show current altitude in Follow GPS button
        mFollowGPSShowElevation = true;

        // Fields such as mTransparentMarkers and mWaypointInfoShowFileInfo are not declared in
        // this class; they are inherited from the superclass and reset here alongside this class's
        // own fields.
        mOpenedWaypointsHiddenShowInfo = true;

        // Show/hide track info/waypoint info file part
        mTrackInfoShowFileInfo = true;
        mWaypointInfoShowFileInfo = true;

        // Zoom graph Y axis
        mGraphZoomYAxis = false;

        // Show all points in graph and preview graph
        mGraphShowAllPoints = false;

        // Show mini graph
        mGraphShowPreviewGraph = true;

        // Segments
        mSegmentsShowType = SegmentsShowType.TRACK_SEGMENTS;
        mSegmentsCustomDistanceMeters = 0;
        mSegmentsShowTime = false;

        // Color palette display
        mTrackColorsGripLeft = false;

        // File browser

        // Start directory
        mFileBrowserStartDir = null;

        // List of favourite files
        mFavoriteFiles = new ArrayList<>();

        // Start from first tab
        mFileBrowserActivitySelectedTab = 0;

        // The chooser index starts at 1, while the selected-tab indices start at 0.
        mFileBrowserChooserLastIndex = 1;
        mFileBrowserDontCloseOpenedFiles = false;
        mFileBrowserSort = FileBrowserSortType.NAME;
        mFileBrowserReverseSorting = false;
        mFileBrowserShowWarningCompress = true;
        mFileBrowserShowInternalFileBrowserQuestion = true;

        // Track tabs
        mTrackListActivitySelectedTab = 0;
        mTrackListActivityShowFiles = true;

        // Waypoint tabs
        mWaypointListActivitySelectedTab = 0;
        mWaypointListActivityShowFiles = true;

        // Keep device screen on
        mKeepScreenOn = true;
        mDisableScreenLock = false;

        // Fullscreen
        mShowInFullscreen = false;
        mOrientationLock = OrientationLock.NONE;

        // Show map buttons (bit flags)
        mShowMapButtons = 7;

        // Enabled map gestures (bit flags)
        mEnableMapGestures = 15;

        // Bigger location icon on online maps
        mShowOnlineMapBiggerLocationIcon = false;

        // Location coordinates
        mShowCoordinates = true;

        // Map crosshairs
        mShowCrosshairs = false;

        // Scale bar
        mShowScaleBar = true;

        // Follow GPS button
        mShowFollowGPSButton = true;

        // Use volume buttons as zoom
        mVolumeButtonsAsZoom = false;

        // Max speed on speedometer
        mMaxSpeedOnSpeedometer = 13.89f; // 13.89 m / s = 50 km / h = 31 mph

        // Move to first selected track/waypoint on app startup
        mMoveToTracksWaypointsOnStartup = true;

        // UI
        mShowCloseConfirmation = true;

        // Toolbar/Action bar
        mShowToolbar = true;
        mShowTrackName = true;
        mToolbarActionButtons = new ArrayList<>();

        // File browser
        mFileBrowserUseExternalBrowser = false;

        // Load last opened files on app start
        mLoadLastOpenedFiles = true;

        // Files
        mRecursiveCounting = false;
        mOpenLastDirectory = false;
        mShowSelectedFilesCount = true;

        // Both directories are blanked on purpose. setDefaultTracksDir and
        // setDefaultScreenshotsDir overwrite them with real paths and must run after this method,
        // or their results would be replaced by empty strings.
        mTracksDir = "";
        mScreenshotsDir = "";
        // The tile provider id defaults to 0, while the WMS and weather provider ids start at -1.
        mTMSProviderId = 0;
        mWMSProviderId = -1;
        mOpenWeatherMapProviderId = -1;

        // Providers
        mTMSProviders = new ArrayList<>();
        mWMSProviders = new ArrayList<>();

        // Track elevation change flat threshold
        mTrackElevationChangeFlat = 2.0f;

        // Smooth track data
        mSmoothTrackData = 15;

        // Markers
        mShowMarkers = true;
        mShowBaseMarkers = true;

        // Move to track
        mMoveToTrack = true;

        // Track graph
        mShowTrackGraph = true;
        mGenerateOnDemandTrackGraph = true;
        mSpeedInGraph = true;
        mTrackGraphXAxis = TrackGraphXAxis.DISTANCE;

        // Track preview
        mShowTrackPreview = true;
        mGenerateOnDemandTrackPreview = true;

        // Waypoint markers
        mTrackResolveOverlappingWaypoints = true;

        // Direction arrows
        mShowDirectionMarkers = false;

        // Distance markers
        mShowDistanceMarkers = false;
        // Only used once mShowDistanceMarkers is enabled, which defaults to false just above.
        mDistanceMarkersDistance = 1000;

        // Map data graph
        mTrackMapGraphData = 0;
        mTrackMapGraphDataZooming = false;
        mTrackMapGraphPin = true;

        // Track width
        mTrackWidth = 5;

        // Track outline
        mTrackOutline = false;

        // Track custom color
        mTrackCustomColor = true;

        // Track join segments
        mTrackJoinSegments = false;

        // Track line segments
        mTrackLineSegments = false;

        // Track line data
        mTrackLineData = -1;

        mTrackShowInfoMapGraphData = true;

        // Track line data gradient mode
        mTrackLineDataGradientMode = TrackLineDataGradientMode.FIXED;
        mTrackLineDataGradientModeMinValue = -Float.MAX_VALUE;
        mTrackLineDataGradientModeMaxValue = -Float.MAX_VALUE;
        mTrackLineDataGradientNumColors = 1;

        // Markers icons
        mStartMarkerIcon = "default";
        mEndMarkerIcon = "default";

        // Left empty here; setDefaultTrackColors fills it from DEFAULT_TRACK_COLORS.
        mTrackColors = new ArrayList<>();

        // Waypoints
        mWaypointShowInfoWaypointSymbolsFromDirectory = true;
        mWaypointShowWaypointPreview = true;
        mShowWaypointNames = false;
        mWaypointMarkerScale = 100;

        // The case-insensitive comparator makes keys that differ only by letter case, such as
        // "Flag" and "flag", map to one entry. The skip-list map allows concurrent reads and
        // writes without external locking.
        mWaypointSymbolIcons = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);

        // ISO3 string of country, not language
        String iso3Country = MainApplication.getAppContext().getResources().getConfiguration()
                .getLocales().get(0).getISO3Country();

        // Units and coordinates

        mDistanceUnits = iso3Country != null && iso3Country.equals("USA") ? DistanceUnits.IMPERIAL_FT_MI : DistanceUnits.METRIC_M_KM;
        // Like the distance units on the line above, this compares the first locale's ISO3 country
        // code with "USA". For example, a device set to en_US yields "USA" and gets feet, miles
        // per hour, Fahrenheit and inches. en_GB yields "GBR" and gets meters, km/h, Celsius and
        // millimeters. The null check guards these comparisons; a locale with no country gives an
        // empty code and so metric units.
        mElevationUnits = iso3Country != null && iso3Country.equals("USA") ? ElevationUnits.FEETS : ElevationUnits.METERS;
        mSpeedUnits = iso3Country != null && iso3Country.equals("USA") ? SpeedUnits.MILES_PER_HOUR : SpeedUnits.KILOMETERS_PER_HOUR;
        // Elevation change units, coordinate type, lat/lng format and time zone type are fixed
        // defaults that do not depend on the country.
        mElevationChangeUnits = ElevationChangeUnits.PERCENT_OF_SLOPE;
        mTemperatureUnits = iso3Country != null && iso3Country.equals("USA") ? TemperatureUnits.FAHRENHEIT : TemperatureUnits.CELSIUS;
        mPrecipitationUnits = iso3Country != null && iso3Country.equals("USA") ? PrecipitationUnits.INCHES : PrecipitationUnits.MILLIMETERS;
        mCoordinateType = CoordinateType.LAT_LNG;
        mLatLngFormat = CoordinateTypeLatLngFormat.DEG;
        mTimeZoneType = TimeZoneType.LOCAL;
        // Copied from the system 24-hour setting at reset time; the stored value does not follow
        // later system changes unless these defaults are applied again.
        mHour24Format = DateFormat.is24HourFormat(MainApplication.getAppContext());

        // Position

        // GPS position follow
        mRotateCameraAccordingToGPS = true;
        mMovePositionDownWhenFollowingGPS = true;
        mFollowGPSZoom = 16;

        // Off track warning
        mShowOffTrackWarning = true;
        mOffTrackWarningDistance = 100;
        mOffTrackWarningVoiceNotificationType = OffTrackWarningVoiceNotificationType.NONE;
        mOffTrackWarningVoiceNotificationSound = true;

        // Approaching waypoint notification
        mWaypointNotification = true;
        mWaypointNotificationAutoHide = true;
        mWaypointNotificationDistance = 500;
        mWaypointNotificationVoiceNotificationType = WaypointNotificationVoiceNotificationType.NONE;
        mWaypointNotificationVoiceNotificationSound = true;

        // Flickr photos
        mShowFlickrPhotos = false;
        mAlwaysDownloadImages = false;

        // Crashlytics and analytics
        mEnableCrashlytics = true;
        mEnableGoogleAnalytics = true;

        // Trackbook
        mTrackbookJwtToken = "";
        mTrackbookShowTracks = true;
        mTrackbookShowWaypoints = true;

        // Must come after mTMSProviders is recreated above, so the default providers land in the
        // fresh empty list.
        setDefaultTMSProviders();
    }

    /**
     * Passes the list instance created by setDefaultSettings to the base routine. Calling this
     * before setDefaultSettings would hand over whatever list the field held at that moment, which
     * is later replaced by a new empty one.
     */
    private void setDefaultToolbarActionButtons() {
        super.setDefaultToolbarActionButtonsBase(mToolbarActionButtons);
    }

    /**
     * Appends each DEFAULT_TRACK_COLORS entry, boxed, in array order. It relies on mTrackColors
     * already existing, since setDefaultSettings is the only place shown that creates it.
     */
    private void setDefaultTrackColors() {
        for (int color : DEFAULT_TRACK_COLORS) {
            mTrackColors.add(Integer.valueOf(color));
        }
    }

    /**
     * Maps the default symbol to the default icon. It relies on mWaypointSymbolIcons already
     * existing, since setDefaultSettings is the only place that creates it.
     */
    private void setDefaultWaypointSymbols() {
        mWaypointSymbolIcons.put("default", "default");
    }

    /**
     * Uses the inherited DEFAULT_TRACKS_DIR constant. It must follow setDefaultSettings, which
     * sets mTracksDir to an empty string.
     */
    private void setDefaultTracksDir() {
        mTracksDir = DEFAULT_TRACKS_DIR;
    }

    /**
     * Resets the stored counter to 0. apply() queues the write to disk without waiting for it.
     */
    public void clearLastOpenedFilesRemoved()
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt("SETTINGS_LAST_OPENED_FILES_REMOVED_COUNT", 0);
        editor.apply();
    }

    /**
     * Removes only the first provider with a matching id and returns at once, so the loop never
     * runs on a shifted list. An unknown id changes nothing. If the deleted id was mTMSProviderId,
     * getTMSProvider returns null afterwards.
     */
    public void deleteTMSProviderById(int providerId)
    {
        for (int i = 0; i < mTMSProviders.size(); i++)
        {
            if (mTMSProviders.get(i).mId == providerId)
            {
                mTMSProviders.remove(i);
                return;
            }
        }
    }

    /**
     * Same first-match removal as deleteTMSProviderById, applied to the WMS list.
     */
    public void deleteWMSProviderById(int providerId)
    {
        for (int i = 0; i < mWMSProviders.size(); i++)
        {
            if (mWMSProviders.get(i).mId == providerId)
            {
                mWMSProviders.remove(i);
                return;
            }
        }
    }

    /**
     * iconSourceType 0 opens a marker-image file browser, 1 the built-in icon library and 2 the
     * images linked to the waypoint. Any other value only removes the old dialogs.
     * setIconOrSymbolIcon true targets the icon mapped to symbolName, and false targets the
     * waypoint's own icon. All three dialogs receive the same base bundle.
     */
    public void editWaypointIcon(AppCompatActivity activity, Waypoint waypoint, String symbolName, int iconSourceType, boolean setIconOrSymbolIcon)
    {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // One transaction carries both the removal of earlier dialogs and the showing of the new
        // one.
        FragmentTransaction fragmentTransaction = FragmentTransactionHelper.beginTransaction(fragmentManager, fragmentManager);

        // remove old dialogs if there are any
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_FILE");
        if (prev != null)
        {
            fragmentTransaction.remove(prev);
        }

        prev = activity.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_LIBRARY_MARKER_ICON");
        if (prev != null)
        {
            fragmentTransaction.remove(prev);
        }

        prev = activity.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_LINKED_IMAGE");
        if (prev != null)
        {
            fragmentTransaction.remove(prev);
        }

        fragmentTransaction.addToBackStack(null);

        // When no index is found, ARG_WAYPOINT_INDEX is stored as null and the dialog gets no
        // waypoint position.
        GlobalTracksFilesIndex wptIndex = AppState.getInstance().getAllTracksFiles().getWaypointIndex(waypoint);

        Bundle bundle = new Bundle();
        bundle.putString("ARG_WAYPOINT_SYMBOL_NAME", symbolName);
        bundle.putBoolean("ARG_WAYPOINT_SET_ICON_OR_SYMBOL_ICON", setIconOrSymbolIcon);
        bundle.putString("ARG_WAYPOINT_INDEX", wptIndex != null ? wptIndex.toString() : null);

        if (iconSourceType == 0)
        {
            FileBrowserFragment fileBrowserFragment = new FileBrowserFragment();
            FileBrowserFilterType filterType = FileBrowserFilterType.MARKER_IMAGES;

            bundle.putInt("ARG_FILTER_TYPE", filterType.ordinal());
            bundle.putBoolean("ARG_MULTISELECTION", false);

            // Open the browser in the directory of the current symbol icon
            if (mWaypointSymbolIcons.containsKey(symbolName))
            {
                // "default" marks the built-in icon, which has no file and so no directory to
                // start in. For a stored path such as "/sdcard/icons/pin.png", the shared browser
                // state for MARKER_IMAGES is moved to "/sdcard/icons".
                String file = mWaypointSymbolIcons.get(symbolName);

                if (!file.equals("default"))
                {
                    File f = new File(file);

                    // A bare file name such as "pin.png" has no parent, so the browser keeps its
                    // previous directory.
                    if (f.getParent() != null)
                    {
                        AppState.getInstance().mFileBrowserFragment.setCurrentDir(filterType, f.getParent());
                    }
                }
            }

            fileBrowserFragment.setArguments(bundle);
            // Keeps the fragment instance across configuration changes, for example rotation.
            fileBrowserFragment.setRetainInstance(true);
            fileBrowserFragment.show(fragmentTransaction, "TAG_DIALOG_FILE");
        }
        else if (iconSourceType == 1)
        {
            LibraryMarkerIconsFragment libraryMarkerIconsFragment = new LibraryMarkerIconsFragment();

            // The icon to highlight comes from the symbol mapping when editing a symbol icon. When
            // editing a waypoint, it is the waypoint's icon, and only if that icon is custom.
            String str = null;

            if (setIconOrSymbolIcon)
            {
                if (mWaypointSymbolIcons.containsKey(symbolName))
                {
                    str = mWaypointSymbolIcons.get(symbolName);
                }
            }
            else
            {
                if (waypoint.mCustomIcon)
                {
                    str = waypoint.mIcon;
                }
            }

            if (str != null)
            {
                // An id of 0 means the name matched no drawable, so no icon is highlighted.
                int iconResId = Util.getDrawableId(activity, str);
                if (iconResId != 0)
                {
                    bundle.putString("ARG_HIGHLIGHTED_LIBRARY_MARKER_ICON", activity.getResources().getResourceEntryName(iconResId));
                }
            }

            libraryMarkerIconsFragment.setArguments(bundle);
            libraryMarkerIconsFragment.show(fragmentTransaction, "TAG_DIALOG_LIBRARY_MARKER_ICON");
        }
        else if (iconSourceType == 2)
        {
            // Linked images belong to a specific waypoint, so without one no dialog opens. Any
            // earlier dialogs have already been removed by this point.
            if (waypoint == null)
            {
                return;
            }

            LinkedImagesFragment linkedImagesFragment = new LinkedImagesFragment();

            // The path is null when the waypoint has no tracks file. The path and description
            // lists that follow are built from the waypoint's links.
            bundle.putString("ARG_CUSTOM_ICONS_TRACKS_FILE_PATH", waypoint.getTracksFile() != null ? waypoint.getTracksFile().mFilePath : null);
            bundle.putStringArrayList("ARG_CUSTOM_ICONS_PATHS", waypoint.getAllLinksCachePaths(activity));
            bundle.putStringArrayList("ARG_CUSTOM_ICONS_DESCRIPTIONS", waypoint.getAllLinksDescriptions(activity));

            linkedImagesFragment.setArguments(bundle);
            linkedImagesFragment.show(fragmentTransaction, "TAG_DIALOG_LINKED_IMAGE");
        }
    }

    /**
     * Shortcut that always edits the icon mapped to a symbol name instead of an individual
     * waypoint's icon.
     */
    public void editWaypointSymbolIcon(AppCompatActivity activity, Waypoint waypoint, String symbolName, int iconSourceType)
    {
        editWaypointIcon(activity, waypoint, symbolName, iconSourceType, true);
    }

    /**
     * Runs the rename inside the dialog callback, so the map changes only after the user confirms.
     * oldName is captured from the enclosing call.
     */
    public void editWaypointSymbolName(ContextThemeWrapper context, String oldName, OnSuccessWaypointListener onSuccessWaypointListener)
    {
        Dialog.showEnterTextInputDialog(context, context.getString(R.string.dialog_enter_waypoint_symbol), oldName, new SimpleCallbackParam<EditText>()
        {
            @Override
            public void call(EditText editText)
            {
                String newName = editText.getText().toString();

                // User entered a name
                if (!newName.equals(""))
                {
                    // An empty entry leaves the map untouched, but the keyboard is still hidden
                    // below. The old icon moves to the new name, and "default" is used if the old
                    // name had no mapping. Example: renaming "Flag" (mapped to "/x/flag.png") to
                    // "Camp" removes "Flag" and maps "Camp" to "/x/flag.png". If "Camp" already
                    // existed, its icon is overwritten.
                    String icon;

                    if (mWaypointSymbolIcons.containsKey(oldName))
                    {
                        icon = mWaypointSymbolIcons.get(oldName);
                    }
                    else
                    {
                        icon = "default";
                    }

                    mWaypointSymbolIcons.remove(oldName);
                    mWaypointSymbolIcons.put(newName, icon);

                    // The listener is optional and is called only after the map has been updated.
                    if (onSuccessWaypointListener != null)
                    {
                        onSuccessWaypointListener.onSuccess(newName);
                    }

                    // Mark symbols changed and markers for redraw
                    AppState.getInstance().mWaypointIconsActivity.mSymbolsChanged = true;
                    // Flags read by the other screens so that they reload symbols and redraw map
                    // markers.
                    AppState.getInstance().mMainActivity.mRedrawMarkers = true;
                }

                // Hides the keyboard whether or not a name was entered.
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        });
    }

    /**
     * Writes every stored preference as one Java-serialized Map object. It returns false if the
     * stream cannot be created or written. An error on flush or close also returns false.
     * Closing the object stream also closes outStream, except when the constructor throws,
     * in which case outStream stays open.
     */
    public boolean exportSettingsToFile(OutputStream outStream)
    {

        ObjectOutputStream output = null;
        try
        {
            output = new ObjectOutputStream(outStream);
            output.writeObject(mPreferences.getAll());
        }
        catch (IOException ex)
        {
            return false;
        }
        finally
        {
            if (output != null)
            {
                try
                {
                    output.flush();
                    output.close();
                }
                catch (IOException ex)
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * The result has one entry per selectable string, which excludes the last array entry, and bit
     * i decides entry i. Example: field 5 (binary 101) with four selectable strings gives [true,
     * false, true, false]. Bits beyond the array length are ignored.
     */
    public boolean[] getBitFieldChecked(ContextThemeWrapper context, int field, int arrayresId)
    {
        int size = getBitFieldStrings(context, arrayresId, false).length;
        boolean[] items = new boolean[size];

        for (int i = 0; i < items.length; i++)
        {
            int value = (0x01 << i) & field;

            items[i] = (value > 0);
        }

        return items;
    }

    /**
     * When field is positive, it returns the strings whose bits are set, so 6 (binary 110) gives
     * items[1] and items[2]. When field is 0 or less, it returns only the reserved last array
     * entry.
     */
    public String[] getBitFieldOnlyCheckedStrings(ContextThemeWrapper context, int field, int arrayresId)
    {
        ArrayList<String> list = new ArrayList<>();

        if (field > 0)
        {
            String[] items = getBitFieldStrings(context, arrayresId, false);

            for (int i = 0; i < items.length; i++)
            {
                int value = (0x01 << i) & field;

                if (value > 0)
                {
                    list.add(items[i]);
                }
            }
        }
        else
        {
            String[] items = getBitFieldStrings(context, arrayresId, true);

            list.add(items[items.length - 1]);
        }

        return list.toArray(new String[0]);
    }

    /**
     * The last entry of the resource array is reserved for the "none" case. With allowZero false
     * it is dropped, so a five-entry array gives four strings, and with allowZero true all five
     * are returned.
     */
    public String[] getBitFieldStrings(ContextThemeWrapper context, int arrayresId, boolean allowZero)
    {
        String[] buffer = context.getResources().getStringArray(arrayresId);
        String[] tmp = new String[buffer.length - (allowZero ? 0 : 1)];

        System.arraycopy(buffer, 0, tmp, 0, buffer.length - (allowZero ? 0 : 1));

        return tmp;
    }

    /**
     * Resolves the color through the application context, so the result does not depend on any
     * activity's theme.
     */
    public int getColor(int index)
    {
        Context context = MainApplication.getAppContext();

        return context.getColor(getColorResId(context, index));
    }

    /**
     * Reads the list through the singleton instance, not this object. Sorting uses
     * CustomTMSProvider's natural ordering and affects only the new list, not mTMSProviders.
     */
    public ArrayList<CustomTMSProvider> getCustomTMSProviders()
    {
        ArrayList<CustomTMSProvider> providers = new ArrayList<>();

        for (int i = 0; i < getInstance().mTMSProviders.size(); i++)
        {
            if (getInstance().mTMSProviders.get(i) instanceof CustomTMSProvider)
            {
                providers.add((CustomTMSProvider) getInstance().mTMSProviders.get(i));
            }
        }

        Collections.sort(providers);

        return providers;
    }

    /**
     * Keeps the order the providers have in mTMSProviders, unsorted.
     */
    public ArrayList<TMSProvider> getDefaultTMSProviders()
    {
        ArrayList<TMSProvider> providers = new ArrayList<>();

        for (int i = 0; i < getInstance().mTMSProviders.size(); i++)
        {
            if (!(getInstance().mTMSProviders.get(i) instanceof CustomTMSProvider))
            {
                providers.add(getInstance().mTMSProviders.get(i));
            }
        }

        return providers;
    }

    /**
     * These three methods and the matching map-button and smoothing methods further down all apply
     * the generic bit-field helpers to one setting and its string array.
     */
    public boolean[] getEnableMapGesturesChecked(ContextThemeWrapper context)
    {
        return getBitFieldChecked(context, mEnableMapGestures, R.array.map_gestures);
    }

    public String[] getEnableMapGesturesOnlyCheckedStrings(ContextThemeWrapper context)
    {
        return getBitFieldOnlyCheckedStrings(context, mEnableMapGestures, R.array.map_gestures);
    }

    public String[] getEnableMapGesturesStrings(ContextThemeWrapper context, boolean allowZero)
    {
        return getBitFieldStrings(context, R.array.map_gestures, allowZero);
    }

    // Get language settings variable according to received parameter
    public String getLanguage(boolean fromSettings)
    {
        // Once the main activity has flagged a language restart, settings screens are shown the
        // language chosen for after the restart rather than the one currently in use.
        if (AppState.getInstance().mMainActivity.mRestartApplicationLanguage && fromSettings)
        {
            return AppState.getInstance().mMainActivity.mSetNewLanguage;
        }

        return mLanguage;
    }

    /**
     * The enum ordinal indexes the string array. An ordinal outside the array gives "" instead of
     * throwing.
     */
    public String getOffTrackWarningVoiceNotificationName(Context context)
    {
        String[] items = context.getResources().getStringArray(R.array.off_track_warning_voice_notification_types);
        int ordinal = mOffTrackWarningVoiceNotificationType.ordinal();
        if (ordinal >= 0 && ordinal < items.length)
        {
            return items[ordinal];
        }

        return "";
    }

    // Maps
    public MapItems getOpenWeatherMapItems(ContextThemeWrapper context)
    {
        // The arrays have one slot per provider plus a final "none" row with id -1. With three
        // providers the arrays have length 4 and index 3 is "none". mUsed stays -1 if the selected
        // id matches no provider and is not -1.
        MapItems items = new MapItems();

        items.mIds = new int[OPENWEATHERMAP_PROVIDERS.length + 1];
        items.mNames = new String[OPENWEATHERMAP_PROVIDERS.length + 1];
        items.mDescs = new String[OPENWEATHERMAP_PROVIDERS.length + 1];
        items.mDrawables = new Drawable[OPENWEATHERMAP_PROVIDERS.length + 1];
        items.mAvailable = new boolean[OPENWEATHERMAP_PROVIDERS.length + 1];
        items.mSpeeds = new int[OPENWEATHERMAP_PROVIDERS.length + 1];

        // One drawable instance is shared by every provider row. The "none" row gets null instead.
        Drawable drawable = context.getDrawable(R.drawable.ic_openweathermap_layer_white);
        items.mUsed = -1;

        for (int i = 0; i < OPENWEATHERMAP_PROVIDERS.length; i++)
        {
            OpenWeatherMapProvider provider = OPENWEATHERMAP_PROVIDERS[i];

            items.mIds[i] = provider.mId;
            items.mNames[i] = provider.getName(context);
            items.mDescs[i] = provider.getDesc(context);
            items.mDrawables[i] = drawable;
            items.mAvailable[i] = provider.mAvailable;
            // -1 is not one of the speed codes, so getSpeedResIds gives these rows no speed icon.
            items.mSpeeds[i] = -1;

            if (getInstance().mOpenWeatherMapProviderId == provider.mId)
            {
                items.mUsed = i;
            }
        }

        String[] list = context.getResources().getStringArray(R.array.openweathermap_names);
        items.mIds[OPENWEATHERMAP_PROVIDERS.length] = -1;
        // The last entry of openweathermap_names is the label for the "none" row.
        items.mNames[OPENWEATHERMAP_PROVIDERS.length] = list[list.length - 1];
        items.mDescs[OPENWEATHERMAP_PROVIDERS.length] = "";
        items.mDrawables[OPENWEATHERMAP_PROVIDERS.length] = null;
        items.mAvailable[OPENWEATHERMAP_PROVIDERS.length] = true;

        // An id of -1 selects the final "none" row, index mNames.length - 1.
        if (getInstance().mOpenWeatherMapProviderId == -1)
        {
            items.mUsed = items.mNames.length - 1;
        }

        return items;
    }

    public OpenWeatherMapProvider getOpenWeatherMapProvider()
    {
        return getOpenWeatherMapProviderById(mOpenWeatherMapProviderId);
    }

    /**
     * Linear search that returns the first match, or null when nothing matches, for example for
     * the id -1.
     */
    public OpenWeatherMapProvider getOpenWeatherMapProviderById(int providerId)
    {
        for (OpenWeatherMapProvider provider : OPENWEATHERMAP_PROVIDERS)
        {
            if (provider.mId == providerId)
            {
                return provider;
            }
        }

        return null;
    }

    /**
     * A null provider, for example when the id is -1, falls back to the "none" label, the last
     * entry of openweathermap_names.
     */
    public String getOpenWeatherMapProviderName(ContextThemeWrapper context)
    {
        OpenWeatherMapProvider provider = getOpenWeatherMapProvider();

        if (provider != null)
        {
            return provider.getName(context);
        }
        else
        {
            String[] list = context.getResources().getStringArray(R.array.openweathermap_names);
            return list[list.length - 1];
        }
    }

    /**
     * Returns "" when no provider has the id.
     */
    public String getOpenWeatherMapProviderSku(int providerId)
    {
        for (OpenWeatherMapProvider provider : OPENWEATHERMAP_PROVIDERS)
        {
            if (provider.mId == providerId)
            {
                return provider.mSku;
            }
        }

        return "";
    }

    /**
     * The ordinal is used as the array index directly, so orientation_locks needs one entry for
     * each OrientationLock value.
     */
    public String getOrientationLockName(ContextThemeWrapper context)
    {
        String[] lockTypesArray = context.getResources().getStringArray(R.array.orientation_locks);
        return lockTypesArray[mOrientationLock.ordinal()];
    }

    /**
     * Resolves the platform's selectable background in the APP_BASE theme and returns the
     * referenced resource id.
     */
    public int getRippleBackground()
    {
        TypedValue outValue = new TypedValue();
        Context context = MainApplication.getAppContext();

        Resources.Theme theme = getTheme(context, AppTheme.APP_BASE);

        theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        return outValue.resourceId;
    }

    public boolean[] getShowMapButtonsChecked(ContextThemeWrapper context)
    {
        return getBitFieldChecked(context, mShowMapButtons, R.array.map_buttons);
    }

    public String[] getShowMapButtonsOnlyCheckedStrings(ContextThemeWrapper context)
    {
        return getBitFieldOnlyCheckedStrings(context, mShowMapButtons, R.array.map_buttons);
    }

    public String[] getShowMapButtonsStrings(ContextThemeWrapper context, boolean allowZero)
    {
        return getBitFieldStrings(context, R.array.map_buttons, allowZero);
    }

    public boolean[] getSmoothDataChecked(ContextThemeWrapper context)
    {
        return getBitFieldChecked(context, mSmoothTrackData, R.array.track_data);
    }

    public String[] getSmoothDataOnlyCheckedStrings(ContextThemeWrapper context)
    {
        return getBitFieldOnlyCheckedStrings(context, mSmoothTrackData, R.array.track_data);
    }

    public String[] getSmoothDataStrings(ContextThemeWrapper context, boolean allowZero)
    {
        return getBitFieldStrings(context, R.array.track_data, allowZero);
    }

    public TMSProvider getTMSProvider()
    {
        return getTMSProviderById(mTMSProviderId);
    }

    /**
     * Linear search that returns the first provider with the id, or null if there is none.
     */
    public TMSProvider getTMSProviderById(int providerId)
    {
        for (int i = 0; i < mTMSProviders.size(); i++)
        {
            if (mTMSProviders.get(i).mId == providerId)
            {
                return mTMSProviders.get(i);
            }
        }

        return null;
    }

    /**
     * Receives the new symbol name after a successful rename.
     */
    public interface OnSuccessWaypointListener
    {
        void onSuccess(String waypointName);
    }

    /**
     * Parallel arrays describe one picker row per index, and mUsed is the index of the selected
     * row or -1.
     */
    public static class MapItems
    {
        public int mUsed;
        public int[] mIds;
        public String[] mNames;
        public String[] mDescs;
        public Drawable[] mDrawables;
        public boolean[] mAvailable;
        public int[] mSpeeds;

        /**
         * Speed codes 0, 1 and 2 map to slow, medium and fast drawables. Any other code, such as
         * -1, gives 0, meaning no icon.
         */
        public int[] getSpeedResIds()
        {
            int[] resIds = new int[mSpeeds.length];

            for (int i = 0; i < resIds.length; i++)
            {
                if (mSpeeds[i] == 0)
                {
                    resIds[i] = R.drawable.ic_speeds_slow;
                }
                else if (mSpeeds[i] == 1)
                {
                    resIds[i] = R.drawable.ic_speeds_medium;
                }
                else if (mSpeeds[i] == 2)
                {
                    resIds[i] = R.drawable.ic_speeds_fast;
                }
                else
                {
                    resIds[i] = 0;
                }
            }

            return resIds;
        }
    }

    /**
     * Allow-list of serialized class names that importSettingsFromFile will resolve; any other
     * class in the stream aborts the import with InvalidClassException.
     */
    private static final Set<String> IMPORT_SETTINGS_CLASSES = new HashSet<>(Arrays.asList(
        "java.util.HashMap",
        "java.util.LinkedHashMap",
        "java.util.HashSet",
        "java.util.LinkedHashSet",
        "java.lang.String",
        "java.lang.Boolean",
        "java.lang.Number",
        "java.lang.Integer",
        "java.lang.Long",
        "java.lang.Float"
    ));

    /**
     * Gets all custom and default TMS providers to item list for the map provider settings dialog.
     *
     * @return Wrapper for all available TMS providers.
     */
    public MapItems getTMSProviderItems(ContextThemeWrapper contextThemeWrapper)
    {
        // Lays out defaults at indexes 0..d-1, custom providers at d..d+c-1, and "none" in the
        // final slot; for example, 3 defaults and 2 customs in a 6-slot list put the customs at 3
        // and 4 and "none" at 5.
        MapItems mapItems = new MapItems();

        // One extra slot is reserved for the "none" entry; the sizes come from mTMSProviders,
        // which the default and custom lists together are expected to fill.
        mapItems.mIds = new int[mTMSProviders.size() + 1];
        mapItems.mNames = new String[mTMSProviders.size() + 1];
        mapItems.mDescs = new String[mTMSProviders.size() + 1];
        mapItems.mDrawables = new Drawable[mTMSProviders.size() + 1];
        mapItems.mAvailable = new boolean[mTMSProviders.size() + 1];
        mapItems.mSpeeds = new int[mTMSProviders.size() + 1];
        mapItems.mUsed = -1;

        ArrayList<TMSProvider> defaultTMSProviders = getDefaultTMSProviders();

        for (int i = 0; i < defaultTMSProviders.size(); i++)
        {
            TMSProvider tmsProvider = defaultTMSProviders.get(i);

            // A failed image lookup is swallowed, leaving a null drawable for that item rather
            // than aborting the list.
            Drawable drawable = null;

            try
            {
                drawable = contextThemeWrapper.getDrawable(tmsProvider.getImageResId(contextThemeWrapper));
            }
            catch (Exception ex)
            {
            }

            mapItems.mIds[i] = tmsProvider.mId;
            mapItems.mNames[i] = tmsProvider.getName(contextThemeWrapper);
            mapItems.mDescs[i] = tmsProvider.getDesc(contextThemeWrapper);
            mapItems.mDrawables[i] = drawable;
            mapItems.mAvailable[i] = tmsProvider.mAvailable;
            mapItems.mSpeeds[i] = tmsProvider.mSpeed;

            // When no provider id matches, mUsed stays -1 unless the "none" check below claims the
            // last slot.
            if (mTMSProviderId == tmsProvider.mId)
            {
                mapItems.mUsed = i;
            }
        }

        // All custom providers share this one drawable instance rather than each getting its own.
        Drawable customImageDrawable = contextThemeWrapper.getDrawable(R.drawable.tms_custom);
        ArrayList<CustomTMSProvider> customTMSProviders = getCustomTMSProviders();

        for (int i = 0; i < customTMSProviders.size(); i++)
        {
            CustomTMSProvider tmsProvider = customTMSProviders.get(i);

            // Custom entries are offset by the number of defaults so that they follow them
            // directly.
            mapItems.mIds[defaultTMSProviders.size() + i] = tmsProvider.mId;
            mapItems.mNames[defaultTMSProviders.size() + i] = tmsProvider.mName;
            mapItems.mDescs[defaultTMSProviders.size() + i] = tmsProvider.getDesc(contextThemeWrapper);
            mapItems.mDrawables[defaultTMSProviders.size() + i] = customImageDrawable;
            mapItems.mAvailable[defaultTMSProviders.size() + i] = true;
            mapItems.mSpeeds[defaultTMSProviders.size() + i] = -1;

            if (mTMSProviderId == tmsProvider.mId)
            {
                mapItems.mUsed = defaultTMSProviders.size() + i;
            }
        }

        // Last item, map provider "none"
        String[] tmsProvidersDescs = contextThemeWrapper.getResources().getStringArray(R.array.tms_providers_descs);

        // The "none" label is the last entry of the tms_providers_descs array, the same text
        // getTMSProviderName returns when no provider is set.
        mapItems.mIds[mapItems.mIds.length - 1] = -1;
        mapItems.mNames[mapItems.mNames.length - 1] = tmsProvidersDescs[tmsProvidersDescs.length - 1];
        mapItems.mDescs[mapItems.mDescs.length - 1] = "";
        mapItems.mDrawables[mapItems.mDrawables.length - 1] = null;
        mapItems.mAvailable[mapItems.mAvailable.length - 1] = true;
        mapItems.mSpeeds[mapItems.mSpeeds.length - 1] = -1;

        // A stored id of -1 wins over any earlier match because this check runs last.
        if (getInstance().mTMSProviderId == -1)
        {
            mapItems.mUsed = mapItems.mDrawables.length - 1;
        }

        return mapItems;
    }

    /**
     * Gets name of the (default or custom) TMS provider for settings screen.
     *
     * @return Name of the TMS map provider for settings screen.
     */
    public String getTMSProviderName(ContextThemeWrapper contextThemeWrapper)
    {
        // A null provider means nothing matched mTMSProviderId, for example -1, so the "none"
        // label is shown instead.
        TMSProvider provider = getTMSProvider();

        if (provider != null)
        {
            return provider.getNameFull(contextThemeWrapper);
        }
        else
        {
            String[] tmsProvidersDescs = contextThemeWrapper.getResources().getStringArray(R.array.tms_providers_descs);

            return tmsProvidersDescs[tmsProvidersDescs.length - 1];
        }
    }

    /**
     * Gets SKU (of appropriate map pack) of the (default or custom) TMS provider.
     *
     * @param tmsProviderId ID of the (default or custom) TMS provider.
     *
     * @return SKU (of appropriate map pack) of the (default or custom) TMS provider, empty if not found.
     */
    public String getTMSProviderSku(int tmsProviderId)
    {
        // Linear search returning the first provider with that id; an unknown id yields an empty
        // string, not null.
        for (TMSProvider tmsProvider : mTMSProviders)
        {
            if (tmsProvider.mId == tmsProviderId)
            {
                return tmsProvider.mSku;
            }
        }

        return "";
    }

    /**
     * Gets requested Theme based on needed theme type (light/dark).
     *
     * @param contextThemeWrapper    Theme context.
     * @param requestedTheme Requested theme for which to get the actual theme.
     *
     * @return Requested Theme based on currently set theme type (light/dark).
     */
    public Resources.Theme getTheme(Context contextThemeWrapper, AppTheme requestedTheme)
    {
        // Ordinal 1 is the main activity theme, everything else uses the base theme
        switch (requestedTheme.ordinal())
        {
            case 1:
            {
                // Each branch builds a new theme only when the slot was never filled or its
                // referent has been collected; the context passed in is used only at that moment,
                // so later calls get the theme built from whichever context came first.
                if (mTheme == ThemeType.DARK)
                {
                    Resources.Theme theme = mCachedMainActivityThemeDark != null ? mCachedMainActivityThemeDark.get() : null;
                    if (theme == null)
                    {
                        theme = new ContextThemeWrapper(contextThemeWrapper, R.style.MainActivityTheme).getTheme();
                        mCachedMainActivityThemeDark = new WeakReference<>(theme);
                    }

                    return theme;
                }
                else
                {
                    Resources.Theme theme = mCachedMainActivityThemeLight != null ? mCachedMainActivityThemeLight.get() : null;
                    if (theme == null)
                    {
                        theme = new ContextThemeWrapper(contextThemeWrapper, R.style.MainActivityThemeLight).getTheme();
                        mCachedMainActivityThemeLight = new WeakReference<>(theme);
                    }

                    return theme;
                }
            }
            default:
            {
                if (mTheme == ThemeType.DARK)
                {
                    Resources.Theme theme = mCachedAppBaseThemeDark != null ? mCachedAppBaseThemeDark.get() : null;
                    if (theme == null)
                    {
                        theme = new ContextThemeWrapper(contextThemeWrapper, R.style.AppBaseTheme).getTheme();
                        mCachedAppBaseThemeDark = new WeakReference<>(theme);
                    }

                    return theme;
                }
                else
                {
                    Resources.Theme theme = mCachedAppBaseThemeLight != null ? mCachedAppBaseThemeLight.get() : null;
                    if (theme == null)
                    {
                        theme = new ContextThemeWrapper(contextThemeWrapper, R.style.AppBaseThemeLight).getTheme();
                        mCachedAppBaseThemeLight = new WeakReference<>(theme);
                    }

                    return theme;
                }
            }
        }
    }

    /**
     * Gets requested Theme id based on needed theme type (light/dark).
     *
     * @param requestedTheme Requested theme for which to get the actual theme.
     *
     * @return Requested Theme id based on currently set theme type (light/dark).
     */
    public int getThemeId(AppTheme requestedTheme)
    {
        // Ordinal 1 is the main activity theme, everything else uses the base theme
        switch (requestedTheme.ordinal())
        {
            case 1:
            {
                // Mirrors getTheme but returns style resource ids, so callers can apply a theme
                // without building a Resources.Theme.
                if (mTheme == ThemeType.DARK)
                {
                    return R.style.MainActivityTheme;
                }
                else
                {
                    return R.style.MainActivityThemeLight;
                }
            }
            default:
            {
                if (mTheme == ThemeType.DARK)
                {
                    return R.style.AppBaseTheme;
                }
                else
                {
                    return R.style.AppBaseThemeLight;
                }
            }
        }
    }

    /**
     * Gets currently set theme type (light/dark).
     *
     * @return Currently set theme type (light/dark).
     */
    public ThemeType getThemeType(boolean requestNewTheme)
    {
        // A pending theme counts only while a restart for the theme is flagged and mSetNewTheme
        // holds an index (> -1).
        boolean useNewTheme = AppState.getInstance().mMainActivity.mRestartApplicationTheme && AppState.getInstance().mMainActivity.mSetNewTheme > -1;

        if (useNewTheme && requestNewTheme)
        {
            // mSetNewTheme is used directly as an index into ThemeType.values(), so it must be a
            // valid ordinal.
            return ThemeType.values()[AppState.getInstance().mMainActivity.mSetNewTheme];
        }
        else
        {
            return mTheme;
        }
    }

    /**
     * Gets name currently set theme type (light/dark).
     *
     * @param contextThemeWrapper Theme context.
     *
     * @return Name currently set theme type (light/dark).
     */
    public String getThemeTypeName(ContextThemeWrapper contextThemeWrapper, boolean requestNewTheme)
    {
        String[] values = contextThemeWrapper.getResources().getStringArray(R.array.visual_themes);
        int index = getThemeType(requestNewTheme).ordinal();

        // Ordinals are never negative; the bound check guards against a visual_themes array
        // shorter than the enum, falling back to its first name.
        if (index >= 0 && index < values.length)
        {
            return values[index];
        }
        else
        {
            return values[0];
        }
    }

    /**
     * Gets track color based on number of track and color type.
     *
     * @param type  Type of track color.
     * @param index Number of track.
     *
     * @return Track color based on number of track and color type.
     */
    public int getTrackColor(TrackColorType type, int index)
    {
        ArrayList<Integer> trackColors = getTrackColors(type);

        int color;

        try
        {
            // The modulo wraps the track number over the palette; with 4 colors, track 5 gets
            // color 5 % 4 = 1.
            color = trackColors.get(index % trackColors.size());
        }
        catch (ArithmeticException ex)
        {
            color = trackColors.get(0);
        }

        return color;
    }

    /**
     * Gets track data line color based on value.
     *
     * @param dataColorMin Minimum value for current color data type.
     * @param slice        Value separating the colors.
     * @param value        Value for which to get color.
     * @param inverted     True if color order should be inverted.
     *
     * @return Track data line color based on value.
     */
    public int getTrackDataColor(float dataColorMin, float slice, float value, boolean inverted)
    {
        // Maps a value into one of N bands of width slice starting at dataColorMin; the normal
        // order puts higher values toward the start of the palette, and inverted puts them toward
        // the end.
        int[] colors = getTrackLineDataColors();

        int colorIndex;
        int i = 0;

        try
        {
            if (!inverted)
            {
                // Band number plus one, clamped below at 1; a value under dataColorMin lands in
                // band 0 and so becomes 1.
                colorIndex = Math.max(i, (int) ((value - dataColorMin) / slice)) + 1;
                colorIndex = Math.min(colorIndex, colors.length);
                // Reverses the order: with 6 colors, min 0, slice 300 and value 650, the band is
                // 2, then 3, then 6 - 3 = 3, giving colors[3]; values below the minimum get
                // colors[5] and values 1500 or more get colors[0].
                colorIndex = colors.length - colorIndex;
            }
            else
            {
                // Inverted order uses the band number directly, clamped to 0..N-1, so with the
                // same numbers value 650 gives colors[2].
                colorIndex = (int) ((value - dataColorMin) / slice);
                colorIndex = Math.max(i, colorIndex);
                colorIndex = Math.min(colorIndex, colors.length - 1);
            }

            return colors[colorIndex];
        }
        catch (Exception ex)
        {
            // On any exception the fallback is the first color in normal order or the last when
            // inverted.
            if (!inverted)
            {
                return colors[i];
            }
            else
            {
                return colors[colors.length - 1];
            }
        }
    }

    /**
     * Gets track data line color minimum value based on track color type.
     *
     * @param dataColorTypeId ID of track color type.
     *
     * @return Track data line color minimum value based on track color type.
     */
    public float getTrackDataColorMin(int dataColorTypeId)
    {
        // Ids 2 and 7 depend on the unit settings, ids 3 and 5 have fixed minimums, and every
        // other id starts at 0; with id 7 in Celsius (min -50, slice 10) and 6 colors, 5 degrees
        // gives band 5, then 6, then index 0.
        if (dataColorTypeId == 2)
        {
            // Read through getInstance(), so the shared instance's units decide, not this
            // object's.
            if (getInstance().mElevationChangeUnits == ElevationChangeUnits.ANGLE_OF_INCLINE)
            {
                return -45f;
            }
            else
            {
                return -90f;
            }
        }
        else if (dataColorTypeId == 3)
        {
            return -15f;
        }
        else if (dataColorTypeId == 5)
        {
            return 50f;
        }
        else if (dataColorTypeId == 7)
        {
            if (getInstance().mTemperatureUnits == TemperatureUnits.CELSIUS)
            {
                return -50f;
            }
            else
            {
                return -60f;
            }
        }
        else
        {
            return 0f;
        }
    }

    /**
     * Gets track data line color slice based on track color type.
     *
     * @param dataColorTypeId Track color type for which to get slice.
     *
     * @return Track data line color slice based on track color type.
     */
    public float getTrackDataColorSlice(int dataColorTypeId)
    {
        // Returns the band width used with getTrackDataColorMin; ids 0, 1, 2 and 7 depend on the
        // elevation, speed, elevation change and temperature unit fields respectively, and unknown
        // ids give 0.
        switch (dataColorTypeId)
        {
            case 0:
            {
                if (mElevationUnits == ElevationUnits.METERS)
                {
                    return 300f;
                }
                else if (mElevationUnits == ElevationUnits.FEETS)
                {
                    return 1000f;
                }
            }
            case 1:
            {
                if (mSpeedUnits == SpeedUnits.KILOMETERS_PER_HOUR)
                {
                    return 10f;
                }
                else
                {
                    return 5f;
                }
            }
            case 2:
            {
                if (mElevationChangeUnits == ElevationChangeUnits.ANGLE_OF_INCLINE)
                {
                    return 7.5f;
                }
                else if (mElevationChangeUnits == ElevationChangeUnits.PERCENT_OF_SLOPE)
                {
                    return 15f;
                }
            }
            case 3:
            {
                return 2.5f;
            }
            case 4:
            case 5:
            {
                return 10f;
            }
            case 6:
            {
                return 20f;
            }
            case 7:
            {
                if (mTemperatureUnits == TemperatureUnits.CELSIUS)
                {
                    return 10f;
                }
                else
                {
                    return 15f;
                }
            }
            default:
            {
                return 0f;
            }
        }
    }

    /**
     * Gets all track data line colors based on number of gradient colors setting.
     *
     * @return All track data line colors based on number of gradient colors setting.
     */
    public int[] getTrackLineDataColors()
    {
        // Row 0 holds the 6-color palette and row 1 the 12-color one.
        return DEFAULT_TRACK_LINE_DATA_COLORS[mTrackLineDataGradientNumColors];
    }

    /**
     * Gets default dir for downloaded tracks.
     * This is a sub-dir of a tracks dir.
     *
     * @return Default dir for downloaded tracks.
     */
    public String getTracksDownloadDir()
    {
        // Appends a "download" component with the platform separator; for example "tracks" becomes
        // "tracks/download" on Android.
        return mTracksDir + File.separator + "download";
    }

    /**
     * Gets default dir for saved tracks.
     * This is a sub-dir of a tracks dir.
     *
     * @return Default dir for saved tracks.
     */
    public String getTracksSaveDir()
    {
        // Same construction as getTracksDownloadDir, with a "saved" component.
        return mTracksDir + File.separator + "saved";
    }

    /**
     * Gets currently set WMS provider based on id.
     *
     * @return Currently set WMS provider based on id.
     */
    public WMSProvider getWMSProvider()
    {
        // Returns null when the stored id matches no provider, which is always the case for -1
        // ("none").
        return getWMSProviderById(mWMSProviderId);
    }

    /**
     * Gets WMS provider by id.
     *
     * @param id ID of the WMS provider to get.
     *
     * @return WMS provider with the given id, or null if there is none.
     */
    public WMSProvider getWMSProviderById(int id)
    {
        // First match wins; null is returned when no provider has that id.
        for (WMSProvider provider : mWMSProviders)
        {
            if (provider.mId == id)
            {
                return provider;
            }
        }

        return null;
    }

    /**
     * Gets all WMS providers in settings to item list for the map provider settings dialog.
     *
     * @return Wrapper for all available WMS providers.
     */
    public MapItems getWMSProviderItems(ContextThemeWrapper contextThemeWrapper)
    {
        MapItems mapItems = new MapItems();

        ArrayList<WMSProvider> wmsProviders = getInstance().mWMSProviders;
        // Sorts the shared settings list in place, so mWMSProviders itself keeps this order after
        // the call.
        Collections.sort(wmsProviders);

        mapItems.mIds = new int[wmsProviders.size() + 1];
        mapItems.mNames = new String[wmsProviders.size() + 1];
        mapItems.mDescs = new String[wmsProviders.size() + 1];
        mapItems.mDrawables = new Drawable[wmsProviders.size() + 1];
        mapItems.mAvailable = new boolean[wmsProviders.size() + 1];
        mapItems.mSpeeds = new int[wmsProviders.size() + 1];

        // Create and color drawables
        Drawable existingProviderColoredDrawable = contextThemeWrapper.getDrawable(R.drawable.layers_black);
        Util.setColorFilter(existingProviderColoredDrawable, getColor(R.attr.default_text_primary));

        // mutate() gives this drawable its own state, so its color filter does not reach drawables
        // sharing the same resource, such as the one above.
        Drawable mainProviderColoredDrawable = contextThemeWrapper.getDrawable(R.drawable.layers_black).mutate();
        Util.setColorFilter(mainProviderColoredDrawable, getColor(R.attr.menu_item_enabled));

        // Adds map providers
        mapItems.mUsed = -1;

        for (int j = 0; j < wmsProviders.size(); j++)
        {
            WMSProvider wmsProvider = wmsProviders.get(j);

            mapItems.mIds[j] = wmsProvider.mId;
            mapItems.mNames[j] = wmsProvider.mService.mTitle;
            mapItems.mDescs[j] = wmsProvider.mService.mUrl;
            mapItems.mAvailable[j] = true;
            mapItems.mSpeeds[j] = -1;

            // The selected provider gets the menu_item_enabled tint and all others the primary
            // text tint, marking the active one in the dialog.
            int mainMapProviderId = getInstance().mWMSProviderId;
            int currentMapProviderId = wmsProvider.mId;

            if (mainMapProviderId == currentMapProviderId)
            {
                mapItems.mDrawables[j] = mainProviderColoredDrawable;
                mapItems.mUsed = j;
            }
            else
            {
                mapItems.mDrawables[j] = existingProviderColoredDrawable;
            }
        }

        // Last item - none
        mapItems.mIds[mapItems.mIds.length - 1] = -1;
        mapItems.mNames[mapItems.mNames.length - 1] = contextThemeWrapper.getString(R.string.other_none);
        mapItems.mDescs[mapItems.mDescs.length - 1] = "";
        mapItems.mDrawables[mapItems.mDrawables.length - 1] = null;
        mapItems.mAvailable[mapItems.mDrawables.length - 1] = true;

        // As with TMS, a stored id of -1 selects the trailing "none" slot, overriding any earlier
        // match.
        if (getInstance().mWMSProviderId == -1)
        {
            mapItems.mUsed = mapItems.mDrawables.length - 1;
        }

        return mapItems;
    }

    /**
     * Gets name of the WMS provider for settings screen.
     *
     * @return Name of the WMS provider for settings screen.
     */
    public String getWMSProviderName(ContextThemeWrapper contextThemeWrapper)
    {
        // Shows the service title of the selected provider, or the "none" string when
        // getWMSProvider returns null.
        WMSProvider wmsProvider = getWMSProvider();

        if (wmsProvider != null)
        {
            return wmsProvider.mService.mTitle;
        }
        else
        {
            return contextThemeWrapper.getString(R.string.other_none);
        }
    }

    /**
     * Gets name of the waypoints voice notification type for settings screen.
     *
     * @return Name of the waypoints voice notification type for settings screen.
     */
    public String getWaypointNotificationVoiceNotificationName(Context context)
    {
        String[] values = context.getResources().getStringArray(R.array.waypoint_notification_voice_notification_types);

        // The enum ordinal indexes the localized name array; an ordinal past the array's end
        // yields an empty string.
        int ordinal = mWaypointNotificationVoiceNotificationType.ordinal();

        if (ordinal >= 0 && ordinal < values.length)
        {
            return values[ordinal];
        }
        else
        {
            return "";
        }
    }

    /**
     * Loads settings from file
     *
     * @param importFile file to import from.
     *
     * @return True if the settings were imported, false otherwise.
     */
    @SuppressWarnings("unchecked")
    public boolean importSettingsFromFile(File importFile)
    {
        // Stays false unless every step through the reload completes; all IO and class errors are
        // swallowed, so callers only see this flag.
        boolean result = false;
        ObjectInputStream input = null;
        FileInputStream fileInput = null;

        try
        {
            fileInput = new FileInputStream(importFile);
            input = new ObjectInputStream(fileInput)
            {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                {
                    // Runs for each class descriptor in the stream before it is loaded;
                    // InvalidClassException is an IOException, so a disallowed class ends up in
                    // the IOException catch and the import returns false.
                    if (!IMPORT_SETTINGS_CLASSES.contains(desc.getName()))
                    {
                        throw new InvalidClassException(desc.getName(), "Unsupported class in settings file");
                    }

                    return super.resolveClass(desc);
                }
            };

            // Editor changes take effect only on commit, so if reading the map fails below, the
            // existing preferences stay as they were despite clear().
            SharedPreferences.Editor prefEdit = mPreferences.edit();
            prefEdit.clear();
            // The file must contain a single serialized Map whose keys are strings.
            Map<String, ?> entries = (Map<String, ?>) input.readObject();
            Set<?> entrySet = (Set<?>) entries.entrySet();

            for (Object o : entrySet)
            {
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) o;
                String key = (String) entry.getKey();
                Object value = entry.getValue();

                // Only Boolean, Integer, Long, Float and String values are written; entries of any
                // other allowed type, such as sets, are dropped, and since the editor was cleared
                // those keys end up absent.
                if (value instanceof Boolean)
                {
                    prefEdit.putBoolean(key, (Boolean) value);
                }
                else if (value instanceof Integer)
                {
                    prefEdit.putInt(key, (Integer) value);
                }
                else if (value instanceof Long)
                {
                    prefEdit.putLong(key, (Long) value);
                }
                else if (value instanceof Float)
                {
                    prefEdit.putFloat(key, (Float) value);
                }
                else if (value instanceof String)
                {
                    prefEdit.putString(key, (String) value);
                }
            }

            // Must complete before loadSettings so that the reload reads the imported values;
            // commit writes synchronously.
            prefEdit.commit();

            // The opened-files list is saved here and restored after the reload, so importing
            // keeps the files that were open before.
            ArrayList<String> lastOpenedFiles = AppState.getInstance().mFileBrowserActivity.mOpenedFiles;

            // Resets the in-memory fields first, so any key missing from the imported map keeps
            // its default after loadSettings.
            setDefaultSettings();
            loadSettings();

            AppState.getInstance().mFileBrowserActivity.mOpenedFiles = lastOpenedFiles;

            result = true;
        }
        catch (IOException ex)
        {
        }
        catch (ClassNotFoundException ex)
        {
        }
        finally
        {
            // Closing also closes the underlying FileInputStream; a failure while closing does not
            // change the result.
            try
            {
                if (input != null)
                {
                    input.close();
                }
                else if (fileInput != null)
                {
                    fileInput.close();
                }
            }
            catch (IOException ex)
            {
            }
        }

        return result;
    }

    /**
     * Returns information if necessary directories, in which the tracks saved, were set.
     *
     * @return Information if necessary directories were set.
     */
    public boolean isDirsSet()
    {
        // True only when both the tracks and screenshots directories are non-empty.
        if (!mTracksDir.equals("") && !mScreenshotsDir.equals(""))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns true if user is logged to Trackbook, false if not.
     */
    public boolean isLoggedInTrackbook()
    {
        // Treats any non-empty stored JWT token on the shared instance as logged in.
        return !getInstance().mTrackbookJwtToken.equals("");
    }

    /**
     * Resets application setting to default.
     */
    public void resetSettingsToDefault()
    {
        // The base reset runs first, then these defaults; unlike the reset* methods below, the
        // lists are not cleared before the set-default calls.
        super.resetSettingsToDefaultBase();

        setDefaultSettings();

        // Default directories are applied only when both read and write storage permissions are
        // granted; otherwise the directory fields keep whatever values they held before.
        if (RequestPermissionsWrapper.checkPermission(MainApplication.getAppContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                && RequestPermissionsWrapper.checkPermission(MainApplication.getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            setDefaultDirs(true);
        }

        setDefaultToolbarActionButtons();
        setDefaultTrackColors();
        setDefaultWaypointSymbols();
    }

    /**
     * Resets toolbar action buttons to default.
     */
    public void resetToolbarActionButtonsToDefault()
    {
        // Emptied before the defaults are set, so the result does not depend on the buttons
        // configured before the reset.
        mToolbarActionButtons.clear();
        setDefaultToolbarActionButtons();
    }

    /**
     * Resets track colors to default.
     */
    public void resetTrackColorsToDefault()
    {
        // Emptied before the defaults are set, so the result does not depend on the colors
        // configured before the reset.
        mTrackColors.clear();
        setDefaultTrackColors();
    }

    /**
     * Resets waypoint icons to default.
     */
    public void resetWaypointIconsToDefault()
    {
        // Emptied before the defaults are set, so symbol mappings added earlier by the user do not
        // survive the reset.
        mWaypointSymbolIcons.clear();
        setDefaultWaypointSymbols();
    }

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

    public void setDefaultDirs(boolean createDirIfNotExist)
    {
        // Both directory values are assigned before the optional createDirs call, so any creation
        // happens only after the new paths are in place.
        setDefaultScreenshotsDir();
        setDefaultTracksDir();

        // With false, only the two setters run and createDirs is skipped.
        if (createDirIfNotExist)
            createDirs();
    }

    /**
     * Each position i gets its own branch, and every branch ends in the single add at the bottom.
     * A change to one provider therefore means editing one branch and its license text at the same
     * index in the string array.
     */
    public void setDefaultTMSProviders() {
        // The array is read once before the loop, and entry i is the license text for position i.
        // An array shorter than 22 entries throws ArrayIndexOutOfBoundsException when the loop
        // reaches the first missing index.
        final String[] providersLicenses = MainApplication.getAppContext().getResources().getStringArray(R.array.tms_providers_licenses);

        // The bound 22 is fixed rather than taken from providersLicenses.length, so the resource
        // array, this bound and the branches must stay in step.
        for (int i=0; i<22; i++) {

            // A fresh SpannableString per position keeps spans from one provider off the next. The
            // span offsets below are character positions in this text with an exclusive end, so 2
            // to 15 covers characters 2 through 14, which is 13 characters. setSpan throws
            // IndexOutOfBoundsException if an end passes the text length, so every translation of
            // a license string must be long enough and keep its link words at these positions.
            final SpannableString licenseInfo = new SpannableString(providersLicenses[i]);

            // A branch that does not assign these arrays passes null for them. Entry 0, for
            // example, passes null for both urls and licensesUrls.
            String[] urls = null;
            String[] licensesUrls = null;

            boolean[] printLicensesBox = null;

            // Only entries 5 to 8 and 19 to 21 assign a non-zero iconRes. All the others pass 0.
            int iconRes = 0;
            String iapSkuName = null;

            // Only entries 5 and 9 supply topo and satellite templates. Every other provider gets
            // null for both.
            String[] topoUrls = null;
            String[] satUrls = null;

            // Entry 0 is the only position that keeps this default of 18. Every other branch sets
            // its own limit, from 16 to 20.
            int maxZoomLevel = 18;

            int licensesIconsType = -1;
            // Both flags start false. The HERE entries 9 to 11 never assign them, so they pass
            // false for both, the same as entry 12, which sets them explicitly.
            boolean freeForAdsAndAds = false;
            boolean freeForProUsers = false;

            // This entry has no tile URLs, no license links and no spans, so its license text
            // stays plain. It is the only entry that keeps the default zoom limit.
            if (i == 0) // entry without tiles
            {
                // A three-flag array, like entries 5 and 9, where most entries pass a single flag.
                printLicensesBox = new boolean[]{true,true,false};

                // Marked free for ads users but not for pro users, the reverse of no other entry.
                freeForProUsers = false;
                freeForAdsAndAds = true;

                licensesIconsType = 2;
            }
            else if (i == 1) // OpenStreetMap
            {
                // osm
                licenseInfo.setSpan(new UnderlineSpan(), 2, 15, 0);
                // Two ranges, 2 to 15 and 30 to 41, get an underline here and a color span below.
                // In every entry the number of ranges equals the number of license URLs, so adding
                // a link means adding both a range and a URL.
                licenseInfo.setSpan(new UnderlineSpan(), 30, 41, 0);

                // A new span object is created for every range, because calling setSpan again with
                // an already attached span moves it instead of adding a second one.
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 2, 15, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 30, 41, 0);

                // The three hosts differ only in the a, b and c subdomain and share one template.
                // Here {z} is the zoom and {x}/{y} are the tile column and row, so at z = 3 the
                // world is 8 by 8 tiles and x and y run from 0 to 7.
                urls = new String[]{"https://a.tile.openstreetmap.org/{z}/{x}/{y}.png", "https://b.tile.openstreetmap.org/{z}/{x}/{y}.png", "https://c.tile.openstreetmap.org/{z}/{x}/{y}.png"};
                licensesUrls = new String[]{"https://www.openstreetmap.org/about", "https://www.openstreetmap.org/fixthemap"};
                // A single true flag, as in most single-source entries.
                printLicensesBox = new boolean[]{true};

                // Free for both pro and ads users. Only entries 1 to 4 set both flags true.
                freeForProUsers = true;
                freeForAdsAndAds = true;
                // Set explicitly even though it equals the default of 18.
                maxZoomLevel = 18;
                // Entries 1, 2 and 5 to 8 use 1, entries 3 and 4 use 0, and the rest use 2.
                licensesIconsType = 1;
            }
            else if (i == 2) // TMS Memomaps.de
            {
                // osm, memomaps.de
                licenseInfo.setSpan(new UnderlineSpan(), 4, 15, 0);
                // The first link starts at 4 rather than 2, so these offsets can't be copied from
                // entry 1 even though the OpenStreetMap URLs repeat. There are three ranges for
                // three license URLs.
                licenseInfo.setSpan(new UnderlineSpan(), 33, 46, 0);
                licenseInfo.setSpan(new UnderlineSpan(), 61, 72, 0);

                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 4, 15, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 33, 46, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 61, 72, 0);

                // Served from a single host with no subdomain mirrors.
                urls = new String[]{"https://tile.memomaps.de/tilegen/{z}/{x}/{y}.png"};
                licensesUrls = new String[]{"https://memomaps.de", "https://www.openstreetmap.org/about", "https://www.openstreetmap.org/fixthemap"};
                printLicensesBox = new boolean[]{true};

                freeForProUsers = true;
                freeForAdsAndAds = true;
                // One zoom level below the plain OpenStreetMap entry.
                maxZoomLevel = 17;
                licensesIconsType = 1;
            }
            else if (i == 3) // TMS Topo
            {
                // osm, opentopomap.org
                licenseInfo.setSpan(new UnderlineSpan(), 2, 15, 0);
                // Three ranges, 2 to 15, 38 to 49 and 51 to 62, matching the three license URLs.
                // The last two ranges are separated by two characters.
                licenseInfo.setSpan(new UnderlineSpan(), 38, 49, 0);
                licenseInfo.setSpan(new UnderlineSpan(), 51, 62, 0);

                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 2, 15, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 38, 49, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 51, 62, 0);

                // The same a, b and c subdomain pattern as entry 1, with the same {z}/{x}/{y}
                // template.
                urls = new String[]{"https://a.tile.opentopomap.org/{z}/{x}/{y}.png", "https://b.tile.opentopomap.org/{z}/{x}/{y}.png", "https://c.tile.opentopomap.org/{z}/{x}/{y}.png"};
                licensesUrls = new String[]{"https://www.openstreetmap.org/about", "https://opentopomap.org/about", "https://www.openstreetmap.org/fixthemap"};
                printLicensesBox = new boolean[]{true};

                freeForProUsers = true;
                freeForAdsAndAds = true;
                // At 16, this is the lowest zoom limit in the table, two below the default.
                maxZoomLevel = 16;
                licensesIconsType = 0;
            }
            else if (i == 4) // TMS Cycle
            {
                // osm, cyclosm.org
                licenseInfo.setSpan(new UnderlineSpan(), 2, 15, 0);
                // The second and third ranges, 30 to 37 and 39 to 50, leave only characters 37 and
                // 38 between them, so shortening the text between those links shifts both.
                licenseInfo.setSpan(new UnderlineSpan(), 30, 37, 0);
                licenseInfo.setSpan(new UnderlineSpan(), 39, 50, 0);

                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 2, 15, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 30, 37, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 39, 50, 0);

                // Three subdomain mirrors with an extra cyclosm path segment before the template.
                urls = new String[]{"https://a.tile-cyclosm.openstreetmap.fr/cyclosm/{z}/{x}/{y}.png", "https://b.tile-cyclosm.openstreetmap.fr/cyclosm/{z}/{x}/{y}.png", "https://c.tile-cyclosm.openstreetmap.fr/cyclosm/{z}/{x}/{y}.png"};
                licensesUrls = new String[]{"https://www.openstreetmap.org/about", "https://www.cyclosm.org/legend.html", "https://www.openstreetmap.org/fixthemap"};
                printLicensesBox = new boolean[]{true};

                freeForProUsers = true;
                freeForAdsAndAds = true;
                // Capped at 17, the same as entry 2.
                maxZoomLevel = 17;
                licensesIconsType = 0;
            }
            else if (i == 5) // Mapbox base
            {
                // osm, mapbox
                licenseInfo.setSpan(new UnderlineSpan(), 2, 8, 0);
                // The ranges are 2 to 8, 12 to 25 and 27 to 43. Entries 6 to 8 start the middle
                // range at 10 instead, so their license texts differ in layout and the offsets are
                // not shared.
                licenseInfo.setSpan(new UnderlineSpan(), 12, 25, 0);
                licenseInfo.setSpan(new UnderlineSpan(), 27, 43, 0);

                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 2, 8, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 12, 25, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 27, 43, 0);

                // One of only two entries that fill all three template sets, base, topo and
                // satellite, each a single URL with no mirrors.
                urls = new String[]{"https://api.mapbox.com/styles/v1/mapbox/streets-v12/tiles/{z}/{x}/{y}?access_token=YOUR_MAPBOX_ACCESS_TOKEN"};
                topoUrls = new String[]{"https://api.mapbox.com/styles/v1/mapbox/outdoors-v12/tiles/{z}/{x}/{y}?access_token=YOUR_MAPBOX_ACCESS_TOKEN"};
                satUrls = new String[]{"https://api.mapbox.com/styles/v1/mapbox/satellite-streets-v12/tiles/{z}/{x}/{y}?access_token=YOUR_MAPBOX_ACCESS_TOKEN"};

                // Three license links, one per underlined range above.
                licensesUrls = new String[]{"https://www.mapbox.com/about/maps", "http://www.openstreetmap.org/about", "https://www.mapbox.com/map-feedback"};
                // Three flags, the same as entries 0 and 9, the two other entries with a
                // three-flag array.
                printLicensesBox = new boolean[]{true,true,false};

                // Entries 5 to 8 all pass this same key.
                iapSkuName = "sku_mapbox_online_maps";

                // Zoom up to 20, the highest limit in the table, shared with entries 6 to 8 and 13
                // to 18.
                maxZoomLevel = 20;

                // Neither free flag is set, unlike the OpenStreetMap-based entries 1 to 4.
                freeForProUsers = false;
                freeForAdsAndAds = false;

                // Entries 6 to 8 pass the same iconRes value, and entries 19 to 21 share another.
                iconRes = 2131230995;
                licensesIconsType = 1;
            }
            else if (i == 6) // Mapbox custom style
            {
                // osm, mapbox
                licenseInfo.setSpan(new UnderlineSpan(), 2, 8, 0);
                // Same link ranges as entries 7 and 8. Only the middle start, 10, differs from
                // entry 5.
                licenseInfo.setSpan(new UnderlineSpan(), 10, 25, 0);
                licenseInfo.setSpan(new UnderlineSpan(), 27, 43, 0);

                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 2, 8, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 10, 25, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 27, 43, 0);

                // The template carries a 256 tile-size path segment and an @2x suffix before the
                // query string.
                urls = new String[]{"https://api.mapbox.com/styles/v1/example-user/YOUR_MAPBOX_STYLE_ID/tiles/256/{z}/{x}/{y}@2x?access_token=YOUR_MAPBOX_ACCESS_TOKEN"};
                licensesUrls = new String[]{"https://www.mapbox.com/about/maps", "http://www.openstreetmap.org/about", "https://www.mapbox.com/map-feedback"};
                // Unlike entry 5, this entry has only a base template, so one flag is passed.
                printLicensesBox = new boolean[]{true};

                freeForProUsers = false;
                freeForAdsAndAds = false;

                // The same key as the other three entries in this group.
                iapSkuName = "sku_mapbox_online_maps";
                iconRes = 2131230995;
                maxZoomLevel = 20;
                licensesIconsType = 1;
            }
            else if (i == 7) // Mapbox Light
            {
                // osm, mapbox
                licenseInfo.setSpan(new UnderlineSpan(), 2, 8, 0);
                // Offsets identical to entries 6 and 8.
                licenseInfo.setSpan(new UnderlineSpan(), 10, 25, 0);
                licenseInfo.setSpan(new UnderlineSpan(), 27, 43, 0);

                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 2, 8, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 10, 25, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 27, 43, 0);

                // A single light-style template. Topo and satellite stay null.
                urls = new String[]{"https://api.mapbox.com/styles/v1/mapbox/light-v11/tiles/{z}/{x}/{y}?access_token=YOUR_MAPBOX_ACCESS_TOKEN"};
                licensesUrls = new String[]{"https://www.mapbox.com/about/maps", "http://www.openstreetmap.org/about", "https://www.mapbox.com/map-feedback"};
                printLicensesBox = new boolean[]{true};

                freeForProUsers = false;
                freeForAdsAndAds = false;

                iapSkuName = "sku_mapbox_online_maps";
                iconRes = 2131230995;
                maxZoomLevel = 20;
                licensesIconsType = 1;
            }
            else if (i == 8) // Mapbox Dark
            {
                // osm, mapbox
                licenseInfo.setSpan(new UnderlineSpan(), 2, 8, 0);
                // Offsets identical to entries 6 and 7.
                licenseInfo.setSpan(new UnderlineSpan(), 10, 25, 0);
                licenseInfo.setSpan(new UnderlineSpan(), 27, 43, 0);

                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 2, 8, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 10, 25, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 27, 43, 0);

                // A single dark-style template, otherwise set up like entry 7.
                urls = new String[]{"https://api.mapbox.com/styles/v1/mapbox/dark-v11/tiles/{z}/{x}/{y}?access_token=YOUR_MAPBOX_ACCESS_TOKEN"};
                licensesUrls = new String[]{"https://www.mapbox.com/about/maps", "http://www.openstreetmap.org/about", "https://www.mapbox.com/map-feedback"};
                // Entries 8 and 12 are the only ones whose single flag is false.
                printLicensesBox = new boolean[]{false};

                freeForProUsers = false;
                freeForAdsAndAds = false;

                iapSkuName = "sku_mapbox_online_maps";
                iconRes = 2131230995;
                maxZoomLevel = 20;
                licensesIconsType = 1;
            }
            else if (i == 9) // HERE Explore Day
            {
                // here, digitalglobe
                licenseInfo.setSpan(new UnderlineSpan(), 2, 6, 0);
                // Two ranges, 2 to 6 and 8 to 20, for the two license URLs.
                licenseInfo.setSpan(new UnderlineSpan(), 8, 20, 0);

                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 2, 6, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 8, 20, 0);

                // All three templates ask for size=512 and share one style family, differing only
                // in the style parameter.
                urls = new String[]{"https://maps.hereapi.com/v3/base/mc/{z}/{x}/{y}/png8?style=explore.day&size=512&apiKey=YOUR_HERE_API_KEY"};
                topoUrls = new String[]{"https://maps.hereapi.com/v3/base/mc/{z}/{x}/{y}/png8?style=topo.day&size=512&apiKey=YOUR_HERE_API_KEY"};
                satUrls = new String[]{"https://maps.hereapi.com/v3/base/mc/{z}/{x}/{y}/png8?style=explore.satellite.day&size=512&apiKey=YOUR_HERE_API_KEY"};

                // Two license links, matching the two ranges above.
                licensesUrls = new String[]{"https://developer.here.com", "https://www.digitalglobe.com"};
                // Three flags, as with the other three-template entry, 5.
                printLicensesBox = new boolean[]{true,true,false};

                // Entries 9 to 12 all cap at 19.
                maxZoomLevel = 19;

                // Entries 9 to 12 share this key.
                iapSkuName = "sku_here_online_maps";

                licensesIconsType = 2;
            }
            else if (i == 10) // HERE Logistics Day
            {
                // One range, 2 to 6, the same as the first range of entry 9, with one license URL.
                licenseInfo.setSpan(new UnderlineSpan(), 2, 6, 0);

                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 2, 6, 0);

                // Only a base template. Topo and satellite stay null, so one flag is passed.
                urls = new String[]{"https://maps.hereapi.com/v3/base/mc/{z}/{x}/{y}/png8?style=logistics.day&size=512&apiKey=YOUR_HERE_API_KEY"};

                licensesUrls = new String[]{"https://developer.here.com"};
                printLicensesBox = new boolean[]{true};

                // The free flags are left at their false defaults here.
                maxZoomLevel = 19;
                iapSkuName = "sku_here_online_maps";
                licensesIconsType = 2;
            }
            else if (i == 11) // HERE Lite Day
            {
                // Same single range and link as entry 10.
                licenseInfo.setSpan(new UnderlineSpan(), 2, 6, 0);

                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 2, 6, 0);

                // Differs from entry 10 only in the style parameter.
                urls = new String[]{"https://maps.hereapi.com/v3/base/mc/{z}/{x}/{y}/png8?style=lite.day&size=512&apiKey=YOUR_HERE_API_KEY"};

                licensesUrls = new String[]{"https://developer.here.com"};
                printLicensesBox = new boolean[]{true};

                maxZoomLevel = 19;
                iapSkuName = "sku_here_online_maps";
                licensesIconsType = 2;
            }
            else if (i == 12) // HERE Lite Night
            {
                // Same single range and link as entries 10 and 11.
                licenseInfo.setSpan(new UnderlineSpan(), 2, 6, 0);

                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 2, 6, 0);

                urls = new String[]{"https://maps.hereapi.com/v3/base/mc/{z}/{x}/{y}/png8?style=lite.night&size=512&apiKey=YOUR_HERE_API_KEY"};

                licensesUrls = new String[]{"https://developer.here.com"};
                // Passes false, like entry 8.
                printLicensesBox = new boolean[]{false};

                maxZoomLevel = 19;
                iapSkuName = "sku_here_online_maps";

                // Explicitly false, which matches what entries 9 to 11 get by default.
                freeForProUsers = false;
                freeForAdsAndAds = false;
                licensesIconsType = 2;
            }
            else if (i == 13) // Thunderforest Transport
            {
                // osm, thunderforest.com
                licenseInfo.setSpan(new UnderlineSpan(), 7, 20, 0);
                // Entries 13 to 18 all use the ranges 7 to 20, 29 to 42 and 57 to 68. Changing the
                // shared license wording means updating all six branches.
                licenseInfo.setSpan(new UnderlineSpan(), 29, 42, 0);
                licenseInfo.setSpan(new UnderlineSpan(), 57, 68, 0);

                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 7, 20, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 29, 42, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 57, 68, 0);

                // Three subdomain mirrors. The @2x sits in the file name before the .png
                // extension.
                urls = new String[]{"https://a.tile.thunderforest.com/transport/{z}/{x}/{y}@2x.png?apikey=YOUR_THUNDERFOREST_API_KEY", "https://b.tile.thunderforest.com/transport/{z}/{x}/{y}@2x.png?apikey=YOUR_THUNDERFOREST_API_KEY", "https://c.tile.thunderforest.com/transport/{z}/{x}/{y}@2x.png?apikey=YOUR_THUNDERFOREST_API_KEY"};
                licensesUrls = new String[]{"https://www.thunderforest.com", "https://www.openstreetmap.org/about", "https://www.openstreetmap.org/fixthemap"};
                printLicensesBox = new boolean[]{true};

                freeForProUsers = false;
                freeForAdsAndAds = false;

                maxZoomLevel = 20;
                // Entries 13 to 18 share this key.
                iapSkuName = "sku_thunderforest_online_maps";
                // None of entries 13 to 18 set iconRes, so they pass 0.
                licensesIconsType = 2;
            }
            else if (i == 14) // Thunderforest Cycle
            {
                // osm, thunderforest.com
                licenseInfo.setSpan(new UnderlineSpan(), 7, 20, 0);
                // Same offsets as entry 13.
                licenseInfo.setSpan(new UnderlineSpan(), 29, 42, 0);
                licenseInfo.setSpan(new UnderlineSpan(), 57, 68, 0);

                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 7, 20, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 29, 42, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 57, 68, 0);

                // Same mirror layout as entry 13, with the cycle path segment.
                urls = new String[]{"https://a.tile.thunderforest.com/cycle/{z}/{x}/{y}@2x.png?apikey=YOUR_THUNDERFOREST_API_KEY", "https://b.tile.thunderforest.com/cycle/{z}/{x}/{y}@2x.png?apikey=YOUR_THUNDERFOREST_API_KEY", "https://c.tile.thunderforest.com/cycle/{z}/{x}/{y}@2x.png?apikey=YOUR_THUNDERFOREST_API_KEY"};
                licensesUrls = new String[]{"https://www.thunderforest.com", "https://www.openstreetmap.org/about", "https://www.openstreetmap.org/fixthemap"};
                printLicensesBox = new boolean[]{true};

                freeForProUsers = false;
                freeForAdsAndAds = false;

                maxZoomLevel = 20;
                iapSkuName = "sku_thunderforest_online_maps";
                licensesIconsType = 2;
            }
            else if (i == 15) // Thunderforest Landscape
            {
                // osm, thunderforest.com
                licenseInfo.setSpan(new UnderlineSpan(), 7, 20, 0);
                // Same offsets as entry 13.
                licenseInfo.setSpan(new UnderlineSpan(), 29, 42, 0);
                licenseInfo.setSpan(new UnderlineSpan(), 57, 68, 0);

                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 7, 20, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 29, 42, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 57, 68, 0);

                // Same mirror layout, with the landscape path segment.
                urls = new String[]{"https://a.tile.thunderforest.com/landscape/{z}/{x}/{y}@2x.png?apikey=YOUR_THUNDERFOREST_API_KEY", "https://b.tile.thunderforest.com/landscape/{z}/{x}/{y}@2x.png?apikey=YOUR_THUNDERFOREST_API_KEY", "https://c.tile.thunderforest.com/landscape/{z}/{x}/{y}@2x.png?apikey=YOUR_THUNDERFOREST_API_KEY"};
                licensesUrls = new String[]{"https://www.thunderforest.com", "https://www.openstreetmap.org/about", "https://www.openstreetmap.org/fixthemap"};
                printLicensesBox = new boolean[]{true};

                freeForProUsers = false;
                freeForAdsAndAds = false;

                maxZoomLevel = 20;
                iapSkuName = "sku_thunderforest_online_maps";
                licensesIconsType = 2;
            }
            else if (i == 16) // Thunderforest Outdoors
            {
                // osm, thunderforest.com
                licenseInfo.setSpan(new UnderlineSpan(), 7, 20, 0);
                // Same offsets as entry 13.
                licenseInfo.setSpan(new UnderlineSpan(), 29, 42, 0);
                licenseInfo.setSpan(new UnderlineSpan(), 57, 68, 0);

                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 7, 20, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 29, 42, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 57, 68, 0);

                // Same mirror layout, with the outdoors path segment.
                urls = new String[]{"https://a.tile.thunderforest.com/outdoors/{z}/{x}/{y}@2x.png?apikey=YOUR_THUNDERFOREST_API_KEY", "https://b.tile.thunderforest.com/outdoors/{z}/{x}/{y}@2x.png?apikey=YOUR_THUNDERFOREST_API_KEY", "https://c.tile.thunderforest.com/outdoors/{z}/{x}/{y}@2x.png?apikey=YOUR_THUNDERFOREST_API_KEY"};
                licensesUrls = new String[]{"https://www.thunderforest.com", "https://www.openstreetmap.org/about", "https://www.openstreetmap.org/fixthemap"};
                printLicensesBox = new boolean[]{true};

                freeForProUsers = false;
                freeForAdsAndAds = false;

                maxZoomLevel = 20;
                iapSkuName = "sku_thunderforest_online_maps";
                licensesIconsType = 2;
            }
            else if (i == 17) // Thunderforest Mobile Atlas
            {
                // osm, thunderforest.com
                licenseInfo.setSpan(new UnderlineSpan(), 7, 20, 0);
                // Same offsets as entry 13.
                licenseInfo.setSpan(new UnderlineSpan(), 29, 42, 0);
                licenseInfo.setSpan(new UnderlineSpan(), 57, 68, 0);

                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 7, 20, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 29, 42, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 57, 68, 0);

                // Same mirror layout, with the mobile-atlas path segment.
                urls = new String[]{"https://a.tile.thunderforest.com/mobile-atlas/{z}/{x}/{y}@2x.png?apikey=YOUR_THUNDERFOREST_API_KEY", "https://b.tile.thunderforest.com/mobile-atlas/{z}/{x}/{y}@2x.png?apikey=YOUR_THUNDERFOREST_API_KEY", "https://c.tile.thunderforest.com/mobile-atlas/{z}/{x}/{y}@2x.png?apikey=YOUR_THUNDERFOREST_API_KEY"};
                licensesUrls = new String[]{"https://www.thunderforest.com", "https://www.openstreetmap.org/about", "https://www.openstreetmap.org/fixthemap"};
                printLicensesBox = new boolean[]{true};

                freeForProUsers = false;
                freeForAdsAndAds = false;

                maxZoomLevel = 20;
                iapSkuName = "sku_thunderforest_online_maps";
                licensesIconsType = 2;
            }
            else if (i == 18) // Thunderforest Neighbourhood
            {
                // osm, thunderforest.com
                licenseInfo.setSpan(new UnderlineSpan(), 7, 20, 0);
                // Same offsets as entry 13.
                licenseInfo.setSpan(new UnderlineSpan(), 29, 42, 0);
                licenseInfo.setSpan(new UnderlineSpan(), 57, 68, 0);

                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 7, 20, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 29, 42, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 57, 68, 0);

                // Same mirror layout, with the neighbourhood path segment.
                urls = new String[]{"https://a.tile.thunderforest.com/neighbourhood/{z}/{x}/{y}@2x.png?apikey=YOUR_THUNDERFOREST_API_KEY", "https://b.tile.thunderforest.com/neighbourhood/{z}/{x}/{y}@2x.png?apikey=YOUR_THUNDERFOREST_API_KEY", "https://c.tile.thunderforest.com/neighbourhood/{z}/{x}/{y}@2x.png?apikey=YOUR_THUNDERFOREST_API_KEY"};
                licensesUrls = new String[]{"https://www.thunderforest.com", "https://www.openstreetmap.org/about", "https://www.openstreetmap.org/fixthemap"};
                printLicensesBox = new boolean[]{true};

                maxZoomLevel = 20;

                freeForProUsers = false;
                freeForAdsAndAds = false;

                iapSkuName = "sku_thunderforest_online_maps";
                licensesIconsType = 2;
            }
            else if (i == 19) // Mapy.com Basic
            {
                // mapy.com
                licenseInfo.setSpan(new UnderlineSpan(), 2, 11, 0);

                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 2, 11, 0);

                // Requests 256@2x tiles from one host.
                urls = new String[]{"https://api.mapy.com/v1/maptiles/basic/256@2x/{z}/{x}/{y}?apikey=YOUR_MAPY_API_KEY"};
                licensesUrls = new String[]{"https://api.mapy.com/copyright"};
                printLicensesBox = new boolean[]{true};

                freeForProUsers = false;
                freeForAdsAndAds = false;

                maxZoomLevel = 19;
                // Entries 19 to 21 share this key and the iconRes value below.
                iapSkuName = "sku_mapycz_online_maps";

                iconRes = 2131230996;
                licensesIconsType = 2;
            }
            else if (i == 20) // Mapy.com Outdoor
            {
                // mapy.com
                licenseInfo.setSpan(new UnderlineSpan(), 2, 11, 0);

                // Same range as entry 19.
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 2, 11, 0);

                // Differs from entry 19 only in the outdoor path segment.
                urls = new String[]{"https://api.mapy.com/v1/maptiles/outdoor/256@2x/{z}/{x}/{y}?apikey=YOUR_MAPY_API_KEY"};
                licensesUrls = new String[]{"https://api.mapy.com/copyright"};
                printLicensesBox = new boolean[]{true};

                freeForProUsers = false;
                freeForAdsAndAds = false;

                maxZoomLevel = 19;
                iapSkuName = "sku_mapycz_online_maps";

                iconRes = 2131230996;
                licensesIconsType = 2;
            }
            else if (i == 21) // Mapy.com Winter
            {
                // mapy.com
                licenseInfo.setSpan(new UnderlineSpan(), 2, 11, 0);

                // Same range as entries 19 and 20.
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 2, 11, 0);

                // Requests 256 without the @2x suffix that entries 19 and 20 use.
                urls = new String[]{"https://api.mapy.com/v1/maptiles/winter/256/{z}/{x}/{y}?apikey=YOUR_MAPY_API_KEY"};
                licensesUrls = new String[]{"https://api.mapy.com/copyright"};
                printLicensesBox = new boolean[]{true};

                freeForProUsers = false;
                freeForAdsAndAds = false;

                maxZoomLevel = 19;
                iapSkuName = "sku_mapycz_online_maps";

                iconRes = 2131230996;
                licensesIconsType = 2;
            }
            else
            {
                freeForAdsAndAds = true;
            }

            // Every position adds exactly one provider, including entry 0 with null URLs, so each
            // call grows the list by 22. Position i is passed first, so on a list that started
            // empty each provider's index equals that number. Argument order matters: urls,
            // topoUrls and satUrls are all String[], and freeForAdsAndAds and freeForProUsers are
            // both boolean, so swapping either pair still compiles without error.
            mTMSProviders.add(new TMSProvider(i,
                                                                 urls, // urls
                                                                 topoUrls, // topo urls
                                                                 satUrls,
                                                                 printLicensesBox,
                                                                 freeForAdsAndAds,
                                                                 licenseInfo,
                                                                 iconRes,
        licensesUrls, maxZoomLevel,
        freeForProUsers, "", "", iapSkuName, licensesIconsType));
        }
    }

    public void setWaypointIcon(Waypoint waypoint, String symbolName, String iconPath, boolean setIcon, OnSuccessWaypointListener listener) {
        // The bitmap cached under iconPath is evicted first, so the next draw reloads the file
        // even when the path string is unchanged.
        AppState.getInstance().mCaching.mCachedBitmaps.remove(iconPath);

        if (setIcon) {
            // Rebinding a symbol affects every waypoint that uses it, and the waypoint argument is
            // ignored in this branch.
            mWaypointSymbolIcons.put(symbolName, iconPath);
        } else if (waypoint != null) {
            // get the path of the icon relative to the folder of the current TracksFile instance
            File tracksFilePathFolder = new File(waypoint.getTracksFile().mFilePath).getParentFile();
            // With no parent folder, or no relative path returned, the absolute iconPath is stored
            // instead.
            String relativeIconPath = (tracksFilePathFolder != null) ? FileSystem.getRelativePath(tracksFilePathFolder.getAbsolutePath(), iconPath) : null;
            // set the final icon string to directly the icon or its relative path in the current parent folder
            String icon = (relativeIconPath != null) ? relativeIconPath : iconPath;

            // set custom icon (not a symbol icon)
            waypoint.mCustomIcon = true;
            // The waypoint is changed in place and then persisted through its tracks file's cache;
            // a null waypoint with setIcon false skips all of this but still reaches the listener
            // and the redraw flags.
            waypoint.mIcon = icon;

            // save the changes made in the TracksFile instance to the cache
            waypoint.getTracksFile().saveToCache(MainApplication.getAppContext());
        }

        // The listener receives the symbol name in both branches, even for a custom icon.
        if (listener != null)
            listener.onSuccess(symbolName);

        // cause redraw or recreate if needed
        AppState.getInstance().mWaypointIconsActivity.mSymbolsChanged = true;
        // Only flags are set here; the activities act on them later.
        AppState.getInstance().mMainActivity.mRedrawMarkers = true;
    }

    /**
     * Matching SKUs only ever switch providers on, never off; a true result means the selected
     * provider matched, even if it was already available. Duplicate SKUs are harmless.
     */
    public boolean updateOpenWeatherMapProviderItemsAvailability(List<String> owned_skus) {
        boolean providerIdChanged = false;

        for (String sku : owned_skus) {
            for (OpenWeatherMapProvider provider : AppSettings.OPENWEATHERMAP_PROVIDERS) {
                if (provider.mSku != null && provider.mSku.equals(sku)) {
                    provider.mAvailable = true;

                    if (mOpenWeatherMapProviderId == provider.mId)
                        providerIdChanged = true;
                }
            }
        }

        return providerIdChanged;
    }

    /**
     * Same rule as for the weather providers, applied to this instance's tile provider list.
     */
    public boolean updateTMSProviderItemsAvailability(List<String> owned_skus) {
        boolean providerIdChanged = false;

        for (String sku : owned_skus) {
            for (TMSProvider provider : mTMSProviders) {
                if (provider.mSku != null && provider.mSku.equals(sku)) {
                    provider.mAvailable = true;

                    if (mTMSProviderId == provider.mId)
                        providerIdChanged = true;
                }
            }
        }

        return providerIdChanged;
    }

    public String[] getEnableMapGesturesStrings(ContextThemeWrapper contextThemeWrapper) {
        return getEnableMapGesturesStrings(contextThemeWrapper, false);
    }

    public String[] getShowMapButtonsStrings(ContextThemeWrapper contextThemeWrapper) {
        return getShowMapButtonsStrings(contextThemeWrapper, false);
    }

    public String[] getSmoothDataStrings(ContextThemeWrapper contextThemeWrapper) {
        return getSmoothDataStrings(contextThemeWrapper, false);
    }

    public int getColorResId(int colorIndex) {
        return getColorResId(MainApplication.getAppContext(), colorIndex);
    }

    public Locale getLocale() {
        String language = getLanguage(false);
        // An empty language setting falls back to the device default locale.
        return !language.equals("") ? getLocale(language) : Locale.getDefault();
    }

    public void setWaypointIcon(ArrayList<String> icons, Bundle bundleArguments, OnSuccessWaypointListener listener) {
        String symbolName = bundleArguments.getString("ARG_WAYPOINT_SYMBOL_NAME");
        boolean setIcon = bundleArguments.getBoolean("ARG_WAYPOINT_SET_ICON_OR_SYMBOL_ICON");
        GlobalTracksFilesIndex tracksFilesIndex = GlobalTracksFilesIndex.fromString(bundleArguments.getString("ARG_WAYPOINT_INDEX"));

        String newIconPath = icons.get(0);
        // Nothing happens when no icon path was picked, or when a symbol would be given the path
        // it already has, which avoids a needless cache eviction and redraw.
        if (newIconPath != null && !(setIcon && mWaypointSymbolIcons.get(symbolName) != null && mWaypointSymbolIcons.get(symbolName).equals(newIconPath))) {
            Waypoint waypoint = AppState.getInstance().getAllTracksFiles().getWaypoint(tracksFilesIndex);
            setWaypointIcon(waypoint, symbolName, newIconPath, setIcon, listener);
        }
    }

    public String getLanguageDisplayName(ContextThemeWrapper contextThemeWrapper, boolean useCachedValue) {
        return getLanguageDisplayName(contextThemeWrapper, getLanguage(useCachedValue));
    }

    // ====================================================================================
    // private methods
    // ====================================================================================

    private void setDefaultSettings() {
        setDefaultSettings(true);
    }

}
