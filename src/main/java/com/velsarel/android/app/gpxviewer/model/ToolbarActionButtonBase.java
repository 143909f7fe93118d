/*
 * Defines the fixed set of toolbar action ids 0 to 18 and tables that map each id to a name
 * string, a label string resource, an icon drawable and a padded icon drawable. All tables are
 * keyed by the same constants. The two static array builders walk the ids in ascending order and
 * append one extra slot, so an array index equals the action id and the last index stands for no
 * action. getToolbarActionButtonStatus reads the current app settings, so its answer can change at
 * runtime, while every table stays fixed once the class is initialised.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.view.ContextThemeWrapper;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.ToolbarActionButtonStatus;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds only static data and helpers and declares no instance state, so subclasses inherit just
 * the constants and lookups.
 */
public abstract class ToolbarActionButtonBase {

    /**
     * The ids are consecutive from 0, and everything below depends on that. Each id is also the
     * index into ACTION_ID_STRINGS and into the arrays returned by getImageResIds and getNames.
     * Adding an action therefore means taking the next number and adding an entry at that same
     * position in every table and array.
     */
    public static final int ACTION_ID_OPEN_FILES = 0;
    public static final int ACTION_ID_CLOSE_OPENED_FILES = 1;
    public static final int ACTION_ID_TRACKBOOK = 2;
    public static final int ACTION_ID_TRACKS_ROUTES_INFO = 3;
    public static final int ACTION_ID_WAYPOINTS_INFO = 4;
    public static final int ACTION_ID_SHOW_PREV_TRACK = 5;
    public static final int ACTION_ID_SHOW_NEXT_TRACK = 6;
    public static final int ACTION_ID_SHOW_ALL_TRACKS = 7;
    public static final int ACTION_ID_SEARCH = 8;
    public static final int ACTION_ID_SWITCH_MAP_TYPE = 9;
    public static final int ACTION_ID_CHOOSE_ONLINE_MAP = 10;
    public static final int ACTION_ID_CHOOSE_WMS_MAP = 11;
    public static final int ACTION_ID_CHOOSE_OPENWEATHER_MAP = 12;
    public static final int ACTION_ID_FOLLOW_GPS = 13;
    public static final int ACTION_ID_ROTATE_MAP = 14;
    public static final int ACTION_ID_SHOW_WAYPOINTS = 15;
    public static final int ACTION_ID_TAKE_SCREENSHOT = 16;
    public static final int ACTION_ID_CUSTOMIZE = 17;
    public static final int ACTION_ID_SHOW_MENU = 18;

    /**
     * Each string sits at the index of its id, so ACTION_ID_STRINGS[13] is "ACTION_ID_FOLLOW_GPS".
     * This array has 19 entries and no entry for the extra slot, while the array builders return
     * 20.
     */
    public static final String[] ACTION_ID_STRINGS = new String[]{
            "ACTION_ID_OPEN_FILES",
            "ACTION_ID_CLOSE_OPENED_FILES",
            "ACTION_ID_TRACKBOOK",
            "ACTION_ID_TRACKS_ROUTES_INFO",
            "ACTION_ID_WAYPOINTS_INFO",
            "ACTION_ID_SHOW_PREV_TRACK",
            "ACTION_ID_SHOW_NEXT_TRACK",
            "ACTION_ID_SHOW_ALL_TRACKS",
            "ACTION_ID_SEARCH",
            "ACTION_ID_SWITCH_MAP_TYPE",
            "ACTION_ID_CHOOSE_ONLINE_MAP",
            "ACTION_ID_CHOOSE_WMS_MAP",
            "ACTION_ID_CHOOSE_OPENWEATHER_MAP",
            "ACTION_ID_FOLLOW_GPS",
            "ACTION_ID_ROTATE_MAP",
            "ACTION_ID_SHOW_WAYPOINTS",
            "ACTION_ID_TAKE_SCREENSHOT",
            "ACTION_ID_CUSTOMIZE",
            "ACTION_ID_SHOW_MENU",
    };

