/*
 * Models one row of the settings list and builds or refills its row view. Each row holds a name, a
 * styled description, a string resource id, a switch flag and a layout id. All four constructors
 * end in the five-argument SpannableString one, and the shorter ones default the layout to
 * row_settings_list_item. getView takes the switch state from isChecked. Both isChecked and
 * isEnabled start from the base class answer and then read the AppSettings and AppState
 * singletons, chosen by mNameResId, so the row shows the current preference values each time it is
 * bound. compareTo orders rows by name, ignoring case.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.ListItemType;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;

import java.util.Locale;

import unnamed.NullHandler;

public class ListItemSetting extends ListItemSettingBase implements Comparable<ListItemSetting>, ListItem {

    protected String mName;
    /**
     * Kept as a SpannableString so that any styling spans reach the description TextView
     * unchanged.
     */
    protected SpannableString mDescription;

    /**
     * When false, getView hides the switch and returns before setting its checked state.
     */
    protected boolean mWithSwitchButton;

    /**
     * getView inflates this layout, and subclasses such as ListItemSettingColor pass their own, so
     * it must contain the view ids that getView looks up.
     */
    protected int mLayoutResId;

    public ListItemSetting(String name, String description, int nameResId, boolean withSwitchButton,
                           int layoutResId) {

        // A plain description is wrapped in a SpannableString so that every constructor stores the
        // same field type.
        this(name, new SpannableString(description), nameResId, withSwitchButton, layoutResId);
    }

    public ListItemSetting(String name, SpannableString description, int nameResId, boolean withSwitchButton,
                           int layoutResId) {
        mName = name;
        mDescription = description;
        // Stored in the base class field. isEnabled and isChecked compare it with string resource
        // ids to pick the preference this row stands for, so it must be the exact name string id
        // and not the display text.
        super.mNameResId = nameResId;
        mWithSwitchButton = withSwitchButton;
        mLayoutResId = layoutResId;
    }

    public ListItemSetting(String name, SpannableString description, int nameResId, boolean withSwitchButton) {
        this(name, description, nameResId, withSwitchButton, R.layout.row_settings_list_item);
    }

    public ListItemSetting(String name, String description, int nameResId, boolean withSwitchButton) {
        this(name, description, nameResId, withSwitchButton, R.layout.row_settings_list_item);
    }

    /**
     * Both names are lowercased with AppSettings.LOCALE before comparing, so case does not affect
     * order; for example "Zoom" and "auto" become "zoom" and "auto", and "auto" sorts first. When
     * either name is null, NullHandler.handleNull is called and rows with a null name sort before
     * named rows.
     */
    @Override
    public int compareTo(ListItemSetting other) {
        // sort alphabetically
        if (mName != null && other.getName() != null)
            return mName.toLowerCase(AppSettings.LOCALE).compareTo(other.getName().toLowerCase(AppSettings.LOCALE));
        else
            NullHandler.handleNull();
        return (mName == null ? 0 : 1) - (other.getName() == null ? 0 : 1);
    }

    public SpannableString getDescription() { return mDescription; }
    @Override
    public String getName() { return mName; }
    public int getNameResId() { return mNameResId; }

    @Override
    public int getViewType() {
        // Every row of this class and of ListItemSettingColor, which inherits this method, reports
        // the same view type. An adapter can therefore pass in a recycled view that was inflated
        // from a different layout, which is why getView checks the looked-up views below.
        return ListItemType.LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        // A recycled view is reused when one is given; otherwise a fresh one is inflated with no
        // parent.
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(mLayoutResId, null);
        }

        TextView title = view.findViewById(R.id.textViewTitle);
        TextView desc = view.findViewById(R.id.textViewDescription);
        SwitchCompat switchButton = view.findViewById(R.id.switchButton);

        // For example, a recycled colour row has no switchButton, so it is thrown away and
        // replaced rather than bound.
        if (title == null || desc == null || switchButton == null) {
            // recycled view does not have the expected layout, inflate a new one
            view = inflater.inflate(mLayoutResId, null);
            title = view.findViewById(R.id.textViewTitle);
            desc = view.findViewById(R.id.textViewDescription);
            switchButton = view.findViewById(R.id.switchButton);
        }

        // These null checks still matter after a fresh inflate, because mLayoutResId may point to
        // a layout that lacks one of the ids.
        if (title != null)
            title.setText(mName);
        if (desc != null)
            desc.setText(mDescription);

        if (switchButton != null) {
            // Returning here skips setChecked, so a hidden switch keeps whatever checked state the
            // recycled view already had.
            if (!mWithSwitchButton) {
                switchButton.setVisibility(View.GONE);
                return view;
            } else
                switchButton.setVisibility(View.VISIBLE);

            // The state is read fresh on every bind, so a recycled switch never shows a value left
            // over from another row.
            switchButton.setChecked(isChecked());
        }

        return view;
    }

    public boolean getWithSwitchButton() { return mWithSwitchButton; }

    @Override
    public boolean isEnabled() {
        // These rules can only narrow the result. A row the base class disables stays disabled;
        // otherwise a dependent row is enabled only while its parent preference is on. For
        // example, the distance-icons distance row is disabled while mShowDistanceMarkers is
        // false, and the track line data row is enabled only while mTrackLineSegments is false.
        // Rows with no matching id keep the base answer.
        boolean enabled = super.isEnabled();
        if (enabled) {
            if (mNameResId == R.string.settings_item_user_interface_show_scale_bar_name)
                enabled = AppState.getInstance().mSettingsActivity.mCanShowScaleBar;
            else if (mNameResId == R.string.settings_item_track_route_generate_on_demand_track_route_preview_name)
                enabled = AppSettings.getInstance().mShowTrackPreview;
            else if (mNameResId == R.string.settings_item_track_route_distance_icons_distance_name)
                enabled = AppSettings.getInstance().mShowDistanceMarkers;
            else if (mNameResId == R.string.settings_item_track_route_generate_on_demand_track_route_graph_name ||
                    mNameResId == R.string.settings_item_track_route_speed_in_graph_name)
                enabled = AppSettings.getInstance().mShowTrackGraph;
            else if (mNameResId == R.string.settings_item_track_route_line_data_name)
                enabled = !AppSettings.getInstance().mTrackLineSegments;
            else if (mNameResId == R.string.settings_item_gps_waypoint_notification_auto_hide_name ||
                    mNameResId == R.string.settings_item_gps_waypoint_notification_distance_name ||
                    mNameResId == R.string.settings_item_gps_waypoint_notification_voice_notification_name)
                enabled = AppSettings.getInstance().mWaypointNotification;
            else if (mNameResId == R.string.settings_item_gps_off_track_warning_distance_name ||
                    mNameResId == R.string.settings_item_gps_off_track_warning_voice_notification_name)
                enabled = AppSettings.getInstance().mShowOffTrackWarning;
        }
        return enabled;
    }

    @Override
    public boolean isChecked() {
        // The base answer wins when it is true, and AppSettings is consulted only when it is
        // false, so the result is the base value OR the matching preference flag. An id with no
        // branch falls through and returns false.
        boolean checked = super.isChecked();
        if (!checked) {
            // Each branch returns the one AppSettings flag that belongs to this row's name
            // resource id.
            if (mNameResId == R.string.settings_item_track_route_move_to_track_route_name) {
                return AppSettings.getInstance().mMoveToTrack;
            } else if (mNameResId == R.string.settings_item_track_route_show_icons_name) {
                return AppSettings.getInstance().mShowMarkers;
            } else if (mNameResId == R.string.settings_item_track_route_show_base_icons_name) {
                return AppSettings.getInstance().mShowBaseMarkers;
            } else if (mNameResId == R.string.settings_item_track_route_show_track_route_preview_name) {
                return AppSettings.getInstance().mShowTrackPreview;
            } else if (mNameResId == R.string.settings_item_track_route_generate_on_demand_track_route_preview_name) {
                return AppSettings.getInstance().mGenerateOnDemandTrackPreview;
            } else if (mNameResId == R.string.settings_item_track_route_show_direction_icons_name) {
                return AppSettings.getInstance().mShowDirectionMarkers;
            } else if (mNameResId == R.string.settings_item_track_route_show_distance_icons_name) {
                return AppSettings.getInstance().mShowDistanceMarkers;
            } else if (mNameResId == R.string.settings_item_track_route_resolve_overlapping_waypoints_name) {
                return AppSettings.getInstance().mTrackResolveOverlappingWaypoints;
            } else if (mNameResId == R.string.settings_item_track_route_show_track_route_graph_name) {
                return AppSettings.getInstance().mShowTrackGraph;
            } else if (mNameResId == R.string.settings_item_track_route_generate_on_demand_track_route_graph_name) {
                return AppSettings.getInstance().mGenerateOnDemandTrackGraph;
            } else if (mNameResId == R.string.settings_item_track_route_speed_in_graph_name) {
                return AppSettings.getInstance().mSpeedInGraph;
            } else if (mNameResId == R.string.settings_item_track_route_outline_name) {
                return AppSettings.getInstance().mTrackOutline;
            } else if (mNameResId == R.string.settings_item_track_route_custom_color_name) {
                return AppSettings.getInstance().mTrackCustomColor;
            } else if (mNameResId == R.string.settings_item_track_route_join_segments_name) {
                return AppSettings.getInstance().mTrackJoinSegments;
            } else if (mNameResId == R.string.settings_item_track_route_line_segments_name) {
                return AppSettings.getInstance().mTrackLineSegments;
            } else if (mNameResId == R.string.settings_item_waypoint_show_waypoint_icon_name) {
                return AppSettings.getInstance().mWaypointShowWaypointPreview;
            } else if (mNameResId == R.string.settings_item_waypoint_transparent_icons_name) {
                return AppSettings.getInstance().mTransparentMarkers;
            } else if (mNameResId == R.string.settings_item_waypoint_show_waypoint_names_name) {
                return AppSettings.getInstance().mShowWaypointNames;
            } else if (mNameResId == R.string.settings_item_user_interface_keep_screen_on_name) {
                return AppSettings.getInstance().mKeepScreenOn;
            } else if (mNameResId == R.string.settings_item_user_interface_disable_screen_lock_name) {
                return AppSettings.getInstance().mDisableScreenLock;
            } else if (mNameResId == R.string.settings_item_user_interface_move_to_tracks_routes_waypoints_startup_name) {
                return AppSettings.getInstance().mMoveToTracksWaypointsOnStartup;
            } else if (mNameResId == R.string.settings_item_user_interface_show_close_confirmation_name) {
                return AppSettings.getInstance().mShowCloseConfirmation;
            } else if (mNameResId == R.string.settings_item_user_interface_show_in_fullscreen_name) {
                return AppSettings.getInstance().mShowInFullscreen;
            } else if (mNameResId == R.string.settings_item_user_interface_show_toolbar_name) {
                return AppSettings.getInstance().mShowToolbar;
            } else if (mNameResId == R.string.settings_item_user_interface_show_track_route_name_name) {
                return AppSettings.getInstance().mShowTrackName;
            } else if (mNameResId == R.string.settings_item_file_browser_external_file_browser_name) {
                return AppSettings.getInstance().mFileBrowserUseExternalBrowser;
            } else if (mNameResId == R.string.settings_item_file_browser_reopen_last_files_name) {
                return AppSettings.getInstance().mLoadLastOpenedFiles;
            } else if (mNameResId == R.string.settings_item_file_browser_recursive_counting_name) {
                return AppSettings.getInstance().mRecursiveCounting;
            } else if (mNameResId == R.string.settings_item_file_browser_open_last_directory_name) {
                return AppSettings.getInstance().mOpenLastDirectory;
            } else if (mNameResId == R.string.settings_item_file_browser_show_selected_files_count_name) {
                return AppSettings.getInstance().mShowSelectedFilesCount;
            } else if (mNameResId == R.string.settings_item_user_interface_show_online_map_bigger_location_icon_name) {
                return AppSettings.getInstance().mShowOnlineMapBiggerLocationIcon;
            } else if (mNameResId == R.string.settings_item_user_interface_show_coordinates_name) {
                return AppSettings.getInstance().mShowCoordinates;
            } else if (mNameResId == R.string.settings_item_user_interface_show_crosshairs_name) {
                return AppSettings.getInstance().mShowCrosshairs;
            } else if (mNameResId == R.string.settings_item_user_interface_show_scale_bar_name) {
                // Unlike the other branches, this one assigns instead of returning. It is true
                // only when the settings activity can show a scale bar and the mShowScaleBar
                // preference is set, and it reaches the return at the end.
                checked = AppState.getInstance().mSettingsActivity.mCanShowScaleBar &&
                        AppSettings.getInstance().mShowScaleBar;
            } else if (mNameResId == R.string.settings_item_user_interface_show_follow_gps_button_name) {
                return AppSettings.getInstance().mShowFollowGPSButton;
            } else if (mNameResId == R.string.settings_item_user_interface_volume_buttons_as_zoom_name) {
                return AppSettings.getInstance().mVolumeButtonsAsZoom;
            } else if (mNameResId == R.string.settings_item_units_hour_24_format_name) {
                return AppSettings.getInstance().mHour24Format;
            } else if (mNameResId == R.string.settings_item_gps_waypoint_notification_name) {
                return AppSettings.getInstance().mWaypointNotification;
            } else if (mNameResId == R.string.settings_item_gps_waypoint_notification_auto_hide_name) {
                return AppSettings.getInstance().mWaypointNotificationAutoHide;
            } else if (mNameResId == R.string.settings_item_gps_rotate_map_according_to_gps_name) {
                return AppSettings.getInstance().mRotateCameraAccordingToGPS;
            } else if (mNameResId == R.string.settings_item_gps_move_map_when_following_gps_name) {
                return AppSettings.getInstance().mMovePositionDownWhenFollowingGPS;
            } else if (mNameResId == R.string.settings_item_gps_show_off_track_warning_name) {
                return AppSettings.getInstance().mShowOffTrackWarning;
            } else if (mNameResId == R.string.settings_item_images_show_flickr_photos_name) {
                return AppSettings.getInstance().mShowFlickrPhotos;
            } else if (mNameResId == R.string.settings_item_images_always_download_images_name) {
                return AppSettings.getInstance().mAlwaysDownloadImages;
            } else if (mNameResId == R.string.settings_item_miscellaneous_enable_fabric_crashlytics_name) {
                return AppSettings.getInstance().mEnableCrashlytics;
            } else if (mNameResId == R.string.settings_item_miscellaneous_enable_google_analytics_name) {
                return AppSettings.getInstance().mEnableGoogleAnalytics;
            }
        }
        // Reached by the scale bar branch and by ids that match no branch.
        return checked;
    }

}
