/*
 * Keeps the settings shared by every build of the app that survive a reset to defaults: when the
 * info and pro-version dialogs were last shown, whether the pro-version dialog has appeared, and
 * how often the trackbook info was shown. The constructor binds mPreferences.
 * setDefaultNonResetableSettingsBase puts zero and false into the fields, loadSettingsBase
 * overwrites them with stored values, and saveSettingsBase stages them in an editor the caller
 * owns. Several hooks are empty here, and two methods cast this to AppSettings, so the concrete
 * object must be an AppSettings.
 */
package com.velsarel.android.app.gpxviewer.preference;

import android.content.SharedPreferences;

import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.enumeration.TrackColorType;

import java.util.ArrayList;

import androidx.preference.PreferenceManager;

public abstract class AppBaseSettings
{
    /**
     * Held as a run of plus-separated integers rather than as key text; no method of this class
     * reads it.
     */
    public static final String BASE64_BILLING_PUBLIC_KEY =
        "1+5+5+14+5+38+13+2+14+43+39+61+36+39+37+11+117+59+124+14+13+29+9+10+13+13+3+" +
        "15+13+29+116+13+1+5+5+14+15+43+7+15+13+29+9+13+53+27+36+42+57+39+20+60+30+39+38+" +
        "37+61+14+5+103+41+103+29+121+56+41+62+127+14+56+9+22+126+61+3+32+6+24+33+21+47+38+" +
        "121+3+21+10+117+27+40+39+35+7+9+2+25+103+103+3+38+39+122+63+57+32+6+63+22+121+54+" +
        "22+26+28+127+29+7+53+5+124+40+25+103+33+2+21+122+6+2+42+31+13+33+120+54+15+62+37+" +
        "28+5+54+40+120+28+56+35+6+27+45+8+15+11+124+32+7+6+35+123+61+42+39+27+28+40+25+" +
        "63+59+61+54+27+20+61+45+30+125+127+123+10+9+121+0+45+25+9+99+11+47+57+0+39+22+2+26+" +
        "123+28+8+25+61+5+57+61+42+15+28+24+40+59+25+26+37+99+123+0+56+4+59+52+9+59+103+29+" +
        "2+15+46+40+121+30+63+10+26+45+103+43+41+59+45+7+103+117+15+46+54+27+13+24+116+40+" +
        "25+20+20+117+11+56+7+56+3+0+59+117+5+22+13+58+123+99+9+43+58+43+116+56+2+103+41+" +
        "46+37+47+24+116+2+127+28+38+7+41+30+5+45+14+35+116+31+21+103+14+58+33+10+14+59+" +
        "5+99+125+103+127+59+22+54+117+21+15+43+33+32+4+11+29+38+8+9+122+33+45+30+24+41+" +
        "2+26+6+61+0+60+46+52+127+41+4+31+126+25+31+32+60+10+103+26+13+22+54+117+117+6+" +
        "32+58+10+126+29+122+57+33+29+29+59+117+29+116+26+10+13+45+7+37+116+8+42+14+116+62+" +
        "8+13+25+0+117+34+121+2+8+59+5+8+13+29+13+14";

    /**
     * The %s is a format placeholder for a caller to fill; this class never formats it.
     */
    public static final String DEFAULT_SETTINGS_CONFIGURATION_FILE_NAME = "gpx_viewer%s_settings.cfg";

