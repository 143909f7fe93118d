/*
 * Converts measurements stored in base units (meters, meters per second, degrees of incline,
 * Celsius, millimeters, milliseconds) into the units chosen in AppSettings and formats them as
 * locale-aware strings with unit labels. It also parses user-entered coordinates and ISO time
 * strings back into values. A single lazily created Unit instance holds the label arrays, which
 * reloadUnits fills with localized resource strings, and each getCurrent...UnitsShort/Long getter
 * indexes its array by the ordinal of the matching AppSettings enum. The static format methods
 * share one shape: boolean or precision overloads pick a printf pattern, then fall through to the
 * String-and-Locale overload, which appends the current short label when showUnits is set.
 * Distance is the one quantity whose unit also depends on magnitude, resolved by
 * resolveDistanceUnits, and time display picks a zone in getTimeZone, builds a locale pattern in
 * getPattern and prints with Joda-Time.
 */
package com.velsarel.android.app.gpxviewer.preference;

import android.content.Context;
import android.view.ContextThemeWrapper;

import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.CoordinateType;
import com.velsarel.android.app.gpxviewer.enumeration.CoordinateTypeLatLngElements;
import com.velsarel.android.app.gpxviewer.enumeration.CoordinateTypeLatLngFormat;
import com.velsarel.android.app.gpxviewer.enumeration.DistanceUnits;
import com.velsarel.android.app.gpxviewer.enumeration.ElevationChangeUnits;
import com.velsarel.android.app.gpxviewer.enumeration.ElevationUnits;
import com.velsarel.android.app.gpxviewer.enumeration.PrecipitationUnits;
import com.velsarel.android.app.gpxviewer.enumeration.SpeedUnits;
import com.velsarel.android.app.gpxviewer.enumeration.TemperatureUnits;
import com.velsarel.android.app.gpxviewer.enumeration.TimeZoneType;
import com.velsarel.android.app.gpxviewer.model.TrackPoint;
import com.velsarel.android.app.gpxviewer.util.Text;
import com.velsarel.android.app.gpxviewer.util.TimezoneMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.ISODateTimeFormat;

import uk.me.jstott.jcoord.MGRSRef;
import uk.me.jstott.jcoord.UTMRef;

/**
 * Holds mutable label arrays as public instance fields, while nearly all conversion and formatting
 * is static. The static format methods reach the labels through getInstance, so they print
 * whatever strings the shared instance currently holds.
 */
public class Unit {


    /**
     * The shared instance. It is null until the first getInstance call and again after
     * destroyInstance, after which a new instance starts with the English defaults below until
     * reloadUnits runs.
     */
    private static Unit mInstance = null;

    /**
     * Entry i must label the DistanceUnits constant whose ordinal is i, because the getters index
     * by ordinal. The order here, in mDistanceUnitsLong, in reloadUnits and in the enum must
     * therefore stay the same.
     */
    public String[] mDistanceUnitsShort = {
            "m/km",
            "ft/mi",
            "yd/mi",
            "m/nmi",
            "m",
            "km",
            "mi",
            "nmi",
            "ft",
            "yd",
    };

    /**
     * Long form of the same ten entries, in the same order as mDistanceUnitsShort.
     * getCurrentDistanceUnitsLong reads it by the configured setting's ordinal.
     */
    public String[] mDistanceUnitsLong = {
            "Metric (m/km)",
            "Imperial (ft/mi)",
            "Imperial (yd/mi)",
            "Nautical (m/nmi)",
            "Meters (m)",
            "Kilometers (km)",
            "Miles (mi)",
            "Nautical miles (nmi)",
            "Feets (ft)",
            "Yards (yd)",
    };

    /**
     * Indexed by ElevationUnits ordinal, with meters then feet, matching the two cases that
     * convertMetersToCurrentElevationUnits handles.
     */
    public String[] mElevationUnitsShort = {
            "m",
            "ft"
    };

    public String[] mElevationUnitsLong = {
            "Meters (m)",
            "Feets (ft)"
    };

    /**
     * Indexed by ElevationChangeUnits ordinal: angle of incline in degrees first, slope percent
     * second.
     */
    public String[] mElevationChangeUnitsShort = {
            "°",
            "%"
    };

    public String[] mElevationChangeUnitsLong = {
            "Angle of incline (°)",
            "Percent of a slope (%)"
    };

    /**
     * Only one unit exists, so getCurrentSpeedChangeUnitsShort always reads index 0 and never
     * consults the settings.
     */
    public String[] mSpeedChangeUnitsShort = {
            "m/s^2"
    };

    public String[] mSpeedChangeUnitsLong = {
            "Acceleration (m/s^2)"
    };

    /**
     * Indexed by SpeedUnits ordinal, so the order must match the four branches in the speed
     * converters.
     */
    public String[] mSpeedUnitsShort = {
            "m/s",
            "km/h",
            "mph",
            "kn"
    };

    public String[] mSpeedUnitsLong = {
            "Meters per second (m/s)",
            "Kilometers per hour (km/h)",
            "Miles per hour (mph)",
            "Knots (kn)"
    };

    /**
     * Indexed by TemperatureUnits ordinal, Celsius then Fahrenheit.
     */
    public String[] mTemperatureUnitsShort = {
            "°C",
            "°F"
    };

    public String[] mTemperatureUnitsLong = {
            "Degrees Celsius (°C)",
            "Degrees Fahrenheit (°F)"
    };

    /**
     * Cadence, heart rate, power, percentage and pressure each have a single unit. Their getters
     * always read index 0 and their converters return the input unchanged.
     */
    public String[] mCadenceUnitsShort = {
            "rpm"
    };

    public String[] mCadenceUnitsLong = {
            "Revolutions per minute (rpm)"
    };

    public String[] mHeartrateUnitsShort = {
            "bpm"
    };

    public String[] mHeartrateUnitsLong = {
            "Beats per minute (bpm)"
    };

    public String[] mPowerUnitsShort = {
            "W"
    };

    public String[] mPowerUnitsLong = {
            "Watts (W)"
    };

    public String[] mPercentageUnitsShort = {
            "%"
    };

    public String[] mPercentageUnitsLong = {
            "Percent (%)"
    };

    public String[] mPressureUnitsShort = {
            "hPa"
    };

    public String[] mPressureUnitsLong = {
            "Hectopascals (hPa)"
    };

    /**
     * Indexed by PrecipitationUnits ordinal, millimeters then inches.
     */
    public String[] mPrecipitationUnitsShort = {
            "mm",
            "inch"
    };

    public String[] mPrecipitationUnitsLong = {
            "Millimeters (mm)",
            "Inches (inch)"
    };

    /**
     * Indexed by CoordinateType ordinal. reloadUnits replaces the whole array with a resource
     * array, so after that its length comes from resources.
     */
    public String[] mCoordinateTypes = {
            "Lat/Long",
            "MGRS",
            "UTM",
    };

    /**
     * Indexed by TimeZoneType ordinal; reloadUnits also replaces it wholesale from a resource
     * array.
     */
    public String[] mTimeZoneSettings = {
            "UTC Time Zone",
            "System Time Zone",
            "Track/route/waypoint local Time Zone",
    };

    public static final float MIN_DISTANCE_MARKERS_DISTANCE_METERS = 0.1f;

    /**
     * Binary multiples of 1024, 1024² and 1024³ bytes, which formatFileSize divides by to pick kB,
     * MB or GB.
     */
    public static final float FILE_SIZE_KB_DIVIDER = 1024f;
    public static final String FILE_SIZE_KB_STRING = "kB";
    public static final float FILE_SIZE_MB_DIVIDER = 1048576f;
    public static final String FILE_SIZE_MB_STRING = "MB";
    public static final float FILE_SIZE_GB_DIVIDER = 1073741824f;
    public static final String FILE_SIZE_GB_STRING = "GB";

    public static final float MIN_MAX_SPEEDOMETER_SPEED = 1f;


