/*
 * Builds and holds the app's settings singleton, extending AppBaseSettings with fixed lookup
 * tables and storage setup. Static initializers fill two color-name maps, one with display-case
 * keys and one with lowercase keys derived from it, and an eight-entry array of OpenWeatherMap
 * overlay providers. The private constructor runs a fixed sequence: language and theme, then two
 * default passes, then default directories, then stored values, then directory creation. The
 * directory steps run only when both external storage read and write permissions are granted. The
 * single instance lives in a static field that createInstance sets and destroyInstance clears.
 */
package com.velsarel.android.app.gpxviewer.preference;

import android.Manifest;
import android.content.res.Resources;
import android.graphics.Color;

import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.model.OpenWeatherMapProvider;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.wrapper.RequestPermissionsWrapper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class AppSettings extends AppBaseSettings {

    /**
     * Filled by the second static block; each slot's index equals the id passed as the first
     * constructor argument, so index 3 holds id 3.
     */
    public static final OpenWeatherMapProvider[] OPENWEATHERMAP_PROVIDERS = new OpenWeatherMapProvider[8];
    /**
     * Appended as the APPID query value to every tile URL built below, so changing it affects all
     * eight providers at once.
     */
    private static final String OPENWEATHERMAP_API_KEY = "YOUR_OPENWEATHERMAP_APP_ID";
    /**
     * Fixed locale for lowercasing color names, so the lowercase keys do not depend on the device
     * locale, where a Turkish locale for example lowercases "I" to a dotless i.
     */
    public static final Locale LOCALE = Locale.ENGLISH;

    /**
     * Maps color names in their original capitalisation to ARGB ints, in insertion order.
     */
    public static final Map<String, Integer> DEFAULT_COLOR_NAMES_PRINT;
    /**
     * Same entries as DEFAULT_COLOR_NAMES_PRINT but keyed by lowercase names, for case-insensitive
     * lookup of a name lowered with LOCALE.
     */
    public static final Map<String, Integer> DEFAULT_COLOR_NAMES;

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
     * Set only by createInstance and cleared by destroyInstance; stays null until createInstance
     * runs.
     */
    private static AppSettings mInstance = null;

    /**
     * Path of the tracks folder; createTracksDir may overwrite it with the app's external files
     * dir.
     */
    public String mTracksDir;

    /**
     * Weak references let the garbage collector reclaim a cached theme, so a lookup can find null
     * and must rebuild it.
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

}
