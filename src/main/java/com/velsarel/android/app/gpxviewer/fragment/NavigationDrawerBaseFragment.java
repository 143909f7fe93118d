/*
 * Base for navigation drawer fragments. It holds the fixed, ordered list of menu item string
 * resource ids and decides whether the drawer opens at startup. It also defines an abstract
 * adapter that draws each id as a row with a title, a tinted icon and a divider. The id itself is
 * the row's data and the title view's tag. The two map-type rows read the current tile provider
 * and map type from AppSettings each time a row is drawn, so their tint and enabled state follow
 * the settings whenever the list is redrawn.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.activity.MainActivity;
import com.velsarel.android.app.gpxviewer.enumeration.TMSMapType;
import com.velsarel.android.app.gpxviewer.model.TMSProvider;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;

/**
 * Base class for navigation drawer fragments.
 */
public abstract class NavigationDrawerBaseFragment extends Fragment {

    /**
     * Get list of current menu items resource id's.
     *
     * @return the menu items resource id's
     */
    public Integer[] getMenuItemsResIds() {
        // Array order is row order. getView styles rows by id, not position, so reordering this
        // array moves rows without changing how they look.
        return new Integer[]{
                R.string.main_activity_menu_open_files,
                R.string.main_activity_menu_trackbook,
                R.string.main_activity_menu_tracks_routes_info,
                R.string.main_activity_menu_waypoints_info,
                R.string.main_activity_menu_map_type_terrain,
                R.string.main_activity_menu_map_type_satellite,
                R.string.main_activity_menu_follow_gps,
                R.string.main_activity_menu_rotate_map,
                R.string.main_activity_menu_waypoints,
                R.string.main_activity_menu_settings,
                R.string.other_online_services_name,
                R.string.main_activity_menu_pro_version,
                R.string.main_activity_menu_facebook_page,
                R.string.main_activity_menu_user_guide,
                R.string.main_activity_menu_about
        };
    }

    /**
     * Checks whether the navigation drawer should be opened by default on app's start up.
     *
     * @param intent the intent linked to the <code>Activity</code>
     * @return true if the navigation drawer should be opened by default, false otherwise
     */
    public boolean shouldOpenNavigationDrawerAtStartup(Intent intent) {
        // Opens the drawer only when all three hold: the intent has no files the activity can
        // open, no files will be reloaded automatically (the setting is off or no files were
        // opened before), and the user is not logged in to the trackbook. With the setting on but
        // zero opened files, the drawer still opens. The cast requires the host activity to be
        // MainActivity.
        return !((MainActivity) getActivity()).canOpenFilesFromIntent(intent)
                && !(AppSettings.getInstance().mLoadLastOpenedFiles
                && AppState.getInstance().mFileBrowserActivity.mOpenedFiles.size() > 0)
                && !AppSettings.getInstance().isLoggedInTrackbook();
    }

    /**
     * Custom ListView's adapter for navigation drawer menu.
     */
    protected abstract class NavigationDrawerBaseAdapter extends ArrayAdapter<Integer> {

        /**
         * Row tints read once from theme attributes in the constructor: enabled marks the active
         * map type, disabled marks selectable rows that are not active, unavailable marks rows
         * that cannot be used.
         */
        protected int mColorMenuItemDisabled = 0;
        protected int mColorMenuItemEnabled = 0;
        protected int mColorMenuItemUnavailable = 0;