    /**
     * Maps an action id to the string resource of its label. LinkedHashMap keeps insertion order,
     * so iteration yields ids 0 to 18 in order. The unmodifiable wrapper makes any later put throw
     * UnsupportedOperationException, so the contents are fixed when the class loads. The
     * CHOOSE_OPENWEATHER_MAP entry uses a string from the other_ group rather than a
     * main_activity_menu_ one.
     */
    public static final Map<Integer, Integer> NAME_RES_ID = Collections.unmodifiableMap(
            Collections.synchronizedMap(new LinkedHashMap<Integer, Integer>() {{
                put(ACTION_ID_OPEN_FILES, R.string.main_activity_menu_open_files);
                put(ACTION_ID_CLOSE_OPENED_FILES, R.string.main_activity_menu_close_opened_files);
                put(ACTION_ID_TRACKBOOK, R.string.main_activity_menu_trackbook);
                put(ACTION_ID_TRACKS_ROUTES_INFO, R.string.main_activity_menu_tracks_routes_info);
                put(ACTION_ID_WAYPOINTS_INFO, R.string.main_activity_menu_waypoints_info);
                put(ACTION_ID_SHOW_PREV_TRACK, R.string.main_activity_menu_prev_track);
                put(ACTION_ID_SHOW_NEXT_TRACK, R.string.main_activity_menu_next_track);
                put(ACTION_ID_SHOW_ALL_TRACKS, R.string.main_activity_menu_all_tracks);
                put(ACTION_ID_SEARCH, R.string.main_activity_menu_search);
                put(ACTION_ID_SWITCH_MAP_TYPE, R.string.main_activity_menu_switch_map_type);
                put(ACTION_ID_CHOOSE_ONLINE_MAP, R.string.main_activity_menu_tms_map);
                put(ACTION_ID_CHOOSE_WMS_MAP, R.string.main_activity_menu_wms_map);
                put(ACTION_ID_CHOOSE_OPENWEATHER_MAP, R.string.other_openweathermap);
                put(ACTION_ID_FOLLOW_GPS, R.string.main_activity_menu_follow_gps);
                put(ACTION_ID_ROTATE_MAP, R.string.main_activity_menu_rotate_map);
                put(ACTION_ID_SHOW_WAYPOINTS, R.string.main_activity_menu_waypoints);
                put(ACTION_ID_TAKE_SCREENSHOT, R.string.main_activity_menu_take_screenshot);
                put(ACTION_ID_CUSTOMIZE, R.string.main_activity_menu_customize);
                put(ACTION_ID_SHOW_MENU, R.string.main_activity_menu_menu);
            }})
    );

    /**
     * Maps an action id to the icon shown for it. It is built and frozen the same way as
     * NAME_RES_ID. Every entry except SHOW_MENU is stored as a plain integer literal; SHOW_MENU
     * refers to a named drawable.
     */
    public static final Map<Integer, Integer> IMAGE_RES_ID = Collections.unmodifiableMap(
            Collections.synchronizedMap(new LinkedHashMap<Integer, Integer>() {{
                put(ACTION_ID_OPEN_FILES, 2131231588);
                put(ACTION_ID_CLOSE_OPENED_FILES, 2131230893);
                put(ACTION_ID_TRACKBOOK, 2131231611);
                put(ACTION_ID_TRACKS_ROUTES_INFO, 2131231613);
                put(ACTION_ID_WAYPOINTS_INFO, 2131231617);
                put(ACTION_ID_SHOW_PREV_TRACK, 2131231596);
                put(ACTION_ID_SHOW_NEXT_TRACK, 2131231583);
                put(ACTION_ID_SHOW_ALL_TRACKS, 2131231571);
                put(ACTION_ID_SEARCH, 2131231733);
                put(ACTION_ID_SWITCH_MAP_TYPE, 2131231608);
                put(ACTION_ID_CHOOSE_ONLINE_MAP, 2131231585);
                put(ACTION_ID_CHOOSE_WMS_MAP, 2131230994);
                put(ACTION_ID_CHOOSE_OPENWEATHER_MAP, 2131231590);
                put(ACTION_ID_FOLLOW_GPS, 2131231577);
                put(ACTION_ID_ROTATE_MAP, 2131231599);
                put(ACTION_ID_SHOW_WAYPOINTS, 2131231616);
                put(ACTION_ID_TAKE_SCREENSHOT, 2131231604);
                put(ACTION_ID_CUSTOMIZE, 2131231713);
                put(ACTION_ID_SHOW_MENU, R.drawable.menu_overflow);
            }})
    );