    /** Last time the trackbook info dialog was shown. */
    protected static final String SETTINGS_LAST_ON_INIT_TRACKBOOK_INFO_ACTIVITY_SHOW_DATE_MILLIS = "SETTINGS_LAST_ON_INIT_TRACKBOOK_INFO_ACTIVITY_SHOW_DATE_MILLIS";
    /** Did the "pro version available" dialog show before or not? */
    protected static final String SETTINGS_PRO_VERSION_DIALOG_SHOWED = "SETTINGS_PRO_VERSION_DIALOG_SHOWED";
    /** Last time the "pro version available" info dialog was shown. */
    protected static final String SETTINGS_LAST_ON_INIT_PRO_VERSION_ACTIVITY_SHOW_DATE_MILLIS = "SETTINGS_LAST_ON_INIT_PRO_VERSION_ACTIVITY_SHOW_DATE_MILLIS";
    /** Last time the second "pro version available" info dialog was shown. */
    protected static final String SETTINGS_LAST_ON_INIT_PRO_VERSION_ACTIVITY_SECOND_SHOW_DATE_MILLIS = "SETTINGS_LAST_ON_INIT_PRO_VERSION_ACTIVITY_SECOND_SHOW_DATE_MILLIS";
    /** Last time the Facebook info dialog was shown. */
    protected static final String SETTINGS_LAST_ON_INIT_FACEBOOK_INFO_ACTIVITY_SHOW_DATE_MILLIS = "SETTINGS_LAST_ON_INIT_FACEBOOK_INFO_ACTIVITY_SHOW_DATE_MILLIS";

    /** How many times the trackbook info has been shown */
    protected static final String SETTINGS_COUNT_ON_INIT_TRACKBOOK_INFO_SHOWN = "SETTINGS_COUNT_ON_INIT_TRACKBOOK_INFO_SHOWN";

    /**
     * Obtained once in the constructor and read by loadSettingsBase; saving goes through an editor
     * passed in by the caller instead.
     */
    protected SharedPreferences mPreferences = null;

    // -----------------------------------------------------------------
    // NOT RESETABLE SETTINGS
    // -----------------------------------------------------------------

    /** Last time the trackbook info dialog was shown. */
    public long mLastOnInitTrackbookInfoShowDateMillis;
    /** Did the "pro version available" dialog showed before or not? */
    public boolean mProVersionDialogShown;
    /** Last time the "pro version available" info dialog was shown. */
    public long mLastOnInitProVersionShowDateMillis;
    /** Last time the second "pro version available" info dialog was shown. */
    public long mLastOnInitProVersionSecondShowDateMillis;
    /** Last time the Facebook info dialog was shown. */
    public long mLastOnInitFacebookInfoShowDateMillis;
    /** Counter of trackbook info dialogs shown. */
    public long mCountOnInitTrackbookInfoShown;

    /**
     * MainApplication's context must already be available, because the preferences are looked up
     * from it at construction time.
     */
    public AppBaseSettings()
    {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
    }

    /**
     * Ignores trackColorType and always returns AppSettings.mTrackColors itself, not a copy, so
     * caller changes reach the settings; on any object that is not an AppSettings the cast throws
     * ClassCastException.
     */
    public ArrayList<Integer> getTrackColors(TrackColorType trackColorType)
    {
        return ((AppSettings) this).mTrackColors;
    }

    /**
     * Empty here: lastAppVersion is ignored and no stored value is migrated.
     */
    public void fixOldSettingsBase(int lastAppVersion)
    {

    }

    /**
     * Each getter gets the field's current value as its fallback, so a key missing from
     * preferences leaves that field as it was. For example, with nothing stored and
     * mCountOnInitTrackbookInfoShown already 3, it stays 3. Calling
     * setDefaultNonResetableSettingsBase first gives a fresh install zero and false.
     */
    public void loadSettingsBase()
    {
        mLastOnInitTrackbookInfoShowDateMillis = mPreferences.getLong(SETTINGS_LAST_ON_INIT_TRACKBOOK_INFO_ACTIVITY_SHOW_DATE_MILLIS, mLastOnInitTrackbookInfoShowDateMillis);

        mProVersionDialogShown = mPreferences.getBoolean(SETTINGS_PRO_VERSION_DIALOG_SHOWED, mProVersionDialogShown);
        mLastOnInitProVersionShowDateMillis = mPreferences.getLong(SETTINGS_LAST_ON_INIT_PRO_VERSION_ACTIVITY_SHOW_DATE_MILLIS, mLastOnInitProVersionShowDateMillis);
        mLastOnInitProVersionSecondShowDateMillis = mPreferences.getLong(SETTINGS_LAST_ON_INIT_PRO_VERSION_ACTIVITY_SECOND_SHOW_DATE_MILLIS, mLastOnInitProVersionSecondShowDateMillis);
        mLastOnInitFacebookInfoShowDateMillis = mPreferences.getLong(SETTINGS_LAST_ON_INIT_FACEBOOK_INFO_ACTIVITY_SHOW_DATE_MILLIS, mLastOnInitFacebookInfoShowDateMillis);

        mCountOnInitTrackbookInfoShown = mPreferences.getLong(SETTINGS_COUNT_ON_INIT_TRACKBOOK_INFO_SHOWN, mCountOnInitTrackbookInfoShown);
    }

