/*
 * Holds the app's settings as public fields on top of AppBaseSettings and turns them into what
 * screens need: the TMS and WMS map provider lists for the picker dialog, theme objects and style
 * ids, track and data-line colors, provider names and directory paths. The provider lists come
 * back as MapItems, a set of parallel arrays whose last slot is always a "none" entry with id -1,
 * and whose mUsed is the index of the provider currently selected. importSettingsFromFile replaces
 * every stored preference with the contents of a serialized map, then rebuilds the fields through
 * setDefaultSettings followed by loadSettings. Several methods read fields through getInstance()
 * rather than this, so they reflect the shared instance.
 */
package com.velsarel.android.app.gpxviewer.preference;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.enumeration.ElevationChangeUnits;
import com.velsarel.android.app.gpxviewer.enumeration.ElevationUnits;
import com.velsarel.android.app.gpxviewer.enumeration.SpeedUnits;
import com.velsarel.android.app.gpxviewer.enumeration.TemperatureUnits;
import com.velsarel.android.app.gpxviewer.enumeration.ThemeType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackColorType;
import com.velsarel.android.app.gpxviewer.enumeration.WaypointNotificationVoiceNotificationType;
import com.velsarel.android.app.gpxviewer.model.CustomTMSProvider;
import com.velsarel.android.app.gpxviewer.model.TMSProvider;
import com.velsarel.android.app.gpxviewer.model.WMSProvider;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.wrapper.RequestPermissionsWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

public class AppSettings extends AppBaseSettings
{
    public String mTracksDir;
    public String mScreenshotsDir;

    /**
     * Id of the chosen WMS provider, matched against WMSProvider.mId; -1 selects the "none" item
     * in getWMSProviderItems.
     */
    public int mWMSProviderId;
    /**
     * Row index into DEFAULT_TRACK_LINE_DATA_COLORS, so only 0 (6 colors) or 1 (12 colors) is
     * valid; any other value makes getTrackLineDataColors throw ArrayIndexOutOfBoundsException.
     */
    public int mTrackLineDataGradientNumColors;
    /**
     * getTrackColor cycles through these colors by track number modulo the list size.
     */
    public ArrayList<Integer> mTrackColors;
    public ArrayList<Integer> mToolbarActionButtons;
    public WaypointNotificationVoiceNotificationType mWaypointNotificationVoiceNotificationType;
    public ConcurrentSkipListMap<String, String> mWaypointSymbolIcons;

    /**
     * Only DARK selects the dark styles; every other value selects the light styles in getTheme
     * and getThemeId.
     */
    public ThemeType mTheme;

    public ElevationUnits mElevationUnits;

    public ElevationChangeUnits mElevationChangeUnits;

    public SpeedUnits mSpeedUnits;

    public TemperatureUnits mTemperatureUnits;

    /**
     * Id of the chosen TMS provider; -1 means no base map and selects the final "none" item of
     * getTMSProviderItems.
     */
    public int mTMSProviderId;
    public ArrayList<TMSProvider> mTMSProviders;
    public ArrayList<WMSProvider> mWMSProviders;

    /**
     * Themes are cached behind weak references so the GC can reclaim them; there is one slot per
     * style, so switching mTheme never reuses a theme built for the other type.
     */
    private WeakReference<Resources.Theme> mCachedMainActivityThemeDark = null;
    private WeakReference<Resources.Theme> mCachedMainActivityThemeLight = null;
    private WeakReference<Resources.Theme> mCachedAppBaseThemeDark = null;
    private WeakReference<Resources.Theme> mCachedAppBaseThemeLight = null;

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
     * Holder for currently available map service items (by ids) for the map provider settings dialog.
     */
    public static class MapItems
    {
        /**
         * All arrays are parallel and indexed by list position, so entry i of every array
         * describes the same provider.
         */
        public int[] mIds;
        public String[] mNames;
        public String[] mDescs;
        public Drawable[] mDrawables;
        public boolean[] mAvailable;
        public int[] mSpeeds;
        /**
         * Index of the currently selected item, or -1 if the stored provider id matches no entry.
         */
        public int mUsed;

        public int[] getSpeedResIds()
        {
            // Produces a badge resource id per item; speeds 0, 1 and 2 each map to a drawable id,
            // and any other value, including the -1 used for custom and "none" items, maps to 0,
            // meaning no badge.
            int[] speedResIds = new int[mSpeeds.length];

            for (int i = 0; i < speedResIds.length; i++)
            {
                // Speed badge drawable resource ids
                switch (mSpeeds[i])
                {
                    case 0:
                        speedResIds[i] = 2131231742;
                        break;
                    case 1:
                        speedResIds[i] = 2131231741;
                        break;
                    case 2:
                        speedResIds[i] = 2131231740;
                        break;
                    default:
                        speedResIds[i] = 0;
                }
            }

            return speedResIds;
        }
    }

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
                    if (mCachedMainActivityThemeDark == null || mCachedMainActivityThemeDark.get() == null)
                    {
                        mCachedMainActivityThemeDark = new WeakReference<>(new ContextThemeWrapper(contextThemeWrapper, R.style.MainActivityTheme).getTheme());
                    }

                    return mCachedMainActivityThemeDark.get();
                }
                else
                {
                    if (mCachedMainActivityThemeLight == null || mCachedMainActivityThemeLight.get() == null)
                    {
                        mCachedMainActivityThemeLight = new WeakReference<>(new ContextThemeWrapper(contextThemeWrapper, R.style.MainActivityThemeLight).getTheme());
                    }

                    return mCachedMainActivityThemeLight.get();
                }
            }
            default:
            {
                if (mTheme == ThemeType.DARK)
                {
                    if (mCachedAppBaseThemeDark == null || mCachedAppBaseThemeDark.get() == null)
                    {
                        mCachedAppBaseThemeDark = new WeakReference<>(new ContextThemeWrapper(contextThemeWrapper, R.style.AppBaseTheme).getTheme());
                    }

                    return mCachedAppBaseThemeDark.get();
                }
                else
                {
                    if (mCachedAppBaseThemeLight == null || mCachedAppBaseThemeLight.get() == null)
                    {
                        mCachedAppBaseThemeLight = new WeakReference<>(new ContextThemeWrapper(contextThemeWrapper, R.style.AppBaseThemeLight).getTheme());
                    }

                    return mCachedAppBaseThemeLight.get();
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
     * All possible default variations of track data line colors for track data line
     * (see {@link com.velsarel.android.app.gpxviewer.preference.AppSettings#mTrackLineDataGradientNumColors}).
     */
    public final static int DEFAULT_TRACK_LINE_DATA_COLORS[][] =
    {
        {
            Color.RED, 0xFFFF7F00, 0xFFFFFF00, Color.GREEN, Color.BLUE, 0xFFFF38E5
        },
        {
            0xFF880000, Color.RED, 0xFFFF7F00, 0xFFFFFF00, 0xFF8AFF00, Color.GREEN,
            0xFF00FF78, 0xFF00FFFF, 0xFF00BAFF, Color.BLUE, 0xFF8B62FD, 0xFFFF38E5
        }
    };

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

        try
        {
            input = new ObjectInputStream(new FileInputStream(importFile))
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
}
