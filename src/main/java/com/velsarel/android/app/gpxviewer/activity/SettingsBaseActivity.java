/*
 * Supplies the shared parts of the settings screens: section number constants, a lookup from
 * section-name string resources to section numbers, a help address per section, and the list of
 * rows each section shows. getListItems builds a section's rows by calling getListItemSection,
 * getListItemHeader and getListItemSetting once per row, in display order. Click handling for two
 * selectable items opens a choice dialog whose listener writes the choice into the AppSettings
 * singleton and then calls refresh methods on the activity cast to SettingsActivity. Those
 * callbacks only work when the running instance is a SettingsActivity; otherwise the cast throws
 * ClassCastException.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.adapter.ListItemArrayAdapter;
import com.velsarel.android.app.gpxviewer.enumeration.ElevationUnits;
import com.velsarel.android.app.gpxviewer.model.ListItem;
import com.velsarel.android.app.gpxviewer.model.ListItemHeader;
import com.velsarel.android.app.gpxviewer.model.ListItemSection;
import com.velsarel.android.app.gpxviewer.model.ListItemSetting;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.DialogBase;
import com.velsarel.android.app.gpxviewer.util.Text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// Abstract template that provides basic settings configuration
public abstract class SettingsBaseActivity extends AppCompatActivity {

    /**
     * Section numbers run from 0 to 9. getListItems compares its argument against them, and they
     * are the keys of SECTION_HELP_LINK, so each value must stay unique.
     */
    protected static final int SECTION_MAIN = 0;
    protected static final int SECTION_USER_INTERFACE = 1;
    protected static final int SECTION_FILE_BROWSER = 2;
    protected static final int SECTION_MAPS = 3;
    protected static final int SECTION_TRACK_ROUTE = 4;
    protected static final int SECTION_WAYPOINT = 5;
    protected static final int SECTION_UNITS = 6;
    protected static final int SECTION_GPS = 7;
    protected static final int SECTION_IMAGES = 8;
    protected static final int SECTION_VARIOUS = 9;

    /**
     * Keys are string resource ids of section titles and values are section numbers. For example,
     * R.string.settings_section_gps maps to SECTION_GPS (7).
     */
    protected static final Map<Integer, Integer> SECTION_NAME_RES_ID;
    /**
     * Keyed by section number, with one help address string for each of the ten sections.
     */
    protected static final Map<Integer, String> SECTION_HELP_LINK;

    static {
        // Filled by an anonymous HashMap subclass whose instance initializer runs the puts. It is
        // then wrapped as unmodifiable, so any later put throws UnsupportedOperationException.
        SECTION_NAME_RES_ID = Collections.unmodifiableMap(new HashMap<Integer, Integer>() {{
            put(R.string.settings_activity_label, SECTION_MAIN);
            put(R.string.settings_section_user_interface, SECTION_USER_INTERFACE);
            put(R.string.settings_section_file_browser, SECTION_FILE_BROWSER);
            put(R.string.settings_section_maps, SECTION_MAPS);
            put(R.string.settings_section_track_route, SECTION_TRACK_ROUTE);
            put(R.string.settings_section_waypoint, SECTION_WAYPOINT);
            put(R.string.settings_section_units, SECTION_UNITS);
            put(R.string.settings_section_gps, SECTION_GPS);
            put(R.string.settings_section_images, SECTION_IMAGES);
            put(R.string.settings_section_miscellaneous, SECTION_VARIOUS);
        }});

        // Built the same way as SECTION_NAME_RES_ID, but keyed by the section constants instead of
        // resource ids.
        SECTION_HELP_LINK = Collections.unmodifiableMap(new HashMap<Integer, String>() {{
            put(SECTION_MAIN, "https://docs.example/app/doku.php?id=docs:user_guide#settings");
            put(SECTION_USER_INTERFACE, "https://docs.example/app/doku.php?id=docs:settings_user_interface");
            put(SECTION_FILE_BROWSER, "https://docs.example/app/doku.php?id=docs:settings_file_browser");
            put(SECTION_MAPS, "https://docs.example/app/doku.php?id=docs:settings_maps");
            put(SECTION_TRACK_ROUTE, "https://docs.example/app/doku.php?id=docs:settings_track_route");
            put(SECTION_WAYPOINT, "https://docs.example/app/doku.php?id=docs:settings_waypoint");
            put(SECTION_UNITS, "https://docs.example/app/doku.php?id=docs:settings_units_and_formats");
            put(SECTION_GPS, "https://docs.example/app/doku.php?id=docs:settings_gps");
            put(SECTION_IMAGES, "https://docs.example/app/doku.php?id=docs:settings_images");
            put(SECTION_VARIOUS, "https://docs.example/app/doku.php?id=docs:settings_miscellaneous");
        }});
    }

    /**
     * Empty hook; calling it on this class has no effect.
     */
    public void updateMainActivityRedrawTracksBase() {
    }

    /**
     * Returns false, which tells the caller that the section click was not handled here.
     */
    public boolean onClickListItemSectionBase(ListItemArrayAdapter listItemArrayAdapter, int listItemPosition, ListItemSection listItemSection) {
        return false;
    }

    /**
     * Handles a click on a setting row. It returns true only for the tile map provider item, once
     * that item's dialog is shown. Rows with a switch button skip both branches and return false.
     * The chosen value is applied later, inside the dialog listener, so the return value means
     * only that a dialog was opened.
     */
    public boolean onClickListItemSettingBase(final ListItemArrayAdapter listItemArrayAdapter, final View view, final int listItemPosition, final ListItemSetting listItemSetting) {
        // Read once so the branches below can compare it against each item's resource id.
        final int nameResId = listItemSetting.getNameResId();
        // Switch rows are left to the caller; only rows that open a picker are handled here.
        if (!listItemSetting.getWithSwitchButton()) {
            if (listItemSetting.getNameResId() == R.string.settings_item_map_tms_provider_name) {
                // Fetched once and captured by the listener, so the indexes the dialog reports
                // line up with these arrays even if provider data changes while the dialog is
                // open.
                final AppSettings.MapItems items = AppSettings.getInstance().getTMSProviderItems(this);

                // The dialog is asynchronous. This call returns at once, and onClick runs later on
                // the chosen row.
                DialogBase.showOnlineMapItemsDialog(this, R.string.settings_item_map_tms_provider_name, items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // mAvailable and mIds are read as parallel arrays at index which. A
                        // provider marked unavailable is not selected; the tap opens the online
                        // services screen instead.
                        if (items.mAvailable[which]) {
                            // Stores the id, then refreshes this row's text and asks the main
                            // activity to reload the tile map. Skipping either step would leave
                            // the row or the map showing the old provider.
                            AppSettings.getInstance().mTMSProviderId = items.mIds[which];
                            ((SettingsActivity) SettingsBaseActivity.this).updateListItemSetting(listItemArrayAdapter, listItemPosition, R.string.settings_item_map_tms_provider_name);
                            ((SettingsActivity) SettingsBaseActivity.this).updateMainActivityReloadTMSMap();
                        } else {
                            // Leaves mTMSProviderId unchanged and opens OnlineServicesActivity.
                            Intent intent = new Intent(SettingsBaseActivity.this, OnlineServicesActivity.class);
                            startActivity(intent);
                        }
                    }
                });
                // Returned before any choice is made.
                return true;

            } else if (nameResId == R.string.settings_item_units_elevation_name) {
                // The current unit's enum ordinal is the preselected row. This relies on
                // mElevationUnitsLong listing units in the same order as ElevationUnits.
                int elevationUnitsIndex = AppSettings.getInstance().mElevationUnits.ordinal();

                // Shows one row per long unit name, with the current unit checked.
                Dialog.showListOneRowDialog(SettingsBaseActivity.this, getString(R.string.settings_item_units_elevation_name),
                        Unit.getInstance().mElevationUnitsLong,
                        elevationUnitsIndex, new DialogInterface.OnClickListener() {
                            // which is the tapped row index. It maps straight back to an enum
                            // constant, so for instance row 0 becomes ElevationUnits.values()[0].
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Saving the unit first lets the refreshes that follow read the
                                // new value. The row text, track drawing, generated graphs and the
                                // open graph are all updated, because elevation values appear in
                                // each of them.
                                AppSettings.getInstance().mElevationUnits = ElevationUnits.values()[which];

                                ((SettingsActivity) SettingsBaseActivity.this).updateListItemSetting(listItemArrayAdapter, listItemPosition, R.string.settings_item_units_elevation_name);

                                ((SettingsActivity) SettingsBaseActivity.this).updateMainActivityRedrawTracks();
                                ((SettingsActivity) SettingsBaseActivity.this).updateMainActivityRegenerateGraphs();
                                ((SettingsActivity) SettingsBaseActivity.this).updateMainActivityReloadGraph();
                            }
                        });
            }
        }
        // Reached for switch rows, for the elevation branch after its dialog opens, and for any
        // other name.
        return false;
    }

    /**
     * Returns null for every id here.
     */
    public ListItemSection getListItemSection(int nameResId) {
        return null;
    }

    /**
     * Returns null for every id here.
     */
    public ListItemHeader getListItemHeader(int nameResId) {
        return null;
    }

    /**
     * Builds rows only for the three map provider items and returns null for any other id. Callers
     * such as getListItems add whatever this returns, so null ends up in the list for unmatched
     * ids.
     */
    public ListItemSetting getListItemSetting(int nameResId) {
        ListItemSetting listItemSetting = null;

        // The row's description is formatted from a template and the provider name currently
        // stored in AppSettings. A row built before a change therefore shows the old name until it
        // is rebuilt.
        if (nameResId == R.string.settings_item_map_tms_provider_name) {
            listItemSetting = new ListItemSetting(getString(R.string.settings_item_map_tms_provider_name),
                    Text.formatSelectableSettingDesc(this, R.string.settings_item_map_tms_provider_desc,
                            AppSettings.getInstance().getTMSProviderName(this)), R.string.settings_item_map_tms_provider_name, false);
        } else if (nameResId == R.string.settings_item_map_wms_map_provider_name) {
            // Same pattern as the tile provider row, using the stored WMS provider name.
            listItemSetting = new ListItemSetting(getString(R.string.settings_item_map_wms_map_provider_name),
                    Text.formatSelectableSettingDesc(this, R.string.settings_item_map_wms_map_provider_desc,
                            AppSettings.getInstance().getWMSProviderName(this)), R.string.settings_item_map_wms_map_provider_name, false);
        } else if (nameResId == R.string.settings_item_map_openweathermap_name) {
            // Same pattern as the other provider rows, using the stored weather overlay provider
            // name.
            listItemSetting = new ListItemSetting(getString(R.string.settings_item_map_openweathermap_name),
                    Text.formatSelectableSettingDesc(this, R.string.settings_item_map_openweathermap_desc,
                            AppSettings.getInstance().getOpenWeatherMapProviderName(this)), R.string.settings_item_map_openweathermap_name, false);
        }

        // Null unless one of the three ids above matched.
        return listItemSetting;
    }

    /**
     * Returns a new list each call, listing the chosen section's rows in display order. Headers
     * come before the settings they group. Click handlers receive a position into this list, so
     * adding or reordering rows changes which row a position refers to. A section number outside 0
     * to 9 yields an empty list.
     */
    public ArrayList<ListItem> getListItems(int section) {
        ArrayList<ListItem> items = new ArrayList<>();

        // The top-level screen lists only section entries, with no headers, one per section from
        // user interface to miscellaneous.
        if (section == SECTION_MAIN) {
            // section list
            items.add(getListItemSection(R.string.settings_section_user_interface));
            // Each entry is built by getListItemSection from the section's title resource, the
            // same ids used as keys in SECTION_NAME_RES_ID.
            items.add(getListItemSection(R.string.settings_section_file_browser));
            items.add(getListItemSection(R.string.settings_section_maps));
            items.add(getListItemSection(R.string.settings_section_track_route));
            items.add(getListItemSection(R.string.settings_section_waypoint));
            items.add(getListItemSection(R.string.settings_section_units));
            items.add(getListItemSection(R.string.settings_section_gps));
            items.add(getListItemSection(R.string.settings_section_images));
            items.add(getListItemSection(R.string.settings_section_miscellaneous));
        } else if (section == SECTION_USER_INTERFACE) {
            // USER INTERFACE

            // GENERAL
            items.add(getListItemHeader(R.string.settings_header_general));
            // General interface rows: language and visual theme.
            items.add(getListItemSetting(R.string.settings_item_user_interface_language_name));
            items.add(getListItemSetting(R.string.settings_item_user_interface_visual_theme_name));

            // SCREEN
            items.add(getListItemHeader(R.string.settings_header_screen));
            // Screen behaviour rows, grouped under the screen header added just before.
            items.add(getListItemSetting(R.string.settings_item_user_interface_keep_screen_on_name));
            items.add(getListItemSetting(R.string.settings_item_user_interface_disable_screen_lock_name));
            items.add(getListItemSetting(R.string.settings_item_user_interface_show_in_fullscreen_name));
            items.add(getListItemSetting(R.string.settings_item_user_interface_orientation_lock_name));

            // MAP
            items.add(getListItemHeader(R.string.settings_header_map));
            // Map display rows begin here and continue to the speedometer limit.
            items.add(getListItemSetting(R.string.settings_item_user_interface_show_map_buttons_name));
            items.add(getListItemSetting(R.string.settings_item_user_interface_enable_map_gestures_name));
            items.add(getListItemSetting(R.string.settings_item_user_interface_show_online_map_bigger_location_icon_name));
            items.add(getListItemSetting(R.string.settings_item_user_interface_show_coordinates_name));
            items.add(getListItemSetting(R.string.settings_item_user_interface_show_crosshairs_name));
            // The scale bar row is added only when the flag on AppState's settings activity state
            // is set. When it is left out, every later row in this section sits one position
            // earlier.
            if (AppState.getInstance().mSettingsActivity.mCanShowScaleBar) {
                items.add(getListItemSetting(R.string.settings_item_user_interface_show_scale_bar_name));
            }
            // These rows follow the scale bar whether or not it was added.
            items.add(getListItemSetting(R.string.settings_item_user_interface_show_follow_gps_button_name));
            items.add(getListItemSetting(R.string.settings_item_user_interface_volume_buttons_as_zoom_name));
            items.add(getListItemSetting(R.string.settings_item_user_interface_max_speed_on_speedometer_name));

            // USER INTERFACE
            items.add(getListItemHeader(R.string.settings_header_user_interface));
            // Rows under the user interface header, ending with the toolbar action buttons.
            items.add(getListItemSetting(R.string.settings_item_user_interface_move_to_tracks_routes_waypoints_startup_name));
            items.add(getListItemSetting(R.string.settings_item_user_interface_show_close_confirmation_name));
            items.add(getListItemSetting(R.string.settings_item_user_interface_show_toolbar_name));
            items.add(getListItemSetting(R.string.settings_item_user_interface_show_track_route_name_name));
            items.add(getListItemSetting(R.string.settings_item_user_interface_toolbar_action_buttons_name));
        } else if (section == SECTION_FILE_BROWSER) {
            // FILE BROWSER

            // GENERAL
            items.add(getListItemHeader(R.string.settings_header_general));
            // General file browser rows, from clearing history to the selected files count.
            items.add(getListItemSetting(R.string.settings_item_file_browser_clear_history_name));
            items.add(getListItemSetting(R.string.settings_item_file_browser_external_file_browser_name));
            items.add(getListItemSetting(R.string.settings_item_file_browser_reopen_last_files_name));
            items.add(getListItemSetting(R.string.settings_item_file_browser_recursive_counting_name));
            items.add(getListItemSetting(R.string.settings_item_file_browser_open_last_directory_name));
            items.add(getListItemSetting(R.string.settings_item_file_browser_show_selected_files_count_name));

            // DEFAULT DIRECTORIES
            items.add(getListItemHeader(R.string.settings_header_default_directories));
            // Default directory rows, for tracks or routes and for screenshots.
            items.add(getListItemSetting(R.string.settings_item_file_browser_tracks_routes_directory_name));
            items.add(getListItemSetting(R.string.settings_item_file_browser_screenshots_directory_name));
        } else if (section == SECTION_MAPS) {
            // MAPS

            // MAPS
            items.add(getListItemHeader(R.string.settings_header_maps));
            // These three provider rows are the ones getListItemSetting builds itself.
            items.add(getListItemSetting(R.string.settings_item_map_tms_provider_name));
            items.add(getListItemSetting(R.string.settings_item_map_wms_map_provider_name));
            items.add(getListItemSetting(R.string.settings_item_map_openweathermap_name));

            // MAPS MANAGERS
            items.add(getListItemHeader(R.string.settings_header_maps_managers));
            // Manager rows follow the provider rows under their own header.
            items.add(getListItemSetting(R.string.settings_item_map_tms_manager_name));
            items.add(getListItemSetting(R.string.settings_item_map_wms_manager_name));
        } else if (section == SECTION_TRACK_ROUTE) {
            // TRACK/ROUTE

            // GENERAL
            items.add(getListItemHeader(R.string.settings_header_general));
            // General track and route rows, covering icons, previews, distance icons, smoothing
            // and start and end icons.
            items.add(getListItemSetting(R.string.settings_item_track_route_move_to_track_route_name));
            items.add(getListItemSetting(R.string.settings_item_track_route_show_icons_name));
            items.add(getListItemSetting(R.string.settings_item_track_route_show_base_icons_name));
            items.add(getListItemSetting(R.string.settings_item_track_route_show_track_route_preview_name));
            items.add(getListItemSetting(R.string.settings_item_track_route_generate_on_demand_track_route_preview_name));
            items.add(getListItemSetting(R.string.settings_item_track_route_resolve_overlapping_waypoints_name));
            items.add(getListItemSetting(R.string.settings_item_track_route_show_direction_icons_name));
            items.add(getListItemSetting(R.string.settings_item_track_route_show_distance_icons_name));
            items.add(getListItemSetting(R.string.settings_item_track_route_distance_icons_distance_name));
            items.add(getListItemSetting(R.string.settings_item_track_route_elevation_change_flat_name));
            items.add(getListItemSetting(R.string.settings_item_track_route_smooth_data_name));
            items.add(getListItemSetting(R.string.settings_item_track_route_start_end_icons_name));

            // GRAPH
            items.add(getListItemHeader(R.string.settings_header_graph));
            // Graph rows: display, on-demand generation, speed, x axis and data shown.
            items.add(getListItemSetting(R.string.settings_item_track_route_show_track_route_graph_name));
            items.add(getListItemSetting(R.string.settings_item_track_route_generate_on_demand_track_route_graph_name));
            items.add(getListItemSetting(R.string.settings_item_track_route_speed_in_graph_name));
            items.add(getListItemSetting(R.string.settings_item_track_route_graph_x_axis_name));
            items.add(getListItemSetting(R.string.settings_item_track_route_show_graph_data_name));

            // LINE
            items.add(getListItemHeader(R.string.settings_header_line));
            // Line appearance rows: width, outline, colours, segments and line data.
            items.add(getListItemSetting(R.string.settings_item_track_route_line_width_name));
            items.add(getListItemSetting(R.string.settings_item_track_route_outline_name));
            items.add(getListItemSetting(R.string.settings_item_track_route_custom_color_name));
            items.add(getListItemSetting(R.string.settings_item_track_route_join_segments_name));
            items.add(getListItemSetting(R.string.settings_item_track_route_line_segments_name));
            items.add(getListItemSetting(R.string.settings_item_track_route_track_route_colors_name));
            items.add(getListItemSetting(R.string.settings_item_track_route_line_data_name));
        } else if (section == SECTION_WAYPOINT) {
            // WAYPOINT

            // GENERAL
            items.add(getListItemHeader(R.string.settings_header_general));
            // The waypoint section has one header and five rows.
            items.add(getListItemSetting(R.string.settings_item_waypoint_show_waypoint_icon_name));
            items.add(getListItemSetting(R.string.settings_item_waypoint_transparent_icons_name));
            items.add(getListItemSetting(R.string.settings_item_waypoint_show_waypoint_names_name));
            items.add(getListItemSetting(R.string.settings_item_waypoint_waypoint_marker_scale_name));
            items.add(getListItemSetting(R.string.settings_item_waypoint_icons_name));
        } else if (section == SECTION_UNITS) {
            // UNITS

            // UNITS
            items.add(getListItemHeader(R.string.settings_header_units));
            // Unit rows. The elevation row is the one onClickListItemSettingBase handles with its
            // picker.
            items.add(getListItemSetting(R.string.settings_item_units_distance_name));
            items.add(getListItemSetting(R.string.settings_item_units_elevation_name));
            items.add(getListItemSetting(R.string.settings_item_units_speed_name));
            items.add(getListItemSetting(R.string.settings_item_units_elevation_change_name));
            items.add(getListItemSetting(R.string.settings_item_units_temperature_name));
            items.add(getListItemSetting(R.string.settings_item_units_precipitation_name));
            items.add(getListItemSetting(R.string.settings_item_units_coordinate_type_name));

            // FORMATS
            items.add(getListItemHeader(R.string.settings_header_formats));
            // The formats group holds one row, for latitude and longitude format.
            items.add(getListItemSetting(R.string.settings_item_units_lat_lng_format_name));

            // TIME
            items.add(getListItemHeader(R.string.settings_header_time));
            // Time rows: time zone and 24-hour format.
            items.add(getListItemSetting(R.string.settings_item_units_time_zone_name));
            items.add(getListItemSetting(R.string.settings_item_units_hour_24_format_name));
        } else if (section == SECTION_GPS) {
            // GPS

            // GENERAL
            items.add(getListItemHeader(R.string.settings_header_general));
            // General GPS rows about following and rotating the map.
            items.add(getListItemSetting(R.string.settings_item_gps_rotate_map_according_to_gps_name));
            items.add(getListItemSetting(R.string.settings_item_gps_move_map_when_following_gps_name));
            items.add(getListItemSetting(R.string.settings_item_gps_follow_gps_zoom_name));

            // NOTIFICATIONS
            items.add(getListItemHeader(R.string.settings_header_notifications));
            // Notification rows: off-track warning settings first, then waypoint notification
            // settings.
            items.add(getListItemSetting(R.string.settings_item_gps_show_off_track_warning_name));
            items.add(getListItemSetting(R.string.settings_item_gps_off_track_warning_distance_name));
            items.add(getListItemSetting(R.string.settings_item_gps_off_track_warning_voice_notification_name));
            items.add(getListItemSetting(R.string.settings_item_gps_waypoint_notification_name));
            items.add(getListItemSetting(R.string.settings_item_gps_waypoint_notification_auto_hide_name));
            items.add(getListItemSetting(R.string.settings_item_gps_waypoint_notification_distance_name));
            items.add(getListItemSetting(R.string.settings_item_gps_waypoint_notification_voice_notification_name));
        } else if (section == SECTION_IMAGES) {
            // IMAGES

            // GENERAL
            items.add(getListItemHeader(R.string.settings_header_general));
            // The images section has one header and one row.
            items.add(getListItemSetting(R.string.settings_item_images_always_download_images_name));
        } else if (section == SECTION_VARIOUS) {
            // VARIOUS

            // GENERAL
            items.add(getListItemHeader(R.string.settings_header_general));
            // Maintenance rows: clearing cache, importing or exporting settings, and resetting
            // settings.
            items.add(getListItemSetting(R.string.settings_item_miscellaneous_clear_cache_data_name));
            items.add(getListItemSetting(R.string.settings_item_miscellaneous_import_export_settings_name));
            items.add(getListItemSetting(R.string.settings_item_miscellaneous_reset_settings_name));

            // PRIVACY
            items.add(getListItemHeader(R.string.settings_header_privacy));
            // Privacy rows come last in the miscellaneous section.
            items.add(getListItemSetting(R.string.settings_item_miscellaneous_enable_fabric_crashlytics_name));
            items.add(getListItemSetting(R.string.settings_item_miscellaneous_enable_google_analytics_name));
        }

        // Empty when no section matched.
        return items;
    }

    /**
     * Adds nothing beyond the superclass setup; the screen content is not built here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