        public NavigationDrawerBaseAdapter(Context context, int layout, int textViewResourceId, Integer[] objects) {
            // With textViewResourceId given, ArrayAdapter writes the Integer's toString into that
            // TextView; getView overwrites it below.
            super(context, layout, textViewResourceId, objects);

            mColorMenuItemDisabled = AppSettings.getInstance().getColor(R.attr.menu_item_disabled);
            mColorMenuItemEnabled = AppSettings.getInstance().getColor(R.attr.menu_item_enabled);
            mColorMenuItemUnavailable = AppSettings.getInstance().getColor(R.attr.menu_item_unavailable);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base adapter inflates or reuses the row; the cast requires the row layout's root
            // to be a RelativeLayout.
            View view = super.getView(position, convertView, parent);

            RelativeLayout rl = (RelativeLayout) view;
            ImageView imageView = rl.findViewById(R.id.imageViewImage);
            TextView textView = rl.findViewById(R.id.textViewTitle);
            ImageView imageViewBottomDivider = rl.findViewById(R.id.imageViewBottomDivider);
            int resId = getItem(position);

            // Store the menu item's string resource id as tag
            textView.setTag(resId);

            // Replaces the numeric text set by ArrayAdapter with the localized string.
            textView.setText(getString(resId));

            // Terrain row: with no provider, or a provider that is not multiple, the row is tinted
            // unavailable and disabled. Otherwise it is enabled and gets the enabled tint only
            // when terrain is the current map type. Its divider is hidden, so no line separates it
            // from the satellite row that follows in the menu order.
            if (resId == R.string.main_activity_menu_map_type_terrain) {
                TMSProvider tmsProvider = AppSettings.getInstance().getTMSProvider();

                if (tmsProvider == null || !tmsProvider.isMultiple()) {
                    imageView.setColorFilter(mColorMenuItemUnavailable);
                    textView.setTextColor(mColorMenuItemUnavailable);
                    rl.setEnabled(false);
                } else {
                    if (AppSettings.getInstance().mTMSMapType == TMSMapType.TERRAIN) {
                        imageView.setColorFilter(mColorMenuItemEnabled);
                        textView.setTextColor(mColorMenuItemEnabled);
                    } else {
                        imageView.setColorFilter(mColorMenuItemDisabled);
                        textView.setTextColor(mColorMenuItemDisabled);
                    }
                    rl.setEnabled(true);
                }

                imageView.setImageResource(2131231610);
                imageViewBottomDivider.setVisibility(View.GONE);

            } else if (resId == R.string.main_activity_menu_map_type_satellite) {
                // Same rules as the terrain row, keyed to SATELLITE; this row shows its divider,
                // closing the map-type pair.
                TMSProvider tmsProvider = AppSettings.getInstance().getTMSProvider();

                if (tmsProvider == null || !tmsProvider.isMultiple()) {
                    imageView.setColorFilter(mColorMenuItemUnavailable);
                    textView.setTextColor(mColorMenuItemUnavailable);
                    rl.setEnabled(false);
                } else {
                    if (AppSettings.getInstance().mTMSMapType == TMSMapType.SATELLITE) {
                        imageView.setColorFilter(mColorMenuItemEnabled);
                        textView.setTextColor(mColorMenuItemEnabled);
                    } else {
                        imageView.setColorFilter(mColorMenuItemDisabled);
                        textView.setTextColor(mColorMenuItemDisabled);
                    }
                    rl.setEnabled(true);
                }

                imageView.setImageResource(2131231601);
                imageViewBottomDivider.setVisibility(View.VISIBLE);

            } else if (resId == R.string.main_activity_menu_pro_version) {
                // Pro-version row: always enabled, drawn in the disabled tint, with a visible
                // divider.
                imageView.setColorFilter(mColorMenuItemDisabled);
                imageView.setImageResource(2131231598);
                textView.setTextColor(mColorMenuItemDisabled);

                rl.setEnabled(true);

                imageViewBottomDivider.setVisibility(View.VISIBLE);

            } else if (resId == R.string.main_activity_menu_facebook_page) {
                // The next row is styled the same way but without a divider.
                imageView.setColorFilter(mColorMenuItemDisabled);
                imageView.setImageResource(2131231576);
                textView.setTextColor(mColorMenuItemDisabled);

                rl.setEnabled(true);

                imageViewBottomDivider.setVisibility(View.GONE);
            }

            // Rows that match no branch keep the icon, tint and enabled state their layout or
            // reused view already has.
            return view;
        }
    }
}
