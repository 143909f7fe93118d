/*
 * Offline look-up of the time zone at a position. The world is described by latitude/longitude
 * boxes, each naming the tz database zone that rules there; the boxes are tried in order and the
 * first that holds the point wins, so smaller regions come before the larger ones they sit in.
 * Boxes follow borders only roughly: near a border the zone of a neighbour can come back, which
 * shifts a displayed time by at most the difference between the two zones. A point in no box (open
 * sea, Antarctica) gets the nautical zone of its longitude, e.g. 37.5° W gives Etc/GMT+3 (UTC-3).
 */
package com.velsarel.android.app.gpxviewer.util;

/**
 * All members are static, so the lookup needs no instance; BOXES and ZONES are filled once in the
 * static block when the class is first initialised, and latLngToTimezoneString only reads them
 * after that and never changes them.
 */
public class TimezoneMapper {

    /** Box bounds: minimum latitude, maximum latitude, minimum longitude, maximum longitude. */
    private static final double[][] BOXES;
    /**
     * ZONES[i] is the zone for BOXES[i]; both are filled from the same TABLE row in the same pass,
     * so their indices stay in step only as long as they are built together.
     */
    private static final String[] ZONES;

    /**
     * Each row is {minLat, maxLat, minLng, maxLng, zone}, degrees north and east positive. Rows
     * are tried top to bottom and the earlier row wins where boxes overlap: (54.5, -7.0) lies in
     * the small London row, the Dublin row and the broad London row, and gets the first; (53.0,
     * -7.0) misses the small row and gets Europe/Dublin before the broad London row is reached.
     * Likewise (40.0, -8.0) gets Europe/Lisbon though the Madrid row also holds it. A new row must
     * go above any wider row that covers it, or it is never reached.
     */
    private static final Object[][] TABLE = {
            // --- Europe
            {63.0, 67.0, -25.0, -13.0, "Atlantic/Reykjavik"},
            {36.9, 42.2, -9.6, -6.2, "Europe/Lisbon"},
            {54.0, 55.35, -8.2, -5.4, "Europe/London"},
            {51.4, 55.4, -10.7, -6.0, "Europe/Dublin"},
            {49.8, 61.0, -8.7, 1.8, "Europe/London"},
            {27.6, 29.5, -18.2, -13.3, "Atlantic/Canary"},
            {32.6, 33.2, -17.3, -16.2, "Atlantic/Madeira"},
            {36.8, 39.8, -31.3, -24.9, "Atlantic/Azores"},
            {35.9, 43.8, -9.4, 4.4, "Europe/Madrid"},
            {54.3, 55.3, 19.6, 22.9, "Europe/Kaliningrad"},
            {57.5, 59.7, 21.8, 28.2, "Europe/Tallinn"},
            {55.7, 58.1, 20.9, 28.3, "Europe/Riga"},
            {53.9, 56.5, 20.9, 26.9, "Europe/Vilnius"},
            {59.6, 60.8, 28.3, 31.6, "Europe/Moscow"},
            {59.7, 65.0, 21.0, 31.6, "Europe/Helsinki"},
            {55.3, 69.1, 10.9, 24.2, "Europe/Stockholm"},
            {65.0, 70.1, 23.5, 31.6, "Europe/Helsinki"},
            {57.9, 71.2, 4.5, 31.2, "Europe/Oslo"},
            {54.5, 57.8, 8.0, 15.2, "Europe/Copenhagen"},
            {51.2, 56.2, 23.2, 32.8, "Europe/Minsk"},
            {45.5, 48.5, 26.6, 30.2, "Europe/Chisinau"},
            {44.4, 47.3, 38.3, 40.2, "Europe/Moscow"},
            {50.5, 52.4, 35.7, 40.2, "Europe/Moscow"},
            {44.4, 52.4, 22.1, 40.2, "Europe/Kiev"},
            {39.6, 42.7, 19.0, 21.1, "Europe/Tirane"},
            {40.8, 42.4, 20.4, 23.0, "Europe/Skopje"},
            {34.5, 35.7, 32.2, 34.6, "Asia/Nicosia"},
            {41.3, 41.9, 26.55, 28.3, "Europe/Istanbul"},
            {38.0, 39.0, 26.7, 28.3, "Europe/Istanbul"},
            {34.8, 41.8, 19.3, 28.3, "Europe/Athens"},
            {41.2, 44.2, 22.3, 28.6, "Europe/Sofia"},
            {42.2, 46.2, 18.8, 23.0, "Europe/Belgrade"},
            {45.7, 48.6, 16.1, 22.9, "Europe/Budapest"},
            {43.6, 48.3, 20.2, 29.7, "Europe/Bucharest"},
            {41.0, 43.6, 43.5, 46.7, "Asia/Tbilisi"},
            {40.1, 41.0, 43.6, 46.7, "Asia/Yerevan"},
            {35.8, 42.1, 26.0, 44.8, "Europe/Istanbul"},
            {42.3, 51.1, -5.2, 8.2, "Europe/Paris"},
            {45.0, 55.1, 3.3, 24.2, "Europe/Berlin"},
            {35.5, 47.1, 6.6, 18.6, "Europe/Rome"},
            {42.4, 46.6, 13.4, 19.5, "Europe/Zagreb"},
            // --- Caucasus, Middle East
            {41.0, 43.6, 40.0, 46.7, "Asia/Tbilisi"},
            {38.8, 41.3, 43.4, 46.7, "Asia/Yerevan"},
            {38.4, 41.9, 44.7, 50.4, "Asia/Baku"},
            {29.4, 33.4, 34.2, 35.5, "Asia/Jerusalem"},
            {33.0, 33.8, 36.1, 36.6, "Asia/Damascus"},
            {33.0, 34.7, 35.1, 36.6, "Asia/Beirut"},
            {29.2, 33.4, 34.9, 39.3, "Asia/Amman"},
            {32.3, 37.3, 35.7, 42.4, "Asia/Damascus"},
            {28.5, 30.1, 46.5, 48.5, "Asia/Kuwait"},
            {29.0, 37.4, 38.8, 48.6, "Asia/Baghdad"},
            {24.4, 26.2, 50.7, 51.7, "Asia/Qatar"},
            {22.6, 26.1, 51.5, 56.4, "Asia/Dubai"},
            {25.6, 26.4, 56.0, 56.5, "Asia/Muscat"},
            {16.6, 24.0, 52.0, 59.9, "Asia/Muscat"},
            {38.3, 42.8, 52.4, 63.3, "Asia/Ashgabat"},
            {37.5, 38.3, 58.2, 63.3, "Asia/Ashgabat"},
            {36.6, 37.5, 60.3, 63.3, "Asia/Ashgabat"},
            {25.0, 39.8, 44.0, 63.3, "Asia/Tehran"},
            {12.1, 19.0, 42.5, 53.1, "Asia/Aden"},
            {22.0, 25.5, 34.5, 36.9, "Africa/Cairo"},
            {18.0, 22.0, 34.5, 38.6, "Africa/Khartoum"},
            {16.3, 32.2, 34.5, 55.7, "Asia/Riyadh"},
            // --- Central and South Asia
            {36.7, 41.1, 67.3, 75.2, "Asia/Dushanbe"},
            {39.2, 43.3, 69.3, 80.3, "Asia/Bishkek"},
            {37.2, 45.6, 56.0, 73.1, "Asia/Tashkent"},
            {35.1, 42.8, 52.4, 66.7, "Asia/Ashgabat"},
            {40.5, 51.5, 46.5, 80.0, "Asia/Almaty"},
            {45.0, 54.3, 60.0, 87.3, "Asia/Almaty"},
            {54.3, 55.5, 60.0, 71.0, "Asia/Almaty"},
            {29.3, 38.5, 60.5, 71.2, "Asia/Kabul"},
            {23.6, 30.0, 60.8, 71.1, "Asia/Karachi"},
            {30.0, 37.1, 66.0, 74.5, "Asia/Karachi"},
            {35.5, 37.1, 74.5, 74.9, "Asia/Karachi"},
            {26.3, 30.5, 80.0, 88.2, "Asia/Kathmandu"},
            {26.7, 28.3, 88.7, 92.1, "Asia/Thimphu"},
            {20.6, 26.7, 88.0, 92.7, "Asia/Dhaka"},
            {5.9, 9.9, 79.5, 81.9, "Asia/Colombo"},
            {-0.7, 7.1, 72.6, 73.8, "Indian/Maldives"},
            {6.7, 35.5, 68.1, 92.0, "Asia/Kolkata"},
            {24.0, 29.5, 92.0, 96.0, "Asia/Kolkata"},
            {15.5, 28.6, 92.2, 98.5, "Asia/Yangon"},
            {9.8, 15.5, 97.3, 98.8, "Asia/Yangon"},
            // --- East and South-East Asia
            {41.6, 52.2, 87.7, 100.0, "Asia/Hovd"},
            {41.6, 52.2, 100.0, 119.9, "Asia/Ulaanbaatar"},
            {37.7, 43.0, 124.2, 130.7, "Asia/Pyongyang"},
            {33.1, 38.6, 124.6, 131.9, "Asia/Seoul"},
            {24.0, 41.0, 122.9, 154.0, "Asia/Tokyo"},
            {41.0, 45.6, 139.3, 154.0, "Asia/Tokyo"},
            {21.9, 25.3, 120.0, 122.0, "Asia/Taipei"},
            {22.15, 22.56, 113.8, 114.45, "Asia/Hong_Kong"},
            {8.4, 23.4, 102.1, 109.5, "Asia/Ho_Chi_Minh"},
            {13.9, 22.5, 100.1, 107.7, "Asia/Vientiane"},
            {10.4, 14.7, 102.3, 107.7, "Asia/Phnom_Penh"},
            {5.6, 20.5, 97.3, 105.7, "Asia/Bangkok"},
            {9.8, 28.6, 92.2, 101.2, "Asia/Yangon"},
            {42.3, 48.0, 131.0, 139.0, "Asia/Vladivostok"},
            {48.0, 53.6, 134.8, 141.0, "Asia/Vladivostok"},
            {18.0, 53.6, 73.5, 134.8, "Asia/Shanghai"},
            {1.15, 1.48, 103.6, 104.1, "Asia/Singapore"},
            {1.2, 6.8, 99.6, 104.6, "Asia/Kuala_Lumpur"},
            {4.5, 21.2, 116.9, 126.7, "Asia/Manila"},
            {1.0, 7.4, 109.5, 119.3, "Asia/Kuching"},
            {-9.5, -8.1, 124.0, 127.4, "Asia/Dili"},
            {-11.0, 6.0, 95.0, 114.5, "Asia/Jakarta"},
            {-11.0, 6.0, 114.5, 125.0, "Asia/Makassar"},
            {-11.0, 6.0, 125.0, 141.0, "Asia/Jayapura"},
            // --- Russia (south of it handled above)
            {50.0, 56.0, 47.0, 54.0, "Europe/Samara"},
            {41.0, 82.0, 27.0, 50.0, "Europe/Moscow"},
            {50.0, 82.0, 50.0, 66.0, "Asia/Yekaterinburg"},
            {53.0, 82.0, 66.0, 76.0, "Asia/Omsk"},
            {49.0, 82.0, 76.0, 88.0, "Asia/Novosibirsk"},
            {49.0, 82.0, 88.0, 106.0, "Asia/Krasnoyarsk"},
            {49.0, 82.0, 106.0, 116.0, "Asia/Irkutsk"},
            {49.0, 82.0, 116.0, 135.0, "Asia/Yakutsk"},
            {42.0, 82.0, 135.0, 152.0, "Asia/Vladivostok"},
            {44.0, 82.0, 152.0, 162.0, "Asia/Magadan"},
            {50.0, 82.0, 162.0, 180.0, "Asia/Kamchatka"},
            {64.0, 72.0, -180.0, -168.0, "Asia/Anadyr"},
            // --- Africa
            {27.6, 35.95, -13.2, -1.0, "Africa/Casablanca"},
            {20.7, 27.7, -17.1, -8.7, "Africa/El_Aaiun"},
            {14.7, 27.3, -17.1, -4.8, "Africa/Nouakchott"},
            {14.8, 17.3, -25.4, -22.6, "Atlantic/Cape_Verde"},
            {30.2, 37.4, 7.5, 11.6, "Africa/Tunis"},
            {19.0, 37.1, -8.7, 9.3, "Africa/Algiers"},
            {19.5, 33.2, 9.3, 25.2, "Africa/Tripoli"},
            {22.0, 31.7, 24.7, 36.9, "Africa/Cairo"},
            {12.4, 18.0, 36.4, 43.2, "Africa/Asmara"},
            {10.9, 12.8, 41.7, 43.5, "Africa/Djibouti"},
            {3.4, 14.9, 33.0, 48.0, "Africa/Addis_Ababa"},
            {-1.7, 12.0, 41.0, 51.4, "Africa/Mogadishu"},
            {-4.7, 5.0, 33.9, 41.9, "Africa/Nairobi"},
            {-1.5, 4.2, 29.5, 35.0, "Africa/Kampala"},
            {-4.5, -1.0, 28.8, 30.9, "Africa/Kigali"},
            {-11.8, -1.0, 29.3, 40.4, "Africa/Dar_es_Salaam"},
            {8.7, 22.2, 21.8, 38.6, "Africa/Khartoum"},
            {3.5, 12.2, 24.1, 35.9, "Africa/Juba"},
            {-25.7, -11.9, 43.2, 50.5, "Indian/Antananarivo"},
            {-20.6, -19.9, 57.3, 57.9, "Indian/Mauritius"},
            {-21.4, -20.8, 55.2, 55.9, "Indian/Reunion"},
            {-4.8, -4.2, 55.2, 55.9, "Indian/Mahe"},
            {4.2, 13.9, 2.7, 14.7, "Africa/Lagos"},
            {1.6, 13.1, 8.5, 16.2, "Africa/Douala"},
            {11.7, 23.5, 0.2, 16.0, "Africa/Niamey"},
            {7.4, 23.5, 13.5, 24.0, "Africa/Ndjamena"},
            {2.2, 11.0, 14.4, 27.5, "Africa/Bangui"},
            {6.2, 12.4, 0.7, 3.9, "Africa/Porto-Novo"},
            {-5.0, 2.3, 8.7, 18.7, "Africa/Brazzaville"},
            {-13.5, 5.4, 12.2, 21.0, "Africa/Kinshasa"},
            {-13.5, 5.4, 21.0, 31.3, "Africa/Lubumbashi"},
            {-18.1, -4.4, 11.7, 24.1, "Africa/Luanda"},
            {-29.0, -16.9, 11.7, 25.3, "Africa/Windhoek"},
            {-35.0, -22.1, 16.4, 32.9, "Africa/Johannesburg"},
            {-27.0, -8.0, 20.0, 41.0, "Africa/Maputo"},
            {4.0, 27.0, -17.6, 1.8, "Africa/Abidjan"},
            // --- Oceania
            {-35.2, -13.5, 112.9, 129.0, "Australia/Perth"},
            {-26.0, -10.9, 129.0, 138.0, "Australia/Darwin"},
            {-38.1, -26.0, 129.0, 141.0, "Australia/Adelaide"},
            {-43.7, -39.5, 143.8, 148.5, "Australia/Hobart"},
            {-39.2, -34.0, 140.9, 150.0, "Australia/Melbourne"},
            {-37.6, -28.9, 141.0, 154.0, "Australia/Sydney"},
            {-29.2, -10.0, 138.0, 154.0, "Australia/Brisbane"},
            {-47.5, -34.0, 166.0, 178.6, "Pacific/Auckland"},
            {-44.5, -43.5, -177.0, -176.0, "Pacific/Chatham"},
            {-11.7, -1.0, 141.0, 156.0, "Pacific/Port_Moresby"},
            {-23.0, -19.5, 163.5, 168.2, "Pacific/Noumea"},
            {-21.0, -12.0, 177.0, 180.0, "Pacific/Fiji"},
            {-21.0, -12.0, -180.0, -178.0, "Pacific/Fiji"},
            {13.2, 13.7, 144.6, 145.0, "Pacific/Guam"},
            {18.9, 22.3, -160.3, -154.8, "Pacific/Honolulu"},
            // --- North America
            {60.3, 69.7, -141.0, -124.0, "America/Whitehorse"},
            {51.0, 72.0, -180.0, -129.9, "America/Anchorage"},
            {46.6, 51.7, -59.5, -52.6, "America/St_Johns"},
            {43.4, 48.1, -66.9, -59.7, "America/Halifax"},
            {51.7, 60.4, -67.8, -55.6, "America/Goose_Bay"},
            {31.3, 37.0, -114.8, -109.0, "America/Phoenix"},
            {32.5, 49.0, -125.0, -114.0, "America/Los_Angeles"},
            {31.3, 49.0, -114.0, -102.0, "America/Denver"},
            {25.8, 37.0, -102.0, -85.5, "America/Chicago"},
            {37.0, 49.5, -102.0, -87.5, "America/Chicago"},
            {24.5, 49.0, -90.0, -66.9, "America/New_York"},
            {49.0, 60.0, -110.0, -101.4, "America/Regina"},
            {49.0, 60.0, -101.4, -89.0, "America/Winnipeg"},
            {49.0, 60.0, -120.0, -110.0, "America/Edmonton"},
            {48.3, 60.0, -139.0, -114.0, "America/Vancouver"},
            {41.7, 63.0, -90.0, -57.1, "America/Toronto"},
            {60.0, 69.7, -141.0, -124.0, "America/Whitehorse"},
            {60.0, 78.0, -124.0, -102.0, "America/Yellowknife"},
            {60.0, 83.0, -102.0, -61.0, "America/Iqaluit"},
            {59.7, 83.7, -73.0, -11.0, "America/Nuuk"},
            // --- Central America, Mexico, Caribbean
            {15.9, 18.5, -89.2, -87.5, "America/Belize"},
            {13.7, 17.8, -92.2, -88.2, "America/Guatemala"},
            {13.1, 14.5, -90.2, -87.6, "America/El_Salvador"},
            {10.7, 16.5, -89.4, -83.1, "America/Tegucigalpa"},
            {8.0, 11.2, -86.0, -82.5, "America/Costa_Rica"},
            {7.2, 9.7, -83.1, -77.1, "America/Panama"},
            {17.8, 21.6, -89.3, -86.7, "America/Cancun"},
            {28.0, 32.7, -117.2, -112.7, "America/Tijuana"},
            {26.3, 32.5, -115.0, -108.4, "America/Hermosillo"},
            {21.0, 28.0, -115.0, -104.3, "America/Mazatlan"},
            {25.5, 31.8, -109.1, -103.3, "America/Chihuahua"},
            {14.5, 32.7, -118.4, -86.7, "America/Mexico_City"},
            {19.8, 23.3, -85.0, -74.1, "America/Havana"},
            {20.9, 27.3, -79.6, -72.7, "America/Nassau"},
            {17.7, 18.6, -78.4, -76.2, "America/Jamaica"},
            {18.0, 20.1, -74.5, -71.6, "America/Port-au-Prince"},
            {17.5, 19.95, -71.6, -68.3, "America/Santo_Domingo"},
            {17.9, 18.6, -67.3, -65.2, "America/Puerto_Rico"},
            {10.0, 18.5, -65.0, -59.4, "America/Port_of_Spain"},
            {31.9, 32.6, -65.2, -64.4, "Atlantic/Bermuda"},
            // --- South America
            {-1.5, 0.7, -92.0, -89.2, "Pacific/Galapagos"},
            {-5.0, 1.5, -81.1, -75.2, "America/Guayaquil"},
            {-4.2, 12.5, -79.0, -72.0, "America/Bogota"},
            {-4.2, 6.5, -72.0, -67.5, "America/Bogota"},
            {0.6, 12.2, -73.4, -59.8, "America/Caracas"},
            {1.2, 8.6, -61.4, -56.5, "America/Guyana"},
            {1.8, 6.0, -58.1, -53.9, "America/Paramaribo"},
            {2.1, 5.8, -54.6, -51.6, "America/Cayenne"},
            {-18.4, 0.0, -81.4, -68.7, "America/Lima"},
            {-10.2, -9.7, -69.7, -66.6, "America/Rio_Branco"},
            {-22.9, -9.7, -69.7, -57.5, "America/La_Paz"},
            {-22.1, -17.2, -57.8, -50.9, "America/Campo_Grande"},
            {-27.6, -19.3, -62.7, -54.3, "America/Asuncion"},
            {-27.3, -27.0, -109.5, -109.2, "Pacific/Easter"},
            {-28.0, -17.5, -71.7, -67.0, "America/Santiago"},
            {-56.0, -28.0, -75.7, -70.0, "America/Santiago"},
            {-35.0, -30.1, -58.3, -53.1, "America/Montevideo"},
            {-55.1, -21.8, -73.6, -53.6, "America/Argentina/Buenos_Aires"},
            {-52.5, -51.0, -61.5, -57.6, "Atlantic/Stanley"},
            {-11.2, -7.1, -74.0, -66.6, "America/Rio_Branco"},
            {-10.0, 5.3, -74.0, -56.0, "America/Manaus"},
            {-18.0, -7.3, -61.6, -50.2, "America/Cuiaba"},
            {-24.1, -17.2, -58.2, -50.9, "America/Campo_Grande"},
            {-34.0, 5.3, -74.0, -34.7, "America/Sao_Paulo"},
    };

