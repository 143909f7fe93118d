/*
 * Keeps map and waypoint settings on top of AppBaseSettings: the tile and weather provider lists
 * with their selected ids, a map from waypoint symbol names to icon paths, and helpers that call
 * base-class overloads with default arguments. The Bundle-based setWaypointIcon reads its
 * arguments, finds the target waypoint through AppState and hands off to the lower-level overload.
 * That overload either rebinds a symbol's icon for all waypoints or gives one waypoint a custom
 * icon, then sets redraw flags on AppState activities. The availability updaters turn on providers
 * whose SKU is owned and report whether the selected provider was among them.
 */
package com.velsarel.android.app.gpxviewer.preference;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.OpenWeatherMapProvider;
import com.velsarel.android.app.gpxviewer.model.TMSProvider;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.util.FileSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentSkipListMap;

public class AppSettings extends AppBaseSettings {

    public static final OpenWeatherMapProvider[] OPENWEATHERMAP_PROVIDERS;

    /**
     * Parallel arrays in which one index describes one selectable map item, so all arrays must
     * keep the same length.
     */
    public static class MapItems {
        public int[] mIds;
        public Drawable[] mDrawables;
        public String[] mNames;
        public String[] mDescs;
        public int[] mSpeeds;
        public boolean[] mAvailable;
        public int mUsed;

        /**
         * Converts speed codes by position: codes 0, 1 and 2 each get their own drawable id, any
         * other code gets 0, so speeds {1, 7} give {second id, 0}; the result always has the
         * length of mSpeeds.
         */
        public int[] getSpeedResIds() {
            int[] resIds = new int[mSpeeds.length];
            int index = 0;
            for (int id : mSpeeds) {
                // connection speed icon drawable resource ids
                if (id == 0) {
                    resIds[index] = 2131231742;
                } else if (id == 1) {
                    resIds[index] = 2131231741;
                } else if (id == 2) {
                    resIds[index] = 2131231740;
                } else {
                    resIds[index] = 0;
                }
                index++;
            }

            return resIds;
        }
    }

    public ArrayList<TMSProvider> mTMSProviders;
    public int mTMSProviderId;
    public int mOpenWeatherMapProviderId;
    /**
     * Sorted concurrent map from symbol name to icon path, so reads and writes from different
     * threads need no extra locking and iteration follows name order.
     */
    public ConcurrentSkipListMap<String, String> mWaypointSymbolIcons;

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

    public interface OnSuccessWaypointListener {
        public void onSuccess(String symbolName);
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