    /**
     * Has the same keys and order as IMAGE_RES_ID, but points at the _padding variant of each
     * icon.
     */
    public static final Map<Integer, Integer> IMAGE_PADDING_RES_ID = Collections.unmodifiableMap(
            Collections.synchronizedMap(new LinkedHashMap<Integer, Integer>() {{
                put(ACTION_ID_OPEN_FILES, R.drawable.menu_open_files_padding);
                put(ACTION_ID_CLOSE_OPENED_FILES, R.drawable.menu_close_padding);
                put(ACTION_ID_TRACKBOOK, R.drawable.menu_trackbook_padding);
                put(ACTION_ID_TRACKS_ROUTES_INFO, R.drawable.menu_tracks_info_padding);
                put(ACTION_ID_WAYPOINTS_INFO, R.drawable.menu_waypoints_info_padding);
                put(ACTION_ID_SHOW_PREV_TRACK, R.drawable.menu_prev_track_padding);
                put(ACTION_ID_SHOW_NEXT_TRACK, R.drawable.menu_next_track_padding);
                put(ACTION_ID_SHOW_ALL_TRACKS, R.drawable.menu_all_tracks_padding);
                put(ACTION_ID_SEARCH, R.drawable.menu_search_padding);
                put(ACTION_ID_SWITCH_MAP_TYPE, R.drawable.menu_switch_map_type_padding);
                put(ACTION_ID_CHOOSE_ONLINE_MAP, R.drawable.menu_online_map_padding);
                put(ACTION_ID_CHOOSE_WMS_MAP, R.drawable.menu_layers_padding);
                put(ACTION_ID_CHOOSE_OPENWEATHER_MAP, R.drawable.menu_openweathermap_padding);
                put(ACTION_ID_FOLLOW_GPS, R.drawable.menu_follow_gps_padding);
                put(ACTION_ID_ROTATE_MAP, R.drawable.menu_rotate_map_padding);
                put(ACTION_ID_SHOW_WAYPOINTS, R.drawable.menu_waypoints_padding);
                put(ACTION_ID_TAKE_SCREENSHOT, R.drawable.menu_screenshot_padding);
                put(ACTION_ID_CUSTOMIZE, R.drawable.menu_pin_padding);
                put(ACTION_ID_SHOW_MENU, R.drawable.menu_overflow_padding);
            }})
    );

    /**
     * Returns 20 icon ids in action id order, so result[9] is the icon for
     * ACTION_ID_SWITCH_MAP_TYPE. The trailing 0 fills the extra slot that getNames labels with
     * other_none, which keeps both arrays the same length and aligned by index. A new array is
     * built on every call.
     */
    public static Integer[] getImageResIds() {
        return new Integer[]{
                IMAGE_RES_ID.get(ACTION_ID_OPEN_FILES),
                IMAGE_RES_ID.get(ACTION_ID_CLOSE_OPENED_FILES),
                IMAGE_RES_ID.get(ACTION_ID_TRACKBOOK),
                IMAGE_RES_ID.get(ACTION_ID_TRACKS_ROUTES_INFO),
                IMAGE_RES_ID.get(ACTION_ID_WAYPOINTS_INFO),
                IMAGE_RES_ID.get(ACTION_ID_SHOW_PREV_TRACK),
                IMAGE_RES_ID.get(ACTION_ID_SHOW_NEXT_TRACK),
                IMAGE_RES_ID.get(ACTION_ID_SHOW_ALL_TRACKS),
                IMAGE_RES_ID.get(ACTION_ID_SEARCH),
                IMAGE_RES_ID.get(ACTION_ID_SWITCH_MAP_TYPE),
                IMAGE_RES_ID.get(ACTION_ID_CHOOSE_ONLINE_MAP),
                IMAGE_RES_ID.get(ACTION_ID_CHOOSE_WMS_MAP),
                IMAGE_RES_ID.get(ACTION_ID_CHOOSE_OPENWEATHER_MAP),
                IMAGE_RES_ID.get(ACTION_ID_FOLLOW_GPS),
                IMAGE_RES_ID.get(ACTION_ID_ROTATE_MAP),
                IMAGE_RES_ID.get(ACTION_ID_SHOW_WAYPOINTS),
                IMAGE_RES_ID.get(ACTION_ID_TAKE_SCREENSHOT),
                IMAGE_RES_ID.get(ACTION_ID_CUSTOMIZE),
                IMAGE_RES_ID.get(ACTION_ID_SHOW_MENU),
                0
        };
    }