    static {
        // Both arrays are sized to the row count of TABLE here and never resized, so new boxes can
        // only come from new TABLE rows.
        BOXES = new double[TABLE.length][];
        ZONES = new String[TABLE.length];
        // Rows are copied in TABLE order, which keeps the first-match priority of the table intact
        // in BOXES.
        for (int i = 0; i < TABLE.length; i++) {
            // The bounds are read through Number rather than cast to Double, so a row written with
            // an int literal such as 180 still loads. A row with fewer than five entries or a
            // non-numeric bound throws here, which fails class initialisation and makes every
            // later use of TimezoneMapper throw as well.
            BOXES[i] = new double[]{
                    ((Number) TABLE[i][0]).doubleValue(), ((Number) TABLE[i][1]).doubleValue(),
                    ((Number) TABLE[i][2]).doubleValue(), ((Number) TABLE[i][3]).doubleValue()};
            // The fifth entry must be a String; it is returned unchanged, so the id spelled in the
            // row is exactly what callers receive.
            ZONES[i] = (String) TABLE[i][4];
        }
    }

    /**
     * Returns the tz database id of the zone at the position, e.g. "Europe/Paris" for (48.86, 2.35).
     * Longitudes outside -180..180 are wrapped first.
     */
    public static String latLngToTimezoneString(double lat, double lng) {
        // Subtracts whole turns until the value is at most 180, e.g. 190 becomes -170; the point
        // (65.0, 190.0) then falls in the Asia/Anadyr row, which sits above the America/Anchorage
        // row that also covers -170 at that latitude. Exactly 180 is left as it is.
        while (lng > 180) {
            lng -= 360;
        }
        // Only runs when the longitude started below -180, since the first loop never leaves a
        // value at or below -180: -190 becomes 170. Exactly -180 stays, so the antimeridian keeps
        // the sign it was given. A NaN longitude passes both loops untouched because every
        // comparison with NaN is false.
        while (lng < -180) {
            lng += 360;
        }

        // A linear scan in table order that stops at the first match, so the cost depends on how
        // far down the matching row sits; points in no box test every row before falling through
        // to the nautical zone.
        for (int i = 0; i < BOXES.length; i++) {
            double[] box = BOXES[i];
            // All four bounds are inclusive, so a point on an edge shared by two rows goes to the
            // earlier one: (45.0, 100.0) lies on the edge between the Asia/Hovd and
            // Asia/Ulaanbaatar rows and returns Asia/Hovd. A NaN latitude or longitude fails every
            // test and drops to the nautical zone.
            if (lat >= box[0] && lat <= box[1] && lng >= box[2] && lng <= box[3]) {
                // Returns the String held in ZONES, so no new string is built for a point inside a
                // box.
                return ZONES[i];
            }
        }

        // Nautical zone: 15° of longitude per hour, centred on multiples of 15°. The Etc ids have
        // the inverted sign (Etc/GMT+3 is three hours behind UTC).
        int hours = (int) Math.round(lng / 15.0);
        // Math.round rounds halves upward, so a longitude of 7.5 gives hours 1 while -7.5 gives 0;
        // every longitude from -7.5 up to just below 7.5 lands here, as does a NaN longitude,
        // because Math.round(NaN) is 0. The point (0.0, -30.0) lies in no row and gives hours -2
        // instead.
        if (hours == 0) {
            // The plain id is returned for zero because the general branch below would build
            // "Etc/GMT+0" from hours 0.
            return "Etc/GMT";
        }
        // Hours east build "Etc/GMT-" and hours west build "Etc/GMT+" with the sign dropped: (0.0,
        // -30.0) gives hours -2 and "Etc/GMT+2", (0.0, 180.0) gives hours 12 and "Etc/GMT-12", and
        // (0.0, -180.0) gives "Etc/GMT+12". Since the longitude is already within -180..180, hours
        // stay between -12 and 12.
        return hours > 0 ? "Etc/GMT-" + hours : "Etc/GMT+" + (-hours);
    }
}
