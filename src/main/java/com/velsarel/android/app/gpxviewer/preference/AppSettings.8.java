/*
 * Holds the app's user-configurable settings as public fields and adds helpers that read, edit and
 * present them in dialogs and pickers. Bit-field settings (map gestures, map buttons, track
 * smoothing) are decoded against string-array resources whose last entry is kept apart for the
 * "nothing selected" case. Map providers are looked up by id: tile and WMS providers in editable
 * lists, weather layers in a static table, and MapItems turns the weather table into parallel
 * arrays for a picker with one extra "none" row. Waypoint icon editing removes any earlier icon
 * dialog and opens one of three dialog fragments. Renaming a symbol moves its icon mapping to the
 * new name and sets redraw flags on activities held by AppState.
 */
package com.velsarel.android.app.gpxviewer.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserFilterType;
import com.velsarel.android.app.gpxviewer.enumeration.OffTrackWarningVoiceNotificationType;
import com.velsarel.android.app.gpxviewer.enumeration.OrientationLock;
import com.velsarel.android.app.gpxviewer.fragment.FileBrowserFragment;
import com.velsarel.android.app.gpxviewer.fragment.LibraryMarkerIconsFragment;
import com.velsarel.android.app.gpxviewer.fragment.LinkedImagesFragment;
import com.velsarel.android.app.gpxviewer.model.CustomTMSProvider;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.OpenWeatherMapProvider;
import com.velsarel.android.app.gpxviewer.model.TMSProvider;
import com.velsarel.android.app.gpxviewer.model.WMSProvider;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentSkipListMap;

import unnamed.FragmentTransactionHelper;

public class AppSettings extends AppBaseSettings
{
    // General
    public OrientationLock mOrientationLock;
    /**
     * Bit field: when bit i is set, entry i of R.array.map_gestures counts as enabled. The
     * getEnableMapGestures helpers below decode it.
     */
    public int mEnableMapGestures;

    /**
     * Read through getLanguage, which may return a pending language instead of this value.
     */
    public String mLanguage;

    // Controls
    public int mShowMapButtons;

    // Controls - off-track warning
    public OffTrackWarningVoiceNotificationType mOffTrackWarningVoiceNotificationType;

    // Track data
    public int mSmoothTrackData;

    // Waypoints
    public ConcurrentSkipListMap<String, String> mWaypointSymbolIcons;

    // Map
    public ArrayList<WMSProvider> mWMSProviders;

    /**
     * Holds both custom and default tile providers in one list. getCustomTMSProviders and
     * getDefaultTMSProviders split it by class, and lookups match on mId.
     */
    public ArrayList<TMSProvider> mTMSProviders;

    /**
     * Resolved by getTMSProvider. If no provider in the list has this id, that method returns
     * null.
     */
    public int mTMSProviderId;

    // Map - weather
    public int mOpenWeatherMapProviderId;

    /**
     * Fixed table of weather layers, searched by mId. Elsewhere an mOpenWeatherMapProviderId of -1
     * means no weather layer.
     */
    public static final OpenWeatherMapProvider[] OPENWEATHERMAP_PROVIDERS;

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
        FragmentTransaction fragmentTransaction = FragmentTransactionHelper.createTransaction(fragmentManager, fragmentManager);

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

        fragmentTransaction.commit();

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
     * stream cannot be created or written. Errors on flush or close are ignored and still return
     * true. Closing the object stream also closes outStream, except when the constructor throws,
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
}