    /**
     * Resolves every label through the given wrapper in the same order as getImageResIds, so
     * names[i] describes icons[i]; the final entry is the other_none string that pairs with the 0
     * icon. The strings are looked up on each call rather than cached.
     */
    public static String[] getNames(ContextThemeWrapper contextWrapper) {
        return new String[]{
                contextWrapper.getString(NAME_RES_ID.get(ACTION_ID_OPEN_FILES)),
                contextWrapper.getString(NAME_RES_ID.get(ACTION_ID_CLOSE_OPENED_FILES)),
                contextWrapper.getString(NAME_RES_ID.get(ACTION_ID_TRACKBOOK)),
                contextWrapper.getString(NAME_RES_ID.get(ACTION_ID_TRACKS_ROUTES_INFO)),
                contextWrapper.getString(NAME_RES_ID.get(ACTION_ID_WAYPOINTS_INFO)),
                contextWrapper.getString(NAME_RES_ID.get(ACTION_ID_SHOW_PREV_TRACK)),
                contextWrapper.getString(NAME_RES_ID.get(ACTION_ID_SHOW_NEXT_TRACK)),
                contextWrapper.getString(NAME_RES_ID.get(ACTION_ID_SHOW_ALL_TRACKS)),
                contextWrapper.getString(NAME_RES_ID.get(ACTION_ID_SEARCH)),
                contextWrapper.getString(NAME_RES_ID.get(ACTION_ID_SWITCH_MAP_TYPE)),
                contextWrapper.getString(NAME_RES_ID.get(ACTION_ID_CHOOSE_ONLINE_MAP)),
                contextWrapper.getString(NAME_RES_ID.get(ACTION_ID_CHOOSE_WMS_MAP)),
                contextWrapper.getString(NAME_RES_ID.get(ACTION_ID_CHOOSE_OPENWEATHER_MAP)),
                contextWrapper.getString(NAME_RES_ID.get(ACTION_ID_FOLLOW_GPS)),
                contextWrapper.getString(NAME_RES_ID.get(ACTION_ID_ROTATE_MAP)),
                contextWrapper.getString(NAME_RES_ID.get(ACTION_ID_SHOW_WAYPOINTS)),
                contextWrapper.getString(NAME_RES_ID.get(ACTION_ID_TAKE_SCREENSHOT)),
                contextWrapper.getString(NAME_RES_ID.get(ACTION_ID_CUSTOMIZE)),
                contextWrapper.getString(NAME_RES_ID.get(ACTION_ID_SHOW_MENU)),
                contextWrapper.getString(R.string.other_none)
        };
    }

    /**
     * Reports every action as available except ACTION_ID_SWITCH_MAP_TYPE, whose status depends on
     * the TMS provider currently held in AppSettings.
     */
    public static ToolbarActionButtonStatus getToolbarActionButtonStatus(int actionId) {
        ToolbarActionButtonStatus status = ToolbarActionButtonStatus.ACTION_AVAILABLE;

        switch (actionId) {
            case ACTION_ID_SWITCH_MAP_TYPE: {
                TMSProvider mapProvider = AppSettings.getInstance().getTMSProvider();
                // The button becomes unavailable when no provider is set, or when the provider's
                // isMultiple() returns false.
                if (mapProvider == null || !mapProvider.isMultiple()) {
                    status = ToolbarActionButtonStatus.ACTION_UNAVAILABLE;
                }
            }
        }

        return status;
    }
}
