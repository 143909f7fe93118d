/*
 * Checks Unit's conversions and formats against the AppSettings values, which the tests change
 * directly. The static methods read the current setting, so most assertions depend on the setting
 * assigned just before them. setUp reloads the units with a themed context, also used for
 * formatting coordinates. Coordinates are checked against known UTM and MGRS values and by
 * formatting a point and parsing it back.
 */
package com.velsarel.android.app.gpxviewer.preference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.ContextThemeWrapper;
import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.TestApp;
import com.velsarel.android.app.gpxviewer.enumeration.CoordinateType;
import com.velsarel.android.app.gpxviewer.enumeration.CoordinateTypeLatLngFormat;
import com.velsarel.android.app.gpxviewer.enumeration.DistanceUnits;
import com.velsarel.android.app.gpxviewer.enumeration.ElevationUnits;
import com.velsarel.android.app.gpxviewer.enumeration.SpeedUnits;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Units and coordinate formats that every screen shows. */
@RunWith(RobolectricTestRunner.class)
public class UnitTest {
    private AppSettings settings;
    private ContextThemeWrapper ctx;

    @Before
    public void setUp() {
        TestApp.quietStart();
        settings = AppSettings.getInstance();
        ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppBaseTheme);
        // Reloaded for each test, once quietStart has made the settings instance available.
        Unit.getInstance().reloadUnits(ctx);
    }

    @Test
    public void distanceSpeedAndElevationUnits() {
        settings.mDistanceUnits = DistanceUnits.METRIC_M_KM;
        assertEquals(850f, Unit.convertMetersToCurrentDistanceUnits(850f), 1e-3);
        // In the metric setting, 1500 m comes out as kilometres with three decimals, while 850 m
        // above stays in metres.
        assertEquals("1.500 km", Unit.formatDistance(Unit.convertMetersToCurrentDistanceUnits(1500f), 1500f, true, true));
        settings.mDistanceUnits = DistanceUnits.IMPERIAL_FT_MI;
        // In the imperial setting, 1000 m still comes out in feet (times 3.28084), but 3218.69 m,
        // two miles, is shown in miles.
        assertEquals(3280.84f, Unit.convertMetersToCurrentDistanceUnits(1000f), 0.01);
        assertEquals("2.000 mi", Unit.formatDistance(Unit.convertMetersToCurrentDistanceUnits(3218.69f), 3218.69f, true, true));
        // The second argument, in metres, picks the unit: with 3000 m the 2 is read as miles,
        // giving 3218.69 m.
        assertEquals(3218.69f, Unit.convertCurrentDistanceUnitsToMeters(2f, 3000f), 0.01);
        settings.mDistanceUnits = DistanceUnits.NAUTICAL_M_NMI;
        // One nautical mile is 1852 m, so 3704 m gives 2.
        assertEquals(2f, Unit.convertMetersToCurrentDistanceUnits(3704f), 1e-4);

        settings.mSpeedUnits = SpeedUnits.KILOMETERS_PER_HOUR;
        // 10 m/s times 3.6 is 36 km/h; the reverse conversion divides by the same factor.
        assertEquals(36f, Unit.convertMetersPerSecondToCurrentSpeedUnits(10f), 1e-3);
        assertEquals(10f, Unit.convertCurrentSpeedUnitsToMetersPerSecond(36f), 1e-4);
        assertEquals("36.0 km/h", Unit.formatSpeed(36.0, true, true));
        settings.mSpeedUnits = SpeedUnits.MILES_PER_HOUR;
        // 10 m/s is 22.369 mph and 19.438 knots.
        assertEquals(22.369f, Unit.convertMetersPerSecondToCurrentSpeedUnits(10f), 1e-3);
        settings.mSpeedUnits = SpeedUnits.KNOTS;
        assertEquals(19.438f, Unit.convertMetersPerSecondToCurrentSpeedUnits(10f), 1e-3);

        settings.mElevationUnits = ElevationUnits.FEETS;
        // 100 m is 328.084 ft at 3.28084 ft per metre.
        assertEquals(328.084f, Unit.convertMetersToCurrentElevationUnits(100f), 1e-3);
        assertEquals(100f, Unit.convertCurrentElevationUnitsToMeters(328.084f), 1e-3);
    }

    @Test
    public void knownPointsInUtmAndMgrsAndBack() {
        LatLng bratislava = new LatLng(48.1486, 17.1077); // Slovakia, zone 33U
        // UTM gives zone with band, easting and northing as three strings. MGRS gives one string:
        // zone 33U, square XP, then the easting and northing modulo 100000, 56769 and 34965, five
        // digits each.
        assertArrayEquals(new String[] {"33U", "656769.06", "5334965.01"}, Unit.formatCoordinate(ctx, bratislava, CoordinateType.UTM));
        assertArrayEquals(new String[] {"33UXP5676934965"}, Unit.formatCoordinate(ctx, bratislava, CoordinateType.MGRS));

        settings.mCoordinateType = CoordinateType.UTM;
        // With the coordinate type set to match, the text and its space separator are parsed back
        // to within the assertNear tolerance.
        assertNear(bratislava, Unit.convertCurrentCoordinateUnitsToLatLng("33U 656769.06 5334965.01", " "));
        settings.mCoordinateType = CoordinateType.MGRS;
        assertNear(bratislava, Unit.convertCurrentCoordinateUnitsToLatLng("33UXP5676934965", " "));
        // Column letter J (the first column of zone set 2, after the skipped I): Thoothukudi, India.
        assertNear(new LatLng(8.7642, 78.1348), Unit.convertCurrentCoordinateUnitsToLatLng("44PJQ8474669984", " "));
        // Row letters A to E of even zone sets, in bands S and U: Tokyo, Hamburg and Warsaw.
        for (LatLng p : new LatLng[] {new LatLng(35.6812, 139.7671), new LatLng(53.5511, 9.9937), new LatLng(52.2297, 21.0122)}) {
            // formatCoordinate without a type uses the setting, still MGRS here, so each point
            // goes to MGRS and back.
            assertNear(p, Unit.convertCurrentCoordinateUnitsToLatLng(Unit.formatCoordinate(ctx, p)[0], " "));
        }
    }

    /** The coordinates dialog is filled with the formatted position and parses it back (MainActivity). */
    @Test
    public void degreesAndMinutesKeepTheSignBetweenMinusOneAndZero() {
        settings.mCoordinateType = CoordinateType.LAT_LNG;
        // The whole degrees of both values are zero, so only an explicit minus keeps the point
        // south and west.
        LatLng p = new LatLng(-0.5, -0.25); // just south of the equator and west of Greenwich
        for (CoordinateTypeLatLngFormat format : new CoordinateTypeLatLngFormat[] {CoordinateTypeLatLngFormat.DEG_MIN, CoordinateTypeLatLngFormat.DEG_MIN_SEC}) {
            settings.mLatLngFormat = format;
            String[] text = Unit.formatCoordinate(ctx, p);
            // The format name is the failure message, showing which format lost the sign.
            assertEquals(format.name(), "-0°", text[0].substring(0, 3));
            // The formatted parts are joined with spaces and parsed back, which must give the same
            // point.
            assertNear(p, Unit.convertCurrentCoordinateUnitsToLatLng(Unit.coordinatesArrayToString(new ArrayList<>(Arrays.asList(text)), " ", true, false), " "));
        }
    }

    /**
     * 2e-5 degrees is about 2 m of latitude, enough to absorb the rounding of the formatted texts.
     */
    private static void assertNear(LatLng expected, LatLng actual) {
        assertEquals(expected.latitude, actual.latitude, 2e-5);
        assertEquals(expected.longitude, actual.longitude, 2e-5);
    }
}
