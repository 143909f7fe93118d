/*
 * Holds app-wide settings (interface language and theme) as a single cached instance, plus static
 * helpers that turn stored language codes such as "pt-rBR" into a Locale, labels and flag resource
 * names. getLocale is the shared parser behind the description and display-name methods. The
 * *ForLocale methods read string resources in a chosen locale without changing the caller's
 * context.
 */
package com.velsarel.android.app.gpxviewer.preference;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.enumeration.ThemeType;
import com.velsarel.android.app.gpxviewer.util.Text;
import java.util.Locale;
import java.util.Map;

public class AppSettings extends AppBaseSettings {

    /** Default color name and color value in print mode */
    public static final Map<String, Integer> DEFAULT_COLOR_NAMES_PRINT;

    /**
     * Cached singleton returned by getInstance once it is non-null.
     */
    private static AppSettings mInstance;

    public ThemeType mTheme;
    /**
     * Empty string means the system language; otherwise a resource-style code such as "zh-rCN" or
     * "pt-rBR".
     */
    public String mLanguage;

    /**
     * Resolves attrId against the base app theme. When the attribute does not point to a resource
     * (resourceId is 0), the attribute id itself is returned.
     */
    private int getColorResId(Context context, int attrId) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getTheme(context, AppTheme.APP_BASE);
        theme.resolveAttribute(attrId, typedValue, true);
        int colorRes = typedValue.resourceId;
        if (colorRes == 0) {
            colorRes = attrId; // no resource found, fall back to the given id
        }
        return colorRes;
    }

    /**
     * Linear reverse lookup over the map that returns the first key, in map iteration order, whose
     * color equals the given int, or null when no entry matches.
     */
    public static String getDefaultColorNamePrint(int color) {
        for (String key : DEFAULT_COLOR_NAMES_PRINT.keySet()) {
            if (DEFAULT_COLOR_NAMES_PRINT.get(key).equals(color)) {
                return key;
            }
        }
        return null;
    }

    /**
     * Returns the cached instance when one exists; otherwise createInstance builds the result.
     */
    public static AppSettings getInstance() {
        if (mInstance != null) {
            return mInstance;
        }
        return createInstance();
    }

    /**
     * English label for settings lists. For example, "pt-rBR" gives the locale pt/BR, which
     * becomes "Portuguese BR"; the Chinese variants get a "Simplified"/"Traditional" prefix.
     */
    public static String getLanguageDescription(String language) {
        if (language.equals("")) {
            return "";
        }

        Locale locale = getLocale(language);
        if (language.equals("zh-rCN")) { // simplified chinese
            return "Simplified " + locale.getDisplayLanguage(Locale.ENGLISH);
        } else if (language.equals("zh-rTW")) { // traditional chinese
            return "Traditional " + locale.getDisplayLanguage(Locale.ENGLISH);
        } else {
            return Text.capitalizeFirstLetter(locale.getDisplayLanguage(Locale.ENGLISH))
                    + (!locale.getCountry().equals("") ? " " + locale.getCountry() : "");
        }
    }

    /**
     * Same as the English label, but each language is named in its own locale, so "de" gives
     * "Deutsch".
     */
    public static String getLanguageDisplayName(ContextThemeWrapper context, String language) {
        if (language.equals("")) { // system language
            return context.getString(R.string.other_system_language);
        }

        Locale locale = getLocale(language);
        if (language.equals("zh-rCN")) { // simplified chinese
            return "\u7b80\u4f53" + locale.getDisplayLanguage(locale);
        } else if (language.equals("zh-rTW")) { // traditional chinese
            return "\u7e41\u9ad4" + locale.getDisplayLanguage(locale);
        } else {
            return Text.capitalizeFirstLetter(locale.getDisplayLanguage(locale))
                    + (!locale.getCountry().equals("") ? " " + locale.getCountry() : "");
        }
    }

    public static String getLanguageFlag(String language) {
        if (language.equals("")) { // system language
            return "";
        }

        // For example, "pt-rBR" is lowercased to "pt-rbr" and then becomes "flag_pt_rbr".
        return "flag_" + language.toLowerCase(Locale.ENGLISH).replaceAll("-", "_");
    }

    public static Locale getLocale(String language) {
        Locale locale;
        if (language.equals("zh-rCN")) { // simplified chinese
            locale = Locale.SIMPLIFIED_CHINESE;
        } else if (language.equals("zh-rTW")) { // traditional chinese
            locale = Locale.TRADITIONAL_CHINESE;
        } else {
            // Splits on the Android qualifier marker "-r": "pt-rBR" gives ["pt", "BR"], and "en"
            // gives ["en"] with an empty country.
            String[] parts = language.split("-r");
            String languageCode = parts[0];
            String country = parts.length > 1 ? parts[1] : "";
            locale = new Locale(languageCode, country);
        }
        return locale;
    }

    public static String getQuantityStringForLocale(Context context, int resId, int quantity, Locale locale) {
        // Copies the configuration so that setting the locale leaves the context's own
        // configuration untouched. A new context is created on every call.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration).getResources()
                .getQuantityString(resId, quantity);
    }

    public static String[] getStringArrayForLocale(Context context, int resId, Locale locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration).getResources()
                .getStringArray(resId);
    }

    public static String getStringForLocale(Context context, int resId, Locale locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration).getResources()
                .getString(resId);
    }

    private void loadLanguageAndTheme() {
        mLanguage = mPreferences.getString("SETTINGS_USER_INTERFACE_LANGUAGE", "");
        // The theme is stored as an enum ordinal, with 0 as the default for the first constant. A
        // stored value outside the range of ThemeType.values() throws
        // ArrayIndexOutOfBoundsException.
        mTheme = ThemeType.values()[mPreferences.getInt("SETTINGS_USER_INTERFACE_THEME", 0)];
    }

}
