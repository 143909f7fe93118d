/*
 * Applies a toolbar action button's state to a menu item and works out that state from the loaded
 * tracks and the current settings. setToolbarActionButton asks getToolbarActionButtonStatus for
 * the status. It then sets enabled, visible, title and a tinted icon from the NAME_RES_ID and
 * IMAGE_PADDING_RES_ID maps of ToolbarActionButtonBase. The status method starts from the base
 * class result and overrides it for a fixed set of ids, so any id it does not list keeps the base
 * behaviour.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.ToolbarActionButtonStatus;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Util;

public class ToolbarActionButton extends ToolbarActionButtonBase {
    public static void setToolbarActionButton(ContextThemeWrapper themeWrapper, MenuItem menuItem,
                                              int actionButtonId) {
        ToolbarActionButtonStatus status = getToolbarActionButtonStatus(actionButtonId);

        // Only ACTION_UNAVAILABLE disables the item, and any negative id hides it. A hidden item
        // still gets its title and icon if its id is mapped.
        menuItem.setEnabled(status != ToolbarActionButtonStatus.ACTION_UNAVAILABLE);
        menuItem.setVisible(actionButtonId > -1);

        // Set sub menu item title
        if (NAME_RES_ID.containsKey(actionButtonId)) {
            menuItem.setTitle(NAME_RES_ID.get(actionButtonId));
        }

        Drawable menuIcon = null;

        // Load icon
        if (IMAGE_PADDING_RES_ID.containsKey(actionButtonId)) {
            menuIcon = themeWrapper.getDrawable(IMAGE_PADDING_RES_ID.get(actionButtonId));
        }

        // Set icon
        if (menuIcon != null) {
            // mutate gives this drawable its own state, so the colour filter below does not tint
            // other uses of the same resource.
            menuIcon.mutate();

            // A status other than the three handled below leaves the filter colour at 0.
            int color = 0;
            if (status == ToolbarActionButtonStatus.ACTION_AVAILABLE) {
                color = AppSettings.getInstance().getColor(R.attr.default_text_primary);

            } else if (status == ToolbarActionButtonStatus.ACTION_UNAVAILABLE) {
                color = AppSettings.getInstance().getColor(R.attr.menu_item_unavailable);

            } else if (status == ToolbarActionButtonStatus.ACTION_ENABLED) {
                color = AppSettings.getInstance().getColor(R.attr.menu_item_enabled);
            }
            Util.setColorFilter(menuIcon, color);

            menuItem.setIcon(menuIcon);
        }
    }

    public static ToolbarActionButtonStatus getToolbarActionButtonStatus(int actionButtonId) {
        // The base status is overwritten for the ids below and kept for every other id. With
        // exactly one track loaded, for example, id 3 becomes ACTION_AVAILABLE while ids 5, 6 and
        // 7 become ACTION_UNAVAILABLE.
        ToolbarActionButtonStatus status = ToolbarActionButtonBase.getToolbarActionButtonStatus(actionButtonId);

        // Buttons that need at least one track
        if (actionButtonId == 3) {
            if (AppState.getInstance().getAllTracksFiles().getTracksCount() > 0) {
                status = ToolbarActionButtonStatus.ACTION_AVAILABLE;
            } else {
                status = ToolbarActionButtonStatus.ACTION_UNAVAILABLE;
            }

        // Buttons that need at least one waypoint
        } else if (actionButtonId == 4) {
            if (AppState.getInstance().getAllTracksFiles().getWaypointsCount() > 0) {
                status = ToolbarActionButtonStatus.ACTION_AVAILABLE;
            } else {
                status = ToolbarActionButtonStatus.ACTION_UNAVAILABLE;
            }

        // Buttons that need more than one track
        } else if (actionButtonId == 5 ||
                   actionButtonId == 6 ||
                   actionButtonId == 7) {
            if (AppState.getInstance().getAllTracksFiles().getTracksCount() > 1) {
                status = ToolbarActionButtonStatus.ACTION_AVAILABLE;
            } else {
                status = ToolbarActionButtonStatus.ACTION_UNAVAILABLE;
            }

        // Toggle buttons reflecting the current settings
        } else if (actionButtonId == 13) {
            // These toggle ids never return ACTION_UNAVAILABLE; they only switch between enabled
            // and available as their setting changes.
            if (AppSettings.getInstance().mFollowGPSPosition) {
                status = ToolbarActionButtonStatus.ACTION_ENABLED;
            } else {
                status = ToolbarActionButtonStatus.ACTION_AVAILABLE;
            }

        } else if (actionButtonId == 14) {
            if (AppSettings.getInstance().mRotateMap) {
                status = ToolbarActionButtonStatus.ACTION_ENABLED;
            } else {
                status = ToolbarActionButtonStatus.ACTION_AVAILABLE;
            }

        } else if (actionButtonId == 15) {
            if (AppSettings.getInstance().mShowWaypoints) {
                status = ToolbarActionButtonStatus.ACTION_ENABLED;
            } else {
                status = ToolbarActionButtonStatus.ACTION_AVAILABLE;
            }

        }
        return status;
    }
}