    private Unit() {
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards. Callers that
     * need localized labels must also call reloadUnits, because creation only sets the English
     * defaults.
     */
    public static Unit getInstance() {
        if (mInstance != null) {
            return mInstance;
        }
        return createInstance();
    }

    private static Unit createInstance() {
        mInstance = new Unit();
        return mInstance;
    }

    /**
     * Drops the shared instance, so the next getInstance starts over with default labels until
     * reloadUnits is called again.
     */
    public static void destroyInstance() {
        mInstance = null;
    }

    /**
     * Overwrites each label in place with the string from the given context's resources, so the
     * labels follow that context's locale. Fixed-size arrays keep their length, while the
     * coordinate-type and time-zone arrays are swapped for resource arrays. Every format method
     * that shows units depends on this having run; otherwise it prints the English defaults.
     */
    public void reloadUnits(ContextThemeWrapper context) {
        mDistanceUnitsShort[0] = context.getString(R.string.units_distance_short_metric_m_km);
        mDistanceUnitsShort[1] = context.getString(R.string.units_distance_short_imperial_ft_mi);
        mDistanceUnitsShort[2] = context.getString(R.string.units_distance_short_imperial_yd_mi);
        mDistanceUnitsShort[3] = context.getString(R.string.units_distance_short_nautical_m_nmi);
        mDistanceUnitsShort[4] = context.getString(R.string.units_distance_short_meters);
        mDistanceUnitsShort[5] = context.getString(R.string.units_distance_short_kilometers);
        mDistanceUnitsShort[6] = context.getString(R.string.units_distance_short_miles);
        mDistanceUnitsShort[7] = context.getString(R.string.units_distance_short_nautical_miles);
        mDistanceUnitsShort[8] = context.getString(R.string.units_distance_short_feet);
        mDistanceUnitsShort[9] = context.getString(R.string.units_distance_short_yards);

        mDistanceUnitsLong[0] = context.getString(R.string.units_distance_long_metric_m_km);
        mDistanceUnitsLong[1] = context.getString(R.string.units_distance_long_imperial_ft_mi);
        mDistanceUnitsLong[2] = context.getString(R.string.units_distance_long_imperial_yd_mi);
        mDistanceUnitsLong[3] = context.getString(R.string.units_distance_long_nautical_m_nmi);
        mDistanceUnitsLong[4] = context.getString(R.string.units_distance_long_meters);
        mDistanceUnitsLong[5] = context.getString(R.string.units_distance_long_kilometers);
        mDistanceUnitsLong[6] = context.getString(R.string.units_distance_long_miles);
        mDistanceUnitsLong[7] = context.getString(R.string.units_distance_long_nautical_miles);
        mDistanceUnitsLong[8] = context.getString(R.string.units_distance_long_feet);
        mDistanceUnitsLong[9] = context.getString(R.string.units_distance_long_yards);

        mElevationUnitsShort[0] = context.getString(R.string.units_elevation_short_meters);
        mElevationUnitsShort[1] = context.getString(R.string.units_elevation_short_feet);

        mElevationUnitsLong[0] = context.getString(R.string.units_elevation_long_meters);
        mElevationUnitsLong[1] = context.getString(R.string.units_elevation_long_feet);

        mSpeedUnitsShort[0] = context.getString(R.string.units_speed_short_meters_per_second);
        mSpeedUnitsShort[1] = context.getString(R.string.units_speed_short_kilometers_per_hour);
        mSpeedUnitsShort[2] = context.getString(R.string.units_speed_short_miles_per_hour);
        mSpeedUnitsShort[3] = context.getString(R.string.units_speed_short_knots);

        mSpeedUnitsLong[0] = context.getString(R.string.units_speed_long_meters_per_second);
        mSpeedUnitsLong[1] = context.getString(R.string.units_speed_long_kilometers_per_hour);
        mSpeedUnitsLong[2] = context.getString(R.string.units_speed_long_miles_per_hour);
        mSpeedUnitsLong[3] = context.getString(R.string.units_speed_long_knots);

        mElevationChangeUnitsShort[0] = context.getString(R.string.units_elevation_change_short_angle_of_incline);
        mElevationChangeUnitsShort[1] = context.getString(R.string.units_elevation_change_short_percent_of_slope);

        mElevationChangeUnitsLong[0] = context.getString(R.string.units_elevation_change_long_angle_of_incline);
        mElevationChangeUnitsLong[1] = context.getString(R.string.units_elevation_change_long_percent_of_slope);

        mSpeedChangeUnitsShort[0] = context.getString(R.string.units_speed_change_short_acceleration);

        mSpeedChangeUnitsLong[0] = context.getString(R.string.units_speed_change_long_acceleration);

        mTemperatureUnitsShort[0] = context.getString(R.string.units_temperature_short_celsius);
        mTemperatureUnitsShort[1] = context.getString(R.string.units_temperature_short_fahrenheit);

        mTemperatureUnitsLong[0] = context.getString(R.string.units_temperature_long_celsius);
        mTemperatureUnitsLong[1] = context.getString(R.string.units_temperature_long_fahrenheit);

        mCadenceUnitsShort[0] = context.getString(R.string.units_cadence_short_rpm);

        mCadenceUnitsLong[0] = context.getString(R.string.units_cadence_long_rpm);

        mHeartrateUnitsShort[0] = context.getString(R.string.units_heartrate_short_bpm);

        mHeartrateUnitsLong[0] = context.getString(R.string.units_heartrate_long_bpm);

        mPowerUnitsShort[0] = context.getString(R.string.units_power_short_watts);

        mPowerUnitsLong[0] = context.getString(R.string.units_power_long_watts);

        mPercentageUnitsShort[0] = context.getString(R.string.units_percentage_short_percent);

        mPercentageUnitsLong[0] = context.getString(R.string.units_percentage_long_percent);

        mPressureUnitsShort[0] = context.getString(R.string.units_pressure_short_hectopascals);

        mPressureUnitsLong[0] = context.getString(R.string.units_pressure_long_hectopascals);

        mPrecipitationUnitsShort[0] = context.getString(R.string.units_precipitation_short_millimeters);
        mPrecipitationUnitsShort[1] = context.getString(R.string.units_precipitation_short_inches);

        mPrecipitationUnitsLong[0] = context.getString(R.string.units_precipitation_long_millimeters);
        mPrecipitationUnitsLong[1] = context.getString(R.string.units_precipitation_long_inches);

        // Unlike the element assignments above, this replaces the array object. A caller still
        // holding the previous array reference keeps the previous strings.
        mCoordinateTypes = context.getResources().getStringArray(R.array.coordinate_types);

        mTimeZoneSettings = context.getResources().getStringArray(R.array.time_zones);
    }

    /**
     * Returns the label of the configured setting itself, e.g. "m/km" for the combined metric
     * setting, not the unit a particular value is shown in. Use the float overload for that.
     */
    public String getCurrentDistanceUnitsShort() {
        return mDistanceUnitsShort[AppSettings.getInstance().mDistanceUnits.ordinal()];
    }

    /**
     * Returns the label for the unit this distance is actually displayed in. Example with the
     * combined metric setting: 850 m resolves to METERS and yields the meters label, while 1500 m
     * resolves to KILOMETERS.
     */
    public String getCurrentDistanceUnitsShort(float distance) {
        return mDistanceUnitsShort[resolveDistanceUnits(distance).ordinal()];
    }

    public String getCurrentDistanceUnitsLong() {
        return mDistanceUnitsLong[AppSettings.getInstance().mDistanceUnits.ordinal()];
    }

    /**
     * Turns a combined setting into a concrete unit by comparing the distance in meters with one
     * large unit: 1000 m for a kilometer, about 1609.34 m for a mile and about 1852 m for a
     * nautical mile. Below the threshold the small unit is chosen; at or above it, the large one.
     * Fixed-unit settings are returned unchanged. Example: imperial ft/mi gives FEETS for 1000 m
     * and MILES for 2000 m.
     */
    public static DistanceUnits resolveDistanceUnits(float distance) {
        DistanceUnits retVal;

        if (AppSettings.getInstance().mDistanceUnits == DistanceUnits.METRIC_M_KM) {
            // kilometersToMeters(1) evaluates to 1 / 0.001 = 1000, so exactly 1000 m already
            // counts as kilometers.
            retVal = distance < kilometersToMeters(1)
                    ? DistanceUnits.METERS
                    : DistanceUnits.KILOMETERS;
        } else if (AppSettings.getInstance().mDistanceUnits == DistanceUnits.IMPERIAL_FT_MI) {
            retVal = distance < milesToMeters(1)
                    ? DistanceUnits.FEETS
                    : DistanceUnits.MILES;
        } else if (AppSettings.getInstance().mDistanceUnits == DistanceUnits.IMPERIAL_YD_MI) {
            retVal = distance < milesToMeters(1)
                    ? DistanceUnits.YARDS
                    : DistanceUnits.MILES;
        } else if (AppSettings.getInstance().mDistanceUnits == DistanceUnits.NAUTICAL_M_NMI) {
            // The nautical setting keeps meters for short distances, like the metric one, and
            // switches only at one nautical mile.
            retVal = distance < nauticalMilesToMeters(1)
                    ? DistanceUnits.METERS
                    : DistanceUnits.NAUTICAL_MILES;
        } else {
            retVal = AppSettings.getInstance().mDistanceUnits;
        }

        return retVal;
    }

    /**
     * value must already be in the display unit (see convertMetersToCurrentDistanceUnits);
     * valueMeters is only used to choose the label, so both must describe the same distance.
     * Example with the metric setting: value 1.5, valueMeters 1500 and format "%.2f" give "1.50
     * km".
     */
    public static String formatDistance(double value, double valueMeters, boolean showUnits, String format, Locale locale) {
        return String.format(locale, format, value).concat(showUnits ? " " + Unit.getInstance().getCurrentDistanceUnitsShort((float) valueMeters) : "");
    }

    public static String formatDistance(double value, double valueMeters, boolean showUnits, String format) {
        return formatDistance(value, valueMeters, showUnits, format, AppSettings.getInstance().getLocale());
    }

    public static String formatDistance(double value, double valueMeters, boolean showUnits, boolean extraPrecision) {
        return formatDistance(value, valueMeters, showUnits, extraPrecision, AppSettings.getInstance().getLocale());
    }

    public static String formatDistance(double value, double valueMeters, boolean showUnits, boolean extraPrecision, Locale locale) {
        // Extra precision gives one decimal for the small units (meters, feet, yards) and three
        // for kilometers, miles and nautical miles; without it, whole numbers are shown. Example:
        // 0.25 mi with extra precision prints "0.250". resolveDistanceUnits may be evaluated up to
        // three times here with the same input and settings, so every call gives the same answer.
        return formatDistance(value, valueMeters, showUnits, extraPrecision ? resolveDistanceUnits((float) valueMeters) == DistanceUnits.METERS || resolveDistanceUnits((float) valueMeters) == DistanceUnits.FEETS || resolveDistanceUnits((float) valueMeters) == DistanceUnits.YARDS ? "%.1f" : "%.3f" : "%.0f", locale);
    }

    public static String formatDistanceExtraPrecision(double value, double valueMeters, boolean showUnits) {
        return formatDistanceExtraPrecision(value, valueMeters, showUnits, AppSettings.getInstance().getLocale());
    }

    /**
     * A finer scale than the boolean variant: five decimals for large units, four for meters and
     * yards, three for feet, and one decimal for any other unit resolveDistanceUnits returns.
     * Example: 1.23456 km prints "1.23456".
     */
    public static String formatDistanceExtraPrecision(double value, double valueMeters, boolean showUnits, Locale locale) {
        String format;

        DistanceUnits currentDistanceUnits = resolveDistanceUnits((float) valueMeters);
        if (currentDistanceUnits == DistanceUnits.KILOMETERS || currentDistanceUnits == DistanceUnits.MILES
                || currentDistanceUnits == DistanceUnits.NAUTICAL_MILES) {
            format = "%.5f";
        } else if (currentDistanceUnits == DistanceUnits.METERS || currentDistanceUnits == DistanceUnits.YARDS) {
            format = "%.4f";
        } else if (currentDistanceUnits == DistanceUnits.FEETS) {
            format = "%.3f";
        } else {
            format = "%.1f";
        }

        return formatDistance(value, valueMeters, showUnits, format, locale);
    }

    /**
     * Uses the value itself to choose between the small and large unit. With the metric setting,
     * 500 m stays 500 while 1500 m becomes 1.5.
     */
    public static float convertMetersToCurrentDistanceUnits(float meters) {
        return convertMetersToCurrentDistanceUnits(meters, meters);
    }

    /**
     * Converts meters into the display unit, but chooses the small or large unit from valueMeters
     * instead of from meters. This expresses a part of a distance, such as a step or a segment, in
     * the same unit as the whole. Example with the metric setting: meters 200 with valueMeters
     * 5000 gives 0.2 (km), while with valueMeters 800 it gives 200 (m). Returns 0 when no branch
     * matches the setting.
     */
    public static float convertMetersToCurrentDistanceUnits(float meters, float valueMeters) {
        if (AppSettings.getInstance().mDistanceUnits == DistanceUnits.METRIC_M_KM) {
            // Testing the converted value below 1 mirrors resolveDistanceUnits' comparison against
            // one large unit in meters, so the number and its label choose the same unit.
            return metersToKilometers(valueMeters) < 1 ? meters : metersToKilometers(meters);
        } else if (AppSettings.getInstance().mDistanceUnits == DistanceUnits.IMPERIAL_FT_MI) {
            return metersToMiles(valueMeters) < 1 ? metersToFeets(meters) : metersToMiles(meters);
        } else if (AppSettings.getInstance().mDistanceUnits == DistanceUnits.IMPERIAL_YD_MI) {
            return metersToMiles(valueMeters) < 1 ? metersToYards(meters) : metersToMiles(meters);
        } else if (AppSettings.getInstance().mDistanceUnits == DistanceUnits.NAUTICAL_M_NMI) {
            return metersToNauticalMiles(valueMeters) < 1 ? meters : metersToNauticalMiles(meters);
        } else if (AppSettings.getInstance().mDistanceUnits == DistanceUnits.METERS) {
            return meters;
        } else if (AppSettings.getInstance().mDistanceUnits == DistanceUnits.KILOMETERS) {
            return metersToKilometers(meters);
        } else if (AppSettings.getInstance().mDistanceUnits == DistanceUnits.MILES) {
            return metersToMiles(meters);
        } else if (AppSettings.getInstance().mDistanceUnits == DistanceUnits.NAUTICAL_MILES) {
            return metersToNauticalMiles(meters);
        } else if (AppSettings.getInstance().mDistanceUnits == DistanceUnits.FEETS) {
            return metersToFeets(meters);
        } else if (AppSettings.getInstance().mDistanceUnits == DistanceUnits.YARDS) {
            return metersToYards(meters);
        }

        return 0;
    }

    /**
     * Inverse of the two-argument conversion: valueMeters decides which unit userUnits is in, and
     * the value is then scaled back to meters. Example with the imperial ft/mi setting: userUnits
     * 2 with valueMeters 3000 resolves to MILES and gives about 3218.7 m. Returns 0 if the
     * resolved unit is none of the six fixed ones.
     */
    public static float convertCurrentDistanceUnitsToMeters(float userUnits, float valueMeters) {
        DistanceUnits currentDistanceUnits = resolveDistanceUnits(valueMeters);
        return currentDistanceUnits == DistanceUnits.METERS ? userUnits : currentDistanceUnits == DistanceUnits.KILOMETERS ? kilometersToMeters(userUnits) : currentDistanceUnits == DistanceUnits.MILES ? milesToMeters(userUnits) : currentDistanceUnits == DistanceUnits.NAUTICAL_MILES ? nauticalMilesToMeters(userUnits) : currentDistanceUnits == DistanceUnits.FEETS ? feetsToMeters(userUnits) : currentDistanceUnits == DistanceUnits.YARDS ? yardsToMeters(userUnits) : 0;
    }

    /**
     * Picks the TrackPoint field selected by the integer setting mTrackLineData and converts it to
     * its current unit. The mapping is 0 elevation, 1 speed, 2 elevation change, 3 speed change, 4
     * cadence, 5 heart rate, 6 power and 7 temperature; any other value gives 0. The numbering
     * must match getCurrentTrackLineDataUnitsShort so values and their labels agree.
     */
    public float convertCurrentTrackLineDataToCurrentUnits(TrackPoint point) {
        switch (AppSettings.getInstance().mTrackLineData) {
            case 0:
                return convertMetersToCurrentElevationUnits(point.mElevation);

            case 1:
                return convertMetersPerSecondToCurrentSpeedUnits(point.mSpeed);

            case 2:
                return convertAngleOfInclineToCurrentElevationChangeUnits(point.mElevationChange);

            case 3:
                return convertAccelerationToCurrentSpeedChangeUnits(point.mSpeedChange);

            case 4:
                return convertRpmToCurrentCadenceUnits(point.mCadence);

            case 5:
                return convertBpmToCurrentHeartrateUnits(point.mHeartRate);

            case 6:
                return convertWattsToCurrentPowerUnits(point.mPower);

            case 7:
                return convertCelsiusToCurrentTemperatureUnits(point.mTemperature);

            default:
                return 0;
        }
    }

    /**
     * Uses the same integer mapping as convertCurrentTrackLineDataToCurrentUnits. An unknown value
     * gives an empty label rather than an exception.
     */
    public String getCurrentTrackLineDataUnitsShort() {
        switch (AppSettings.getInstance().mTrackLineData) {
            case 0:
                return getCurrentElevationUnitsShort();
            case 1:
                return getCurrentSpeedUnitsShort();
            case 2:
                return getCurrentElevationChangeUnitsShort();
            case 3:
                return getCurrentSpeedChangeUnitsShort();
            case 4:
                return getCurrentCadenceUnitsShort();
            case 5:
                return getCurrentHeartrateUnitsShort();
            case 6:
                return getCurrentPowerUnitsShort();
            case 7:
                return getCurrentTemperatureUnitsShort();

            default:
                return "";
        }
    }

    /**
     * Label for the configured elevation unit. Unlike distance, there is no switching by
     * magnitude.
     */
    public String getCurrentElevationUnitsShort() {
        return mElevationUnitsShort[AppSettings.getInstance().mElevationUnits.ordinal()];
    }

    public String getCurrentElevationUnitsLong() {
        return mElevationUnitsLong[AppSettings.getInstance().mElevationUnits.ordinal()];
    }

    /**
     * Generic elevation formatter, which expects value already in the current elevation unit.
     * Example under the default labels and an English locale: 1234.56 with "%.1f" and showUnits
     * prints "1234.6 m".
     */
    public static String formatElevation(double value, boolean showUnits, String format, Locale locale) {
        return String.format(locale, format, value).concat(showUnits ? " " + Unit.getInstance().getCurrentElevationUnitsShort() : "");
    }

    public static String formatElevation(double value, boolean showUnits, String format) {
        return formatElevation(value, showUnits, format, AppSettings.getInstance().getLocale());
    }

    public static String formatElevation(double value, boolean showUnits, boolean extraPrecision) {
        return formatElevation(value, showUnits, extraPrecision, AppSettings.getInstance().getLocale());
    }

    /**
     * One decimal with extra precision and a whole number without. The same pair of patterns is
     * used for most single-scale quantities below.
     */
    public static String formatElevation(double value, boolean showUnits, boolean extraPrecision, Locale locale) {
        return formatElevation(value, showUnits, extraPrecision ? "%.1f" : "%.0f", locale);
    }

    public static String formatElevationExtraPrecision(double value, boolean showUnits) {
        return formatElevationExtraPrecision(value, showUnits, AppSettings.getInstance().getLocale());
    }

    /**
     * Four decimals for meters, three for feet, and one decimal if the setting is neither.
     */
    public static String formatElevationExtraPrecision(double value, boolean showUnits, Locale locale) {
        return formatElevation(value, showUnits, AppSettings.getInstance().mElevationUnits == ElevationUnits.METERS ? "%.4f" : AppSettings.getInstance().mElevationUnits == ElevationUnits.FEETS ? "%.3f" : "%.1f", locale);
    }

    /**
     * Meters pass through, and feet multiply by 3.28084, so 100 m gives 328.084. Returns 0 for an
     * unrecognized setting.
     */
    public static float convertMetersToCurrentElevationUnits(float meters) {
        return AppSettings.getInstance().mElevationUnits == ElevationUnits.METERS ? meters : AppSettings.getInstance().mElevationUnits == ElevationUnits.FEETS ? metersToFeets(meters) : 0;
    }

    /**
     * Inverse of convertMetersToCurrentElevationUnits: 328.084 ft divides back to 100 m.
     */
    public static float convertCurrentElevationUnitsToMeters(float userUnits) {
        return AppSettings.getInstance().mElevationUnits == ElevationUnits.METERS ? userUnits : AppSettings.getInstance().mElevationUnits == ElevationUnits.FEETS ? feetsToMeters(userUnits) : 0;
    }

    public String getCurrentElevationChangeUnitsShort() {
        return mElevationChangeUnitsShort[AppSettings.getInstance().mElevationChangeUnits.ordinal()];
    }

    public String getCurrentElevationChangeUnitsLong() {
        return mElevationChangeUnitsLong[AppSettings.getInstance().mElevationChangeUnits.ordinal()];
    }

    /**
     * Expects value in degrees or percent according to the current setting; the label is taken
     * from the shared instance.
     */
    public static String formatElevationChange(double value, boolean showUnits, String format, Locale locale) {
        return String.format(locale, format, value).concat(showUnits ? " " + Unit.getInstance().getCurrentElevationChangeUnitsShort() : "");
    }

    public static String formatElevationChange(double value, boolean showUnits, String format) {
        return formatElevationChange(value, showUnits, format, AppSettings.getInstance().getLocale());
    }

    public static String formatElevationChange(double value, boolean showUnits, boolean extraPrecision) {
        return formatElevationChange(value, showUnits, extraPrecision, AppSettings.getInstance().getLocale());
    }

    public static String formatElevationChange(double value, boolean showUnits, boolean extraPrecision, Locale locale) {
        return formatElevationChange(value, showUnits, extraPrecision ? "%.1f" : "%.0f", locale);
    }

    public static String formatElevationChangeExtraPrecision(double value, boolean showUnits) {
        return formatElevationChangeExtraPrecision(value, showUnits, AppSettings.getInstance().getLocale());
    }

    /**
     * Three decimals, whether degrees or percent is selected.
     */
    public static String formatElevationChangeExtraPrecision(double value, boolean showUnits, Locale locale) {
        return formatElevationChange(value, showUnits, "%.3f", locale);
    }

    /**
     * Degrees pass through; percent uses the tangent of the angle times 100, so 45° gives 100 and
     * 5° gives about 8.75. Returns 0 for an unrecognized setting.
     */
    public static float convertAngleOfInclineToCurrentElevationChangeUnits(float anlgeOfIncline) {
        return AppSettings.getInstance().mElevationChangeUnits == ElevationChangeUnits.ANGLE_OF_INCLINE ? anlgeOfIncline : AppSettings.getInstance().mElevationChangeUnits == ElevationChangeUnits.PERCENT_OF_SLOPE ? angleOfInclineToPercentOfSlope(anlgeOfIncline) : 0;
    }

    /**
     * Inverse conversion: percent goes through atan, so 100 gives 45°. The results always stay
     * strictly inside ±90°.
     */
    public static float convertCurrentElevationChangeUnitsToAngleOfIncline(float userUnits) {
        return AppSettings.getInstance().mElevationChangeUnits == ElevationChangeUnits.ANGLE_OF_INCLINE ? userUnits : AppSettings.getInstance().mElevationChangeUnits == ElevationChangeUnits.PERCENT_OF_SLOPE ? percentOfSlopeToAngleOfIncline(userUnits) : 0;
    }

    /**
     * Indexed by SpeedUnits ordinal, so the label array and the enum must keep the same order.
     */
    public String getCurrentSpeedUnitsShort() {
        return mSpeedUnitsShort[AppSettings.getInstance().mSpeedUnits.ordinal()];
    }

    public String getCurrentSpeedUnitsLong() {
        return mSpeedUnitsLong[AppSettings.getInstance().mSpeedUnits.ordinal()];
    }

    public static String formatSpeed(double value, boolean showUnits, String format, Locale locale) {
        return String.format(locale, format, value).concat(showUnits ? " " + Unit.getInstance().getCurrentSpeedUnitsShort() : "");
    }

    public static String formatSpeed(double value, boolean showUnits, String format) {
        return formatSpeed(value, showUnits, format, AppSettings.getInstance().getLocale());
    }

    public static String formatSpeed(double value, boolean showUnits, boolean extraPrecision) {
        return formatSpeed(value, showUnits, extraPrecision, AppSettings.getInstance().getLocale());
    }

    public static String formatSpeed(double value, boolean showUnits, boolean extraPrecision, Locale locale) {
        return formatSpeed(value, showUnits, extraPrecision ? "%.1f" : "%.0f", locale);
    }

    public static String formatSpeedExtraPrecision(double value, boolean showUnits) {
        return formatSpeedExtraPrecision(value, showUnits, AppSettings.getInstance().getLocale());
    }

    public static String formatSpeedExtraPrecision(double value, boolean showUnits, Locale locale) {
        return formatSpeed(value, showUnits, "%.3f", locale);
    }

    /**
     * Converts user-entered speed back to meters per second, e.g. 36 km/h gives 10 m/s and 1 kn
     * gives about 0.514 m/s. Returns 0 for an unrecognized setting.
     */
    public static float convertCurrentSpeedUnitsToMetersPerSecond(float userUnits) {
        return AppSettings.getInstance().mSpeedUnits == SpeedUnits.METERS_PER_SECOND ? userUnits : AppSettings.getInstance().mSpeedUnits == SpeedUnits.KILOMETERS_PER_HOUR ? kilometersPerHourToMetersPerSecond(userUnits) : AppSettings.getInstance().mSpeedUnits == SpeedUnits.MILES_PER_HOUR ? milesPerHourToMetersPerSecond(userUnits) : AppSettings.getInstance().mSpeedUnits == SpeedUnits.KNOTS ? knotsToMetersPerSecond(userUnits) : 0;
    }

    /**
     * Forward speed conversion from meters per second: 10 m/s gives 36 km/h, about 22.37 mph or
     * about 19.44 kn.
     */
    public static float convertMetersPerSecondToCurrentSpeedUnits(float metersPerSecond) {
        return AppSettings.getInstance().mSpeedUnits == SpeedUnits.METERS_PER_SECOND ? metersPerSecond : AppSettings.getInstance().mSpeedUnits == SpeedUnits.KILOMETERS_PER_HOUR ? metersPerSecondToKilometersPerHour(metersPerSecond) : AppSettings.getInstance().mSpeedUnits == SpeedUnits.MILES_PER_HOUR ? metersPerSecondToMilesPerHour(metersPerSecond) : AppSettings.getInstance().mSpeedUnits == SpeedUnits.KNOTS ? metersPerSecondToKnots(metersPerSecond) : 0;
    }

    /**
     * Speed change has a single unit, so the setting is not consulted.
     */
    public String getCurrentSpeedChangeUnitsShort() {
        return mSpeedChangeUnitsShort[0];
    }

    public String getCurrentSpeedChangeUnitsLong() {
        return mSpeedChangeUnitsLong[0];
    }

    public static String formatSpeedChange(double value, boolean showUnits, String format, Locale locale) {
        return String.format(locale, format, value).concat(showUnits ? " " + Unit.getInstance().getCurrentSpeedChangeUnitsShort() : "");
    }

    public static String formatSpeedChange(double value, boolean showUnits, String format) {
        return formatSpeedChange(value, showUnits, format, AppSettings.getInstance().getLocale());
    }

    public static String formatSpeedChange(double value, boolean showUnits, boolean extraPrecision) {
        return formatSpeedChange(value, showUnits, extraPrecision, AppSettings.getInstance().getLocale());
    }

    public static String formatSpeedChange(double value, boolean showUnits, boolean extraPrecision, Locale locale) {
        return formatSpeedChange(value, showUnits, extraPrecision ? "%.1f" : "%.0f", locale);
    }

    public static String formatSpeedChangeExtraPrecision(double value, boolean showUnits) {
        return formatSpeedChangeExtraPrecision(value, showUnits, AppSettings.getInstance().getLocale());
    }

    public static String formatSpeedChangeExtraPrecision(double value, boolean showUnits, Locale locale) {
        return formatSpeedChange(value, showUnits, "%.3f", locale);
    }

    /**
     * Acceleration is stored in the only supported unit and returned unchanged. This lets
     * convertCurrentTrackLineDataToCurrentUnits call a converter for every quantity alike.
     */
    public static float convertAccelerationToCurrentSpeedChangeUnits(float acceleration) {
        return acceleration;
    }

    /**
     * Indexed by TemperatureUnits ordinal.
     */
    public String getCurrentTemperatureUnitsShort() {
        return mTemperatureUnitsShort[AppSettings.getInstance().mTemperatureUnits.ordinal()];
    }

    public String getCurrentTemperatureUnitsLong() {
        return mTemperatureUnitsLong[AppSettings.getInstance().mTemperatureUnits.ordinal()];
    }

    public static String formatTemperature(double value, boolean showUnits, String format, Locale locale) {
        return String.format(locale, format, value).concat(showUnits ? " " + Unit.getInstance().getCurrentTemperatureUnitsShort() : "");
    }

    public static String formatTemperature(double value, boolean showUnits, String format) {
        return formatTemperature(value, showUnits, format, AppSettings.getInstance().getLocale());
    }

    public static String formatTemperature(double value, boolean showUnits, boolean extraPrecision) {
        return formatTemperature(value, showUnits, extraPrecision, AppSettings.getInstance().getLocale());
    }

    public static String formatTemperature(double value, boolean showUnits, boolean extraPrecision, Locale locale) {
        return formatTemperature(value, showUnits, extraPrecision ? "%.1f" : "%.0f", locale);
    }

    public static String formatTemperatureExtraPrecision(double value, boolean showUnits) {
        return formatTemperatureExtraPrecision(value, showUnits, AppSettings.getInstance().getLocale());
    }

    public static String formatTemperatureExtraPrecision(double value, boolean showUnits, Locale locale) {
        return formatTemperature(value, showUnits, "%.3f", locale);
    }

    /**
     * Celsius passes through; Fahrenheit is celsius × 1.8 + 32, so 20 °C gives 68 °F and -40 stays
     * -40. Returns 0 for an unrecognized setting.
     */
    public static float convertCelsiusToCurrentTemperatureUnits(float celsius) {
        return AppSettings.getInstance().mTemperatureUnits == TemperatureUnits.CELSIUS ? celsius : AppSettings.getInstance().mTemperatureUnits == TemperatureUnits.FAHRENHEIT ? celsiusToFahrenheit(celsius) : 0;
    }

    /**
     * Inverse conversion: (F − 32) × 0.5555556, so 68 °F gives 20 °C.
     */
    public static float convertCurrentTemperatureUnitsToCelsius(float userUnits) {
        return AppSettings.getInstance().mTemperatureUnits == TemperatureUnits.CELSIUS ? userUnits : AppSettings.getInstance().mTemperatureUnits == TemperatureUnits.FAHRENHEIT ? fahrenheitToCelsius(userUnits) : 0;
    }

    public String getCurrentCadenceUnitsShort() {
        return mCadenceUnitsShort[0];
    }

    public String getCurrentCadenceUnitsLong() {
        return mCadenceUnitsLong[0];
    }

    /**
     * Cadence formatter, always labelled from index 0 because only one cadence unit exists.
     */
    public static String formatCadence(double value, boolean showUnits, String format, Locale locale) {
        return String.format(locale, format, value).concat(showUnits ? " " + Unit.getInstance().getCurrentCadenceUnitsShort() : "");
    }

    public static String formatCadence(double value, boolean showUnits, String format) {
        return formatCadence(value, showUnits, format, AppSettings.getInstance().getLocale());
    }

    public static String formatCadence(double value, boolean showUnits, boolean extraPrecision) {
        return formatCadence(value, showUnits, extraPrecision, AppSettings.getInstance().getLocale());
    }

    public static String formatCadence(double value, boolean showUnits, boolean extraPrecision, Locale locale) {
        return formatCadence(value, showUnits, extraPrecision ? "%.1f" : "%.0f", locale);
    }

    public static String formatCadenceExtraPrecision(double value, boolean showUnits) {
        return formatCadenceExtraPrecision(value, showUnits, AppSettings.getInstance().getLocale());
    }

    public static String formatCadenceExtraPrecision(double value, boolean showUnits, Locale locale) {
        return formatCadence(value, showUnits, "%.3f", locale);
    }

    /**
     * Single unit, so the value passes through unchanged.
     */
    public static float convertRpmToCurrentCadenceUnits(float rpm) {
        return rpm;
    }

    public String getCurrentHeartrateUnitsShort() {
        return mHeartrateUnitsShort[0];
    }

    public String getCurrentHeartrateUnitsLong() {
        return mHeartrateUnitsLong[0];
    }

    public static String formatHeartrate(double value, boolean showUnits, String format, Locale locale) {
        return String.format(locale, format, value).concat(showUnits ? " " + Unit.getInstance().getCurrentHeartrateUnitsShort() : "");
    }

    public static String formatHeartrate(double value, boolean showUnits, String format) {
        return formatHeartrate(value, showUnits, format, AppSettings.getInstance().getLocale());
    }

    public static String formatHeartrate(double value, boolean showUnits, boolean extraPrecision) {
        return formatHeartrate(value, showUnits, extraPrecision, AppSettings.getInstance().getLocale());
    }

    public static String formatHeartrate(double value, boolean showUnits, boolean extraPrecision, Locale locale) {
        return formatHeartrate(value, showUnits, extraPrecision ? "%.1f" : "%.0f", locale);
    }

    public static String formatHeartrateExtraPrecision(double value, boolean showUnits) {
        return formatHeartrateExtraPrecision(value, showUnits, AppSettings.getInstance().getLocale());
    }

    public static String formatHeartrateExtraPrecision(double value, boolean showUnits, Locale locale) {
        return formatHeartrate(value, showUnits, "%.3f", locale);
    }

    /**
     * Single unit, so the value passes through unchanged.
     */
    public static float convertBpmToCurrentHeartrateUnits(float bpm) {
        return bpm;
    }

    public String getCurrentPowerUnitsShort() {
        return mPowerUnitsShort[0];
    }

    public String getCurrentPowerUnitsLong() {
        return mPowerUnitsLong[0];
    }

    public static String formatPower(double value, boolean showUnits, String format, Locale locale) {
        return String.format(locale, format, value).concat(showUnits ? " " + Unit.getInstance().getCurrentPowerUnitsShort() : "");
    }

    public static String formatPower(double value, boolean showUnits, String format) {
        return formatPower(value, showUnits, format, AppSettings.getInstance().getLocale());
    }

    public static String formatPower(double value, boolean showUnits, boolean extraPrecision) {
        return formatPower(value, showUnits, extraPrecision, AppSettings.getInstance().getLocale());
    }

    public static String formatPower(double value, boolean showUnits, boolean extraPrecision, Locale locale) {
        return formatPower(value, showUnits, extraPrecision ? "%.1f" : "%.0f", locale);
    }

    public static String formatPowerExtraPrecision(double value, boolean showUnits) {
        return formatPowerExtraPrecision(value, showUnits, AppSettings.getInstance().getLocale());
    }

    public static String formatPowerExtraPrecision(double value, boolean showUnits, Locale locale) {
        return formatPower(value, showUnits, "%.3f", locale);
    }

    /**
     * Single unit, so the value passes through unchanged.
     */
    public static float convertWattsToCurrentPowerUnits(float watts) {
        return watts;
    }

    public String getCurrentPercentageUnitsShort() {
        return mPercentageUnitsShort[0];
    }

    public String getCurrentPercentageUnitsLong() {
        return mPercentageUnitsLong[0];
    }

    public static String formatPercentage(double value, boolean showUnits, String format, Locale locale) {
        return String.format(locale, format, value).concat(showUnits ? " " + Unit.getInstance().getCurrentPercentageUnitsShort() : "");
    }

    public static String formatPercentage(double value, boolean showUnits, String format) {
        return formatPercentage(value, showUnits, format, AppSettings.getInstance().getLocale());
    }

    public static String formatPercentage(double value, boolean showUnits, boolean extraPrecision) {
        return formatPercentage(value, showUnits, extraPrecision, AppSettings.getInstance().getLocale());
    }

    /**
     * Percentage uses two decimals with extra precision, unlike most quantities here, which use
     * one. Example: 12.5 prints "12.50".
     */
    public static String formatPercentage(double value, boolean showUnits, boolean extraPrecision, Locale locale) {
        return formatPercentage(value, showUnits, extraPrecision ? "%.2f" : "%.0f", locale);
    }

    /**
     * Single unit, so the value passes through unchanged.
     */
    public static float convertPercentToCurrentPercentageUnits(float percent) {
        return percent;
    }

    public String getCurrentPressureUnitsShort() {
        return mPressureUnitsShort[0];
    }

    public String getCurrentPressureUnitsLong() {
        return mPressureUnitsLong[0];
    }

    public static String formatPressure(double value, boolean showUnits, String format, Locale locale) {
        return String.format(locale, format, value).concat(showUnits ? " " + Unit.getInstance().getCurrentPressureUnitsShort() : "");
    }

    public static String formatPressure(double value, boolean showUnits, String format) {
        return formatPressure(value, showUnits, format, AppSettings.getInstance().getLocale());
    }

    public static String formatPressure(double value, boolean showUnits, boolean extraPrecision) {
        return formatPressure(value, showUnits, extraPrecision, AppSettings.getInstance().getLocale());
    }

    public static String formatPressure(double value, boolean showUnits, boolean extraPrecision, Locale locale) {
        return formatPressure(value, showUnits, extraPrecision ? "%.1f" : "%.0f", locale);
    }

    /**
     * Pressure stays in hectopascals, the only supported unit.
     */
    public static float convertHectopascalsToCurrentPressureUnits(float hectopascals) {
        return hectopascals;
    }

    /**
     * Indexed by PrecipitationUnits ordinal.
     */
    public String getCurrentPrecipitationUnitsShort() {
        return mPrecipitationUnitsShort[AppSettings.getInstance().mPrecipitationUnits.ordinal()];
    }

    public String getCurrentPrecipitationUnitsLong() {
        return mPrecipitationUnitsLong[AppSettings.getInstance().mPrecipitationUnits.ordinal()];
    }

    public static String formatPrecipitation(double value, boolean showUnits, String format, Locale locale) {
        return String.format(locale, format, value).concat(showUnits ? " " + Unit.getInstance().getCurrentPrecipitationUnitsShort() : "");
    }

    public static String formatPrecipitation(double value, boolean showUnits, String format) {
        return formatPrecipitation(value, showUnits, format, AppSettings.getInstance().getLocale());
    }

    public static String formatPrecipitation(double value, boolean showUnits, boolean extraPrecision) {
        return formatPrecipitation(value, showUnits, extraPrecision, AppSettings.getInstance().getLocale());
    }

    public static String formatPrecipitation(double value, boolean showUnits, boolean extraPrecision, Locale locale) {
        // Two decimals with extra precision, so a value such as 0.12 prints "0.12" instead of
        // rounding to "0".
        return formatPrecipitation(value, showUnits, extraPrecision ? "%.2f" : "%.0f", locale);
    }

    /**
     * Millimeters pass through, and inches multiply by 0.03937008, so 25.4 mm gives 1.0 in.
     * Returns 0 for an unrecognized setting.
     */
    public static float convertMillimetersToCurrentPrecipitationUnits(float millimeters) {
        return AppSettings.getInstance().mPrecipitationUnits == PrecipitationUnits.MILLIMETERS ? millimeters : AppSettings.getInstance().mPrecipitationUnits == PrecipitationUnits.INCHES ? millimetersToInches(millimeters) : 0;
    }


    /**
     * Display name of the selected coordinate system, read from the array that reloadUnits may
     * have replaced.
     */
    public String getCurrentCoordinateType() {
        return mCoordinateTypes[AppSettings.getInstance().mCoordinateType.ordinal()];
    }

    public String getCurrentTimeZoneSetting() {
        return mTimeZoneSettings[AppSettings.getInstance().mTimeZoneType.ordinal()];
    }

    /**
     * Parses text typed in the currently selected coordinate system. MGRS ignores the separator,
     * while UTM and latitude/longitude split on it. Every parser returns (0, 0) on failure, so
     * callers cannot tell a failure from a real point at that position.
     */
    public static LatLng convertCurrentCoordinateUnitsToLatLng(String coordinatesString, String separator) {
        if (AppSettings.getInstance().mCoordinateType == CoordinateType.MGRS) {
            return mgrsToLatLng(coordinatesString);
        } else if (AppSettings.getInstance().mCoordinateType == CoordinateType.UTM) {
            return utmToLatLng(coordinatesString, separator);
        }

        return latLngStringToLatLng(coordinatesString, separator);
    }

    /**
     * Uses an explicit coordinate system with the configured latitude/longitude format.
     */
    public static String[] formatCoordinate(ContextThemeWrapper context, LatLng coordinate, CoordinateType coordinateType) {
        return formatCoordinate(context, coordinate, coordinateType, AppSettings.getInstance().mLatLngFormat);
    }

    public static String[] formatCoordinate(ContextThemeWrapper context, LatLng coordinate) {
        return formatCoordinate(context, coordinate, AppSettings.getInstance().mCoordinateType, AppSettings.getInstance().mLatLngFormat);
    }

    /**
     * Returns one string per displayed field: latitude and longitude for LAT_LNG, a single grid
     * reference for MGRS, and zone with band, easting and northing for UTM. On a conversion
     * exception, the same number of "not available" strings is returned, so callers can index the
     * result the same way. Any other coordinate type gives null.
     */
    public static String[] formatCoordinate(ContextThemeWrapper context, LatLng coordinate, CoordinateType coordinateType, CoordinateTypeLatLngFormat latLngFormat) {
        if (coordinateType == CoordinateType.LAT_LNG) {
            return new String[]{
                    formatCoordinateTypeLatLng(context, coordinate.latitude, CoordinateTypeLatLngElements.LATITUDE, latLngFormat),
                    formatCoordinateTypeLatLng(context, coordinate.longitude, CoordinateTypeLatLngElements.LONGITUDE, latLngFormat)};
        }

        // Number formatting uses the first locale of the resource configuration rather than
        // AppSettings.getLocale, so decimal separators follow the context.
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);

        if (coordinateType == CoordinateType.MGRS) {
            try {
                MGRSRef coordinateMGRS = new uk.me.jstott.jcoord.LatLng(coordinate.latitude, coordinate.longitude).toMGRSRef();
                return new String[]{coordinateMGRS.toString()};
            } catch (Exception ignored) {
                return new String[]{context.getString(R.string.other_not_available)};
            }
        } else if (coordinateType == CoordinateType.UTM) {
            try {
                UTMRef coordinateUTM = new uk.me.jstott.jcoord.LatLng(coordinate.latitude, coordinate.longitude).toUTMRef();

                // Joins zone number and band letter, so zone 33 and band T give "33T", the
                // first-token form that utmToLatLng parses back.
                String zone = coordinateUTM.getLngZone() + String.valueOf(coordinateUTM.getLatZone());
                // Easting and northing are printed with exactly two decimals using the context
                // locale.
                String easting = String.format(locale, "%.2f", coordinateUTM.getEasting());
                String northing = String.format(locale, "%.2f", coordinateUTM.getNorthing());

                return new String[]{zone, easting, northing};
            } catch (Exception ignored) {
                return new String[]{context.getString(R.string.other_not_available), context.getString(R.string.other_not_available), context.getString(R.string.other_not_available)};
            }
        }

        return null;
    }