    /**
     * Empty, so a reset to defaults leaves the dialog timestamps, flag and counter untouched.
     */
    public void resetSettingsToDefaultBase()
    {

    }

    /**
     * Ignores trackColorType and hands the whole reset to AppSettings.resetTrackColorsToDefault;
     * the cast throws ClassCastException on any other subclass.
     */
    public void resetTrackColorsToDefaultBase(TrackColorType trackColorType)
    {
        ((AppSettings) this).resetTrackColorsToDefault();
    }

    /**
     * Only stages values in settingsEditor; nothing is committed or applied here, so the caller
     * must finish the edit. Keys and types match loadSettingsBase one for one, and a new field
     * needs a line in both or it will not round-trip.
     */
    public void saveSettingsBase(SharedPreferences.Editor settingsEditor)
    {
        settingsEditor.putLong(SETTINGS_LAST_ON_INIT_TRACKBOOK_INFO_ACTIVITY_SHOW_DATE_MILLIS, mLastOnInitTrackbookInfoShowDateMillis);

        settingsEditor.putBoolean(SETTINGS_PRO_VERSION_DIALOG_SHOWED, mProVersionDialogShown);
        settingsEditor.putLong(SETTINGS_LAST_ON_INIT_PRO_VERSION_ACTIVITY_SHOW_DATE_MILLIS, mLastOnInitProVersionShowDateMillis);
        settingsEditor.putLong(SETTINGS_LAST_ON_INIT_PRO_VERSION_ACTIVITY_SECOND_SHOW_DATE_MILLIS, mLastOnInitProVersionSecondShowDateMillis);
        settingsEditor.putLong(SETTINGS_LAST_ON_INIT_FACEBOOK_INFO_ACTIVITY_SHOW_DATE_MILLIS, mLastOnInitFacebookInfoShowDateMillis);

        settingsEditor.putLong(SETTINGS_COUNT_ON_INIT_TRACKBOOK_INFO_SHOWN, mCountOnInitTrackbookInfoShown);
    }

    /**
     * After this, a load from empty preferences leaves all five timestamps and the counter at zero
     * and the flag false.
     */
    public void setDefaultNonResetableSettingsBase()
    {
        // Setup defaults for potentially NOT resetable settings
        mLastOnInitTrackbookInfoShowDateMillis = 0;

        mProVersionDialogShown = false;
        mLastOnInitProVersionShowDateMillis = 0;
        mLastOnInitProVersionSecondShowDateMillis = 0;
        mLastOnInitFacebookInfoShowDateMillis = 0;

        mCountOnInitTrackbookInfoShown = 0;
    }

    /**
     * Empty here; the non-resetable fields get their defaults from
     * setDefaultNonResetableSettingsBase instead.
     */
    public void setDefaultSettingsBase()
    {

    }

    /**
     * Appends ten entries, seven -1 followed by 10, 0 and 18, without clearing the list first, so
     * any entries already present stay ahead of them; pass an empty list to get exactly these at
     * indices 0 to 9.
     */
    public void setDefaultToolbarActionButtonsBase(ArrayList<Integer> actions)
    {
        actions.add(-1);
        actions.add(-1);
        actions.add(-1);
        actions.add(-1);
        actions.add(-1);
        actions.add(-1);
        actions.add(-1);
        actions.add(10);
        actions.add(0);
        actions.add(18);
    }
}