    /**
     * Formats one latitude or longitude value. The degree part is truncated toward zero with an
     * int cast, and minutes and seconds come from the absolute fraction, so only the degrees carry
     * a sign, written as "-0" for a value between -1 and 0. Example in degrees-minutes-seconds:
     * 48.8584 gives 48°, then 0.8584 × 60 = 51.504 gives 51', then 0.504 × 60 = 30.24 gives
     * 30.240", printed as 48° 51' 30.240". In the letters
     * format, a negative value is flipped positive first and prefixed S or W; otherwise N or E is
     * used.
     */
    private static String formatCoordinateTypeLatLng(ContextThemeWrapper context, double value, CoordinateTypeLatLngElements coordinateTypeLatLngElement, CoordinateTypeLatLngFormat coordinateTypeLatLngFormat) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        String prefixString = "";

        if (coordinateTypeLatLngFormat == CoordinateTypeLatLngFormat.DEG) {
            // Latitude/longitude [degrees] = 5.1234567
            return String.format(locale, "%f", value);
        } else if (coordinateTypeLatLngFormat == CoordinateTypeLatLngFormat.DEG_MIN) {
            // Latitude/longitude [degrees, minutes] = 5° 6.789'
            int dX = (int) value;
            // Example: -12.5 truncates to -12, and |−12.5 − (−12)| × 60 = 30, printed as "-12°
            // 30.000'".
            double mX = Math.abs(value - dX) * 60;
            return (value < 0 && dX == 0 ? "-" : "") + String.valueOf(dX) + "° " + String.format(locale, "%.3f", mX) + "'";
        } else {
            // Latitude/longitude [degrees, minutes, seconds] or [letter, degrees, minutes, seconds] = 5° 12' 34.567"
            if (coordinateTypeLatLngFormat == CoordinateTypeLatLngFormat.LETTERS_DEG_MIN_SEC) {
                if (coordinateTypeLatLngElement == CoordinateTypeLatLngElements.LATITUDE) {
                    if (value < 0) {
                        prefixString = "S ";
                        // The sign is removed here so that the hemisphere letter alone carries it
                        // and the degree and minute arithmetic below works on a positive value.
                        value *= -1;
                    } else {
                        prefixString = "N ";
                    }
                } else if (coordinateTypeLatLngElement == CoordinateTypeLatLngElements.LONGITUDE) {
                    if (value < 0) {
                        prefixString = "W ";
                        value *= -1;
                    } else {
                        prefixString = "E ";
                    }
                }
            }

            int dX = (int) value;
            double mX = Math.abs(value - dX) * 60;
            // mY is the whole minutes; sY is the leftover fraction of a minute converted to
            // seconds.
            int mY = (int) mX;
            double sY = Math.abs(mX - mY) * 60;

            return prefixString + (value < 0 && dX == 0 ? "-" : "") + String.valueOf(dX) + "° " + String.valueOf(mY) + "' " + String.format(locale, "%.3f", sY) + "\"";
        }
    }

    /**
     * Divides by the per-meter factor: 1 km / 0.001 = 1000 m. Each conversion pair below uses one
     * constant, multiplying in one direction and dividing in the other, so a round trip returns
     * the input up to float rounding.
     */
    public static float kilometersToMeters(float kilometers) {
        return kilometers / 0.001f;
    }

    public static float metersToKilometers(float meters) {
        return meters * 0.001f;
    }

    /**
     * 1 mi / 0.0006213712 ≈ 1609.34 m.
     */
    public static float milesToMeters(float miles) {
        return miles / 0.0006213712f;
    }

    public static float metersToMiles(float meters) {
        return meters * 0.0006213712f;
    }

    /**
     * 1 nmi / 0.0005399568 ≈ 1852 m.
     */
    public static float nauticalMilesToMeters(float nauticalMiles) {
        return nauticalMiles / 0.0005399568f;
    }

    public static float metersToNauticalMiles(float meters) {
        return meters * 0.0005399568f;
    }

    /**
     * Uses 3.28084 ft per meter, so 10 ft ≈ 3.048 m.
     */
    public static float feetsToMeters(float feets) {
        return feets / 3.28084f;
    }

    public static float metersToFeets(float meters) {
        return meters * 3.28084f;
    }

    /**
     * Uses 1.0936133 yd per meter, so 100 yd ≈ 91.44 m.
     */
    public static float yardsToMeters(float yards) {
        return yards / 1.0936133f;
    }

    public static float metersToYards(float meters) {
        return meters * 1.0936133f;
    }

    /**
     * Uses 3.6 km/h per m/s, so 10 m/s gives 36 km/h.
     */
    public static float metersPerSecondToKilometersPerHour(float metersPerSecond) {
        return metersPerSecond * 3.6f;
    }

    public static float kilometersPerHourToMetersPerSecond(float kilometersPerHour) {
        return kilometersPerHour / 3.6f;
    }

    /**
     * Uses 2.2369363 mph per m/s, so 10 m/s ≈ 22.37 mph.
     */
    public static float metersPerSecondToMilesPerHour(float metersPerSecond) {
        return metersPerSecond * 2.2369363f;
    }

    public static float milesPerHourToMetersPerSecond(float milesPerHour) {
        return milesPerHour / 2.2369363f;
    }

    /**
     * Uses 1.9438444 kn per m/s, so 10 m/s ≈ 19.44 kn.
     */
    public static float metersPerSecondToKnots(float metersPerSecond) {
        return metersPerSecond * 1.9438444f;
    }

    public static float knotsToMetersPerSecond(float knots) {
        return knots / 1.9438444f;
    }

    /**
     * 100 °C gives 212 °F, and 0 °C gives 32 °F.
     */
    public static float celsiusToFahrenheit(float celsius) {
        return (celsius * 1.8f) + 32;
    }

    /**
     * 0.5555556 is 5/9 rounded, so 212 °F gives about 100 °C.
     */
    public static float fahrenheitToCelsius(float fahrenheit) {
        return (fahrenheit - 32) * 0.5555556f;
    }

    /**
     * Slope percent is rise over run times 100, so the ratio is percent / 100 before atan: 10 %
     * gives about 5.71°.
     */
    public static float percentOfSlopeToAngleOfIncline(float percentOfSlope) {
        return (float) Math.toDegrees(Math.atan(percentOfSlope / 100));
    }

    /**
     * 30° gives tan(30°) × 100 ≈ 57.74 %.
     */
    public static float angleOfInclineToPercentOfSlope(float slope) {
        return (float) Math.tan(Math.toRadians(slope)) * 100;
    }

    /**
     * Uses 0.03937008 in per mm, so 10 mm ≈ 0.394 in.
     */
    public static float millimetersToInches(float millimeters) {
        return millimeters * 0.03937008f;
    }


    /**
     * Formats a Date with explicit date, time and zone flags. Seconds are always shown and no
     * coordinate is passed, so a track-local time-zone setting falls back to the device zone.
     */
    public static String formatTime(ContextThemeWrapper context, Date time, boolean showDate, boolean showTime, boolean useSystemTimeZone, boolean forceUTC, boolean showTimeZone) {
        return formatTime(context, new DateTime(time), null, showDate, showTime, true, useSystemTimeZone, forceUTC, showTimeZone);
    }

    /**
     * Formats a millisecond timestamp at a coordinate. useSystemTimeZone and forceUTC are false,
     * so the zone follows the setting: UTC, the device zone, or the zone looked up for the
     * coordinate.
     */
    public static String formatTime(ContextThemeWrapper context, long timeInMilis, LatLng coordinate, boolean showDate, boolean showTime, boolean showTimeZone) {
        return formatTime(context, parseDateTime(timeInMilis), coordinate, showDate, showTime, true, false, false, showTimeZone);
    }

    /**
     * Parses an ISO string first. If parsing or formatting throws, the original string is returned
     * unchanged, so the caller still has something to show.
     */
    public static String formatTime(ContextThemeWrapper context, String timeInString, LatLng coordinate, boolean showDate, boolean showTime, boolean showTimeZone) {
        try {
            return formatTime(context, parseDateTime(timeInString), coordinate, showDate, showTime, true, false, false, showTimeZone);
        } catch (Exception ignored) {
        }

        return timeInString;
    }

    /**
     * Date and time with seconds in the device zone, without the UTC offset suffix.
     */
    public static String formatTimeLocal(ContextThemeWrapper context, Date timeInLocal) {
        return formatTime(context, new DateTime(timeInLocal), null, true, true, true, true, false, false);
    }

    /**
     * Same as formatTimeLocal, but appends the "(UTC±hh:mm)" suffix.
     */
    public static String formatTime(ContextThemeWrapper context, Date time) {
        return formatTime(context, new DateTime(time), null, true, true, true, true, false, true);
    }

    /**
     * Time only, in the device zone; showSeconds decides whether getPattern strips the seconds
     * field.
     */
    public static String formatTimeOnlyTime(ContextThemeWrapper context, Date time, boolean showSeconds) {
        return formatTime(context, new DateTime(time), null, false, true, showSeconds, true, false, false);
    }

    public static String formatTimeOnlyTime(ContextThemeWrapper context, long timeInMilis, boolean showSeconds) {
        return formatTime(context, parseDateTime(timeInMilis), null, false, true, showSeconds, true, false, false);
    }

    /**
     * Date only, in the device zone.
     */
    public static String formatTimeOnlyDate(ContextThemeWrapper context, Date time) {
        return formatTime(context, new DateTime(time), null, true, false, true, true, false, false);
    }

    /**
     * Uses a fixed, locale-independent pattern that contains no spaces or colons, printed in the
     * DateTime's default zone. Returns an empty string on any exception.
     */
    public static String formatTimeUni(Date timeInLocal, boolean includeTime) {
        try {
            // Digits are separated by dashes, with an underscore between the date and the time.
            String format = includeTime ? "yyyy-MM-dd_HH-mm-ss" : "yyyy-MM-dd";
            DateTime curCal = new DateTime(timeInLocal);
            DateTimeFormatter displayFormat = DateTimeFormat.forPattern(format);
            return displayFormat.print(curCal);
        } catch (Exception ignored) {
        }

        return "";
    }

    /**
     * An empty result from the Date overload signals failure, and then the raw millisecond number
     * is returned, so the output is never empty.
     */
    public static String formatTimeUni(long timeInMilis, boolean includeTime) {
        String res = formatTimeUni(new Date(timeInMilis), includeTime);
        if (!res.equals("")) {
            return res;
        }

        return String.valueOf(timeInMilis);
    }

    /**
     * Truncates to midnight in the calendar's default zone while keeping the date, so dates can be
     * compared by calendar day.
     */
    public static Date removeTime(Date date) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * The current moment minus one calendar day, keeping the time of day; callers that need
     * midnight pass the result through removeTime.
     */
    public static Date getYesterday() {
        GregorianCalendar cal = new GregorianCalendar();
        cal.add(Calendar.DATE, -1);
        return cal.getTime();
    }

    /**
     * The current moment plus one calendar day, keeping the time of day.
     */
    public static Date getTomorrow() {
        GregorianCalendar cal = new GregorianCalendar();
        cal.add(Calendar.DATE, 1);
        return cal.getTime();
    }

    /**
     * Returns the seconds from the first ISO time to the second, negative if the second is
     * earlier; times 2500 ms apart give 2.5. If either string fails to parse, 0 is returned, the
     * same as for equal times.
     */
    public static float getSecondsDifference(String dateTimeInStringISO1, String dateTimeInStringISO2) {
        long value1;
        long value2;
        try {
            value1 = parseDateTime(dateTimeInStringISO1).getMillis();
            value2 = parseDateTime(dateTimeInStringISO2).getMillis();
        } catch (Exception ignored) {
            return 0;
        }

        return (float) (value2 - value1) * 0.001f;
    }

    /**
     * Seconds from a millisecond timestamp to an ISO time, or 0 if the string fails to parse.
     */
    public static float getSecondsDifference(long timeInMilis1, String dateTimeInStringISO2) {
        long value1;
        try {
            value1 = parseDateTime(dateTimeInStringISO2).getMillis();
        } catch (Exception ignored) {
            return 0;
        }

        return (float) (value1 - timeInMilis1) * 0.001f;
    }

    /**
     * Plain difference: 1000 ms and 4500 ms give 3.5 s. The subtraction is done in long before the
     * cast, so large timestamps keep full precision until the final float.
     */
    public static float getSecondsDifference(long timeInMilis1, long timeInMilis2) {
        return (float) (timeInMilis2 - timeInMilis1) * 0.001f;
    }

    /**
     * Returns the localized word for today or tomorrow when the date matches. Otherwise it returns
     * a formatted date in the device zone with its first letter capitalized by
     * Text.capitalizeFirstLetter. The variable yesterday holds the input truncated to midnight,
     * and today and tomorrow are truncated the same way, so the equality checks compare calendar
     * days only.
     */
    public static String formatTimeDay(ContextThemeWrapper context, Date timeInLocal) {
        Date yesterday = removeTime(timeInLocal);
        Date today = removeTime(new Date());
        Date tomorrow = removeTime(getTomorrow());
        Locale locale = AppSettings.getInstance().getLocale();

        if (today.compareTo(yesterday) == 0) {
            return AppSettings.getStringForLocale(context, R.string.other_today, locale);
        } else if (tomorrow.compareTo(yesterday) == 0) {
            return AppSettings.getStringForLocale(context, R.string.other_tomorrow, locale);
        }

        DateTime dateTimeInTimezone = new DateTime(yesterday);
        // useSystemTimeZone is true and forceUTC is false, so getTimeZone returns the device
        // zone's offset at that instant whatever the time-zone setting is.
        DateTimeZone timeZone = getTimeZone(dateTimeInTimezone, null, true, false);
        // The three fields are joined by single spaces and printed with the AppSettings locale.
        DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
        builder.appendText(DateTimeFieldType.dayOfWeek());
        builder.appendLiteral(" ");
        builder.appendDecimal(DateTimeFieldType.dayOfMonth(), 1, 2);
        builder.appendLiteral(" ");
        builder.appendText(DateTimeFieldType.monthOfYear());
        DateTimeFormatter format = builder.toFormatter().withLocale(locale);

        String returnValue;
        // If printing throws IllegalArgumentException, the Joda zone provider system property is
        // set to the app's provider class and printing is tried once more. A second failure
        // propagates to the caller.
        try {
            returnValue = format.print(dateTimeInTimezone.withZone(timeZone));
        } catch (IllegalArgumentException ignored) {
            System.setProperty("org.joda.time.DateTimeZone.Provider", "com.velsarel.android.app.gpxviewer.util.FastDateTimeZoneProvider");
            returnValue = format.print(dateTimeInTimezone.withZone(timeZone));
        }

        return Text.capitalizeFirstLetter(returnValue);
    }

    /**
     * Returns 0 on any parse failure, which is the same value as the epoch itself.
     */
    public static long parseDateTimeMillis(String dateTimeInStringISO) {
        long value;
        try {
            value = parseDateTime(dateTimeInStringISO).getMillis();
        } catch (Exception ignored) {
            return 0;
        }

        return value;
    }

    /**
     * Wraps the timestamp in a DateTime in Joda's default zone.
     */
    public static DateTime parseDateTime(long timeInMilis) {
        return new DateTime(timeInMilis);
    }

    /**
     * Tries the shared ISO formatter first. If that throws, the string is reparsed with the fixed
     * pattern yyyy-MM-dd HH:mm:ss.SSSZ, which needs milliseconds and a numeric offset. A failure
     * of this fallback propagates, which is why the callers above wrap this method in try/catch.
     */
    public static DateTime parseDateTime(String dateTimeInStringISO) {
        DateTime returnValue;
        try {
            DateTimeFormatter isoFormat = ISODateTimeFormat.dateTimeParser();
            // Copy of the ISO parser that keeps the offset found in the text (withOffsetParsed)
            DateTimeFormatter dtFormat = isoFormat.withOffsetParsed();
            returnValue = dtFormat.parseDateTime(dateTimeInStringISO);
        } catch (Exception ignored) {
            // replace swaps every "T" character, not only the one between date and time.
            dateTimeInStringISO = dateTimeInStringISO.replace("T", " ");
            returnValue = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSSZ").parseDateTime(dateTimeInStringISO);
        }

        return returnValue;
    }

    /**
     * Shows seconds and the hours field.
     */
    public static String formatDuration(double seconds) {
        return formatDuration(seconds, true);
    }

    public static String formatDuration(double seconds, boolean showSeconds) {
        return formatDuration(seconds, showSeconds, true);
    }

    /**
     * The double is cast to int before the division, so fractions of a second are dropped.
     * Example: 3725 s gives h 1, m 2, s 5 and prints "1h:02m:05s". Minutes get a leading zero only
     * when hours are positive, while seconds always get one. For 125 s, prependZeroesIfOneDigit
     * false omits the hours part and gives "2m:05s", and true gives "0h:2m:05s".
     */
    public static String formatDuration(double seconds, boolean showSeconds, boolean prependZeroesIfOneDigit) {
        int h = (int) seconds / 3600;
        int m = (int) seconds / 60 % 60;
        int s = (int) seconds % 60;
        return (h > 0 || prependZeroesIfOneDigit ? String.valueOf(h) + "h:" : "") + (h > 0 && m < 10 ? "0" : "") + String.valueOf(m) + "m" + (showSeconds ? ":" + (s < 10 ? "0" : "") + String.valueOf(s) + "s" : "");
    }

    /**
     * Builds a spoken-style phrase from localized plural strings, skipping any part that is zero.
     * Hours and minutes are joined by a comma, and the localized "and" precedes the last part. So
     * 3725 s becomes hours, comma, minutes, "and", seconds; 3660 s becomes hours "and" minutes;
     * and 0 s gives an empty string.
     */
    public static String formatDurationTTS(Context context, double seconds) {
        int h = (int) seconds / 3600;
        int m = (int) seconds / 60 % 60;
        int s = (int) seconds % 60;
        String hoursString = ""; /* hours string */
        String minutesString = ""; /* minutes string */
        String secondsString = ""; /* seconds string */
        Locale locale = AppSettings.getInstance().getLocale();

        // Get the plural string for hours
        if (h > 0) {
            hoursString = AppSettings.getQuantityStringForLocale(context, R.plurals.plurals_hour, h, locale);
        }

        // Get the plural string for minutes
        if (m > 0) {
            minutesString = AppSettings.getQuantityStringForLocale(context, R.plurals.plurals_minute, m, locale);
        }

        // Get the plural string for seconds
        if (s > 0) {
            secondsString = AppSettings.getQuantityStringForLocale(context, R.plurals.plurals_second, s, locale);
        }

        if (hoursString.equals("")) {
            hoursString = "";
        }

        // Minutes and seconds exist
        if (!minutesString.equals("") && !secondsString.equals("")) {
            // hoursString serves as the accumulator for the whole phrase from here on.
            hoursString += (!hoursString.equals("") ? ", " : "") + minutesString;
        }
        // Minutes exist, seconds don't
        else if (!minutesString.equals("") && (secondsString.equals(""))) {
            hoursString += (!hoursString.equals("") ? " " + AppSettings.getStringForLocale(context, R.string.other_and, locale) + " " : "") + minutesString;
        }

        // Seconds exist
        if (!secondsString.equals("")) {
            hoursString += (!hoursString.equals("") ? " " + AppSettings.getStringForLocale(context, R.string.other_and, locale) + " " : "") + secondsString;
        }

        return hoursString;
    }

    /**
     * Uses two decimals by default.
     */
    public static String formatFileSize(long bytes) {
        return formatFileSize(bytes, "%.2f");
    }

    /**
     * Moves to the next unit once the value exceeds 1024 of the smaller one. For example,
     * 5,000,000,000 bytes are about 4768 MB, so "4.66 GB"; 3,000,000 bytes are about 2930 kB, so
     * "2.86 MB"; and 500 bytes give "0.49 kB". Sizes under one kilobyte are still shown in kB.
     */
    public static String formatFileSize(long bytes, String format) {
        float mb = bytes / FILE_SIZE_MB_DIVIDER;
        if (mb > FILE_SIZE_KB_DIVIDER)
            return String.format(AppSettings.getInstance().getLocale(), format, (bytes / FILE_SIZE_GB_DIVIDER)) + " " + FILE_SIZE_GB_STRING;

        float kb = bytes / FILE_SIZE_KB_DIVIDER;
        if (kb > FILE_SIZE_KB_DIVIDER)
            return String.format(AppSettings.getInstance().getLocale(), format, mb) + " " + FILE_SIZE_MB_STRING;

        return String.format(AppSettings.getInstance().getLocale(), format, kb) + " " + FILE_SIZE_KB_STRING;
    }

    /**
     * One decimal with a space before the degree sign, so 270 gives "270.0 °".
     */
    public static String formatHeading(float heading) {
        return String.format(AppSettings.getInstance().getLocale(), "%.1f °", heading);
    }

    /**
     * Rebuilds a UTM easting and northing from an MGRS reference, then converts that to
     * latitude/longitude. The column letter gives the 100 km easting square. The row letter,
     * shifted by five for even zone sets and wrapped into 1..20, gives the 100 km northing square
     * within its cycle. The latitude band then adds a multiple of 2,000,000 m. Any exception
     * yields (0, 0).
     */
    public static LatLng mgrsToLatLng(String mgrsString) {
        try {
            MGRSRef gp = new MGRSRef(mgrsString);

            int zone = gp.getUtmZoneNumber();
            // Zones 1..6 give sets 1..6, and zone 7 starts again at 1; only the parity of this set
            // is used below.
            int set = (zone - 1) % 6 + 1;

            char columnChar = gp.getEastingID();
            // The index is the distance from 'A', counted from 'B' instead once it passes 14 ('O' is
            // skipped), and reduced by one more once it passes 8 ('I' is skipped).
            int columnNum = columnChar - 'A';
            if (columnNum > 14) {
                columnNum = columnChar - 'B';
            }
            if (columnNum > 8) {
                columnNum--;
            }
            // Each column is a 100 km square. The index modulo 8, plus one, gives the
            // hundred-kilometer digit, and the final modulo keeps the easting below 1,000,000 m.
            // Example: column 'C' gives index 2, so easting 12345 becomes 312345.
            int east = ((columnNum % 8 + 1) * 100000 + gp.getEasting()) % 1000000;

            char rowChar = gp.getNorthingID();
            // '@' is the character just before 'A', so 'A' maps to 1 here, unlike the column
            // index.
            int rowNum = rowChar - '@';
            if (rowNum > 15) {
                rowNum = rowChar - 'A';
            }
            if (rowNum > 9) {
                rowNum--;
            }
            boolean evenSet = set % 2 == 0;
            if (evenSet) {
                // Even sets shift rows back by five, and adding 20 below wraps values under 1 into
                // range. Example: 'B' stays 2 in an odd set, but in an even set becomes -3 and
                // then 17.
                rowNum -= 5;
            }
            if (rowNum < 1) {
                rowNum += 20;
            }

            char band = gp.getUtmZoneChar();
            // Default offset for bands that are not listed. Bands Q, S, U and X choose between two
            // offsets depending on the row letter and set parity, and letters outside Q..X fall
            // back to 0.
            int bandOffset = 2000000;
            switch (band) {
                case 'Q':
                    if (evenSet ? rowChar >= 'C' && rowChar <= 'E' : rowChar >= 'T') {
                        bandOffset = 0;
                    }
                    break;
                case 'R':
                    break;
                case 'S':
                    if (evenSet ? rowChar > 'E' : rowChar < 'R') {
                        bandOffset = 4000000;
                    }
                    break;
                case 'T':
                    bandOffset = 4000000;
                    break;
                case 'U':
                    if (evenSet ? rowChar > 'E' && rowChar < 'U' : rowChar < 'P') {
                        bandOffset = 6000000;
                    } else {
                        bandOffset = 4000000;
                    }
                    break;
                case 'V':
                case 'W':
                    bandOffset = 6000000;
                    break;
                case 'X':
                    bandOffset = (evenSet ? rowChar == 'E' : rowChar == 'V') ? 6000000 : 8000000;
                    break;
                default:
                    bandOffset = 0;
                    break;
            }
            // Example: row index 2 with northing 34567 in band T gives 100000 + 34567 + 4000000 =
            // 4134567.
            int north = (rowNum - 1) * 100000 + gp.getNorthing() + bandOffset;

            UTMRef gpUTM = new UTMRef(zone, band, east, north);
            uk.me.jstott.jcoord.LatLng coordinateWGS84 = gpUTM.toLatLng();
            LatLng coordinate = new LatLng(coordinateWGS84.getLatitude(), coordinateWGS84.getLongitude());

            return coordinate;
        } catch (Exception ignored) {
        }

        return new LatLng(0, 0);
    }

    /**
     * Expects exactly three tokens after splitting: the zone number with a trailing band letter,
     * then easting, then northing, e.g. "33T", "500000", "5000000". A wrong token count, a first
     * token shorter than two characters, or any parse or conversion exception gives (0, 0).
     */
    public static LatLng utmToLatLng(String utmCoordinatesString, String separator) {
        try {
            ArrayList<String> utmCoordinates = coordinatesStringToArray(utmCoordinatesString, separator, false, true);
            if (utmCoordinates.size() != 3 || utmCoordinates.get(0).length() < 2 || utmCoordinates.get(1).length() < 1 || utmCoordinates.get(2).length() < 1) {
                return new LatLng(0, 0);
            }

            // Everything before the last character is the zone number; the last character is the
            // band letter.
            int zone = Integer.parseInt(utmCoordinates.get(0).substring(0, utmCoordinates.get(0).length() - 1));
            char letter = utmCoordinates.get(0).charAt(utmCoordinates.get(0).length() - 1);
            double east = Double.parseDouble(utmCoordinates.get(1));
            double north = Double.parseDouble(utmCoordinates.get(2));

            UTMRef gp = new UTMRef(zone, letter, east, north);
            uk.me.jstott.jcoord.LatLng coordinateWGS84 = gp.toLatLng();
            LatLng coordinate = new LatLng(coordinateWGS84.getLatitude(), coordinateWGS84.getLongitude());

            return coordinate;
        } catch (Exception ignored) {
        }

        return new LatLng(0, 0);
    }

    /**
     * Reads the text in whichever latitude/longitude format is configured; the format is not
     * detected from the input. Degree, minute and second symbols become spaces first, so
     * symbol-separated values split into separate numbers when the separator matches spaces. The
     * separator is a regular expression passed to String.split, and commas are turned into dots.
     * Anything unparsable yields (0, 0).
     */
    public static LatLng latLngStringToLatLng(String latLngString, String separator) {
        latLngString = latLngString.replace("°", " ");
        latLngString = latLngString.replace("'", " ");
        latLngString = latLngString.replace("\"", " ");

        ArrayList<String> coordinates = coordinatesStringToArray(latLngString, separator, false, true);
        if (AppSettings.getInstance().mLatLngFormat == CoordinateTypeLatLngFormat.DEG) {
            // Latitude/longitude [degrees] = 5.1234567
            if (coordinates.size() == 2) {
                try {
                    double latitude = Double.parseDouble(coordinates.get(0));
                    double longitude = Double.parseDouble(coordinates.get(1));
                    return new LatLng(latitude, longitude);
                } catch (Exception ignored) {
                }
            }
        } else if (AppSettings.getInstance().mLatLngFormat == CoordinateTypeLatLngFormat.DEG_MIN) {
            // Latitude/longitude [degrees, minutes] = 5° 6.789'
            if (coordinates.size() == 4) {
                try {
                    double deg1 = Double.parseDouble(coordinates.get(0));
                    // Minutes take the sign of the degrees so they push the value away from zero:
                    // -12 and 30 give -12.5, not -11.5, and -0 and 30 give -0.5.
                    double min1 = Double.parseDouble(coordinates.get(1)) * (Double.compare(deg1, 0) < 0 ? -1 : 1);

                    double deg2 = Double.parseDouble(coordinates.get(2));
                    double min2 = Double.parseDouble(coordinates.get(3)) * (Double.compare(deg2, 0) < 0 ? -1 : 1);

                    double latitude = (min1 / 60) + deg1;
                    double longitude = (min2 / 60) + deg2;
                    return new LatLng(latitude, longitude);
                } catch (Exception ignored) {
                }
            }
        } else if (AppSettings.getInstance().mLatLngFormat == CoordinateTypeLatLngFormat.DEG_MIN_SEC ||
                AppSettings.getInstance().mLatLngFormat == CoordinateTypeLatLngFormat.LETTERS_DEG_MIN_SEC) {
            // Latitude/longitude [degrees, minutes, seconds] or [letter, degrees, minutes, seconds] = 5° 12' 34.567"
            if (AppSettings.getInstance().mLatLngFormat == CoordinateTypeLatLngFormat.LETTERS_DEG_MIN_SEC) {
                // The letters form needs at least six tokens before the hemisphere letters are
                // removed.
                if (coordinates.size() < 6) // 6 - minimum number of elements
                {
                    return new LatLng(0, 0);
                }

                // Standalone N/S/E/W tokens are removed, and S or W negates the following token;
                // after a removal the index stays put, so the shifted element is examined next.
                // Tokens that start with a hemisphere letter, such as "S33", lose the letter and
                // gain a minus sign for S or W. Example: "S 33 52 4.8 E 151 12 26.4" ends as -33,
                // 52, 4.8, 151, 12, 26.4.
                int idx = 0;
                while (idx < coordinates.size()) {
                    if (coordinates.get(idx).equalsIgnoreCase("s") ||
                            coordinates.get(idx).equalsIgnoreCase("n") ||
                            coordinates.get(idx).equalsIgnoreCase("w") ||
                            coordinates.get(idx).equalsIgnoreCase("e")) {
                        if (coordinates.get(idx).equalsIgnoreCase("s") || coordinates.get(idx).equalsIgnoreCase("w")) {
                            if ((idx + 1) < coordinates.size()) {
                                coordinates.set(idx + 1, "-" + coordinates.get(idx + 1));
                            }
                        }

                        coordinates.remove(idx);
                    } else {
                        if ((coordinates.get(idx)).toLowerCase(AppSettings.LOCALE).startsWith("s") ||
                                (coordinates.get(idx)).toLowerCase(AppSettings.LOCALE).startsWith("n") ||
                                (coordinates.get(idx)).toLowerCase(AppSettings.LOCALE).startsWith("w") ||
                                (coordinates.get(idx)).toLowerCase(AppSettings.LOCALE).startsWith("e")) {
                            String prefix = (coordinates.get(idx)).toLowerCase(AppSettings.LOCALE).startsWith("s") ||
                                    (coordinates.get(idx)).toLowerCase(AppSettings.LOCALE).startsWith("w") ? "-" : "";
                            coordinates.set(idx, prefix + coordinates.get(idx).substring(1));
                        }

                        ++idx;
                    }
                }
            }

            // Exactly six numbers are required: degrees, minutes and seconds for latitude, then
            // the same for longitude.
            if (coordinates.size() == 6) {
                try {
                    double deg1 = Double.parseDouble(coordinates.get(0));
                    double min1 = Double.parseDouble(coordinates.get(1)) * (Double.compare(deg1, 0) < 0 ? -1 : 1);
                    double sec1 = Double.parseDouble(coordinates.get(2)) * (Double.compare(deg1, 0) < 0 ? -1 : 1);

                    double deg2 = Double.parseDouble(coordinates.get(3));
                    double min2 = Double.parseDouble(coordinates.get(4)) * (Double.compare(deg2, 0) < 0 ? -1 : 1);
                    double sec2 = Double.parseDouble(coordinates.get(5)) * (Double.compare(deg2, 0) < 0 ? -1 : 1);

                    // Example: 48, 51 and 30.24 give (30.24 / 60 + 51) / 60 + 48 ≈ 48.8584.
                    double latitude = ((sec1 / 60) + min1) / 60 + deg1;
                    double longitude = ((sec2 / 60) + min2) / 60 + deg2;
                    return new LatLng(latitude, longitude);
                } catch (Exception ignored) {
                }
            }
        }

        return new LatLng(0, 0);
    }

    /**
     * Chooses the zone for display. forceUTC always wins, and the UTC setting wins unless
     * useSystemTimeZone is set. The device zone is used for the system setting, when
     * useSystemTimeZone is set, or when there is no coordinate. Otherwise, the zone is looked up
     * from the coordinate. Every non-UTC result is a fixed offset taken at the given instant.
     */
    public static DateTimeZone getTimeZone(DateTime dateTimeInLocal, LatLng coordinate, boolean useSystemTimeZone, boolean forceUTC) {
        if (forceUTC || (AppSettings.getInstance().mTimeZoneType == TimeZoneType.UTC && !useSystemTimeZone)) {
            return DateTimeZone.UTC;
        } else if (AppSettings.getInstance().mTimeZoneType == TimeZoneType.SYSTEM || useSystemTimeZone || coordinate == null) {
            return getZone(TimeZone.getDefault().getID(), new Date(dateTimeInLocal.getMillis()));
        }

        return getZone(TimezoneMapper.latLngToTimezoneString(coordinate.latitude, coordinate.longitude), new Date(dateTimeInLocal.getMillis()));
    }

    /**
     * Returns a fixed-offset zone rather than a zone with rules: the raw offset, plus the DST
     * savings if the date falls in daylight time. Example: a zone with a raw offset of +1 h yields
     * +2 h during daylight time. A null id gives UTC.
     */
    private static DateTimeZone getZone(String zoneID, Date date) {
        if (zoneID == null) {
            return DateTimeZone.UTC;
        }

        TimeZone to = TimeZone.getTimeZone(zoneID);
        if (to == null) {
            return DateTimeZone.UTC;
        }

        int fromOffset = to.getRawOffset();
        if (to.inDaylightTime(date)) {
            fromOffset += to.getDSTSavings();
        }

        return DateTimeZone.forOffsetMillis(fromOffset);
    }

    /**
     * Shared worker for the public formatTime overloads. It picks the zone, builds a pattern for
     * the context's first configured locale, prints the time, and optionally appends the offset.
     */
    private static String formatTime(ContextThemeWrapper context, DateTime dateTimeInLocal, LatLng coordinate, boolean showDate, boolean showTime, boolean showSeconds, boolean useSystemTimeZone, boolean forceUTC, boolean showTimeZone) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);

        String returnValue;
        DateTimeZone timeZone = getTimeZone(dateTimeInLocal, coordinate, useSystemTimeZone, forceUTC);
        DateTimeFormatter format = DateTimeFormat.forPattern(getPattern(locale, showDate, showTime, showSeconds)).withLocale(locale);

        try {
            returnValue = format.print(dateTimeInLocal.withZone(timeZone));
        } catch (IllegalArgumentException ignored) {
            System.setProperty("org.joda.time.DateTimeZone.Provider", "com.velsarel.android.app.gpxviewer.util.FastDateTimeZoneProvider");
            returnValue = format.print(dateTimeInLocal.withZone(timeZone));
        }

        if (showTimeZone) {
            // The offset in milliseconds at that instant is split into whole hours, truncated
            // toward zero, and absolute minutes. Example: 19,800,000 ms gives hours 5 and minutes
            // 30, appended as " (UTC+05:30)"; -12,600,000 ms gives "-03:30"; and zero gives
            // "±00:00".
            long offset = timeZone.getOffset(dateTimeInLocal.getMillis());
            long hours = offset / 3600000L;
            long minutes = Math.abs(offset / 60000L % 60L);

            String hoursString = hours == 0 ? "\u00b1" : hours < 0 ? "-" : "+";
            hoursString += ((hours > -10 && hours < 10) ? "0" : "") + Math.abs(hours);
            String minutesString = ((minutes > 9 || minutes < -9) ? "" : "0") + minutes;
            returnValue += (" (UTC" + hoursString + ":" + minutesString + ")");
        }

        return returnValue;
    }

    /**
     * Builds a two-character Joda style: 'S' requests the short date style, 'M' the medium time
     * style, and '-' omits that part. The locale pattern is then adjusted: a two-digit year
     * becomes four digits, 24-hour mode turns h into H and drops the AM/PM marker, and 12-hour
     * mode turns H into h and adds or widens the marker.
     */
    private static String getPattern(Locale locale, boolean showDate, boolean showTime, boolean showSeconds) {
        char[] skelletonChar = {(showDate ? 'S' : '-'), (showTime ? 'M' : '-')};
        String skelletonString = new String(skelletonChar);
        String pattern = DateTimeFormat.patternForStyle(skelletonString, locale);
        // Runs only when no "yyyy" exists, so a year that already has four digits does not become
        // eight.
        if (!pattern.contains("yyyy")) {
            pattern = pattern.replace("yy", "yyyy");
        }

        if (AppSettings.getInstance().mHour24Format) {
            pattern = pattern.replace("h", "H");
            if (pattern.contains("a")) {
                pattern = pattern.replace("a", "");
            }
        } else {
            pattern = pattern.replace("H", "h");
            if (!pattern.contains("a")) {
                // The marker is inserted after the last seconds letter. If the pattern has no 's',
                // for example when only a date is shown, nothing is added.
                int idx = pattern.lastIndexOf("s");
                if (idx > -1) {
                    pattern = pattern.substring(0, idx + 1) + " aa " + pattern.substring(idx + 1);
                }
            } else {
                pattern = pattern.replace("a", "aa");
            }
        }

        // Removes ":s" first and then any remaining 's', so "HH:mm:ss" becomes "HH:mms" and then
        // "HH:mm".
        if (showTime && !showSeconds) {
            pattern = pattern.replace(":s", "");
            pattern = pattern.replace("s", "");
        }

        return pattern;
    }

    /**
     * A locale counts as 24-hour if its short-date, medium-time pattern contains H.
     */
    public static boolean isHour24Format(Locale locale) {
        String pattern = DateTimeFormat.patternForStyle("SM", locale);
        return pattern.contains("H");
    }

    /**
     * Joins tokens with the separator, optionally stripping degree, minute and second symbols and
     * turning commas into dots. These options apply only to elements after the first, which is
     * copied as is. The list must not be empty, because the first element is read unconditionally.
     */
    public static String coordinatesArrayToString(ArrayList<String> coordinatesArray, String separator, boolean withDegMinSymbols, boolean commaToDot) {
        String coordinateString = coordinatesArray.get(0);
        for (int i = 1; i < coordinatesArray.size(); i++) {
            String coordinate = coordinatesArray.get(i);
            if (!withDegMinSymbols) {
                coordinate = coordinate.replace("°", "").replace("'", "").replace("\"", "");
            }

            coordinateString += separator + (commaToDot ? coordinate.replace(",", ".") : coordinate);
        }

        return coordinateString;
    }

    /**
     * Splits with String.split, so the separator is a regular expression and trailing empty tokens
     * are already dropped. The loop removes the empty tokens left between repeated separators.
     * Example with a single-space separator and commaToDot: "48,5  2,3" gives "48.5" and "2.3".
     */
    public static ArrayList<String> coordinatesStringToArray(String coordinateString, String separator, boolean withDegMinSymbols, boolean commaToDot) {
        ArrayList<String> coordinatesArray = new ArrayList<>(Arrays.asList(coordinateString.split(separator)));
        // Delete empty strings from an ArrayList
        int i = 0;
        while (i < coordinatesArray.size()) {
            if (coordinatesArray.get(i).equals("")) {
                coordinatesArray.remove(i);
                continue; // Keep the index if an element was removed
            } else {
                if (!withDegMinSymbols) {
                    coordinatesArray.set(i, (coordinatesArray.get(i)).replace("°", "").replace("'", "").replace("\"", ""));
                }
                if (commaToDot) {
                    coordinatesArray.set(i, (coordinatesArray.get(i)).replace(",", "."));
                }
            }

            i++;
        }

        return coordinatesArray;
    }


    /**
     * Produces text of the form yyyy-MM-ddTHH:mm:ss.SSSZ: the space from the pattern is turned
     * into "T", and a literal "Z" is appended. An IOException while filling the builder is
     * ignored, and whatever text it holds is used.
     */
    public static String dateTimeMillisToString(long timeInMilis) {
        DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS").withZoneUTC();
        StringBuilder sb = new StringBuilder();
        StringBuilder stringBuilder = new StringBuilder(format.getPrinter().estimatePrintedLength());
        try {
            format.printTo((Appendable) stringBuilder, timeInMilis);
        } catch (IOException ignored) {
        }
        sb.append(stringBuilder.toString().replace(" ", "T"));
        sb.append("Z");

        return sb.toString();
    }

}
