/*
 * Stand-in for uk.me.jstott.jcoord.UTMRef (jcoord, not served): a WGS84 UTM reference, i.e. the
 * longitude zone (1..60), the latitude band letter (C..X without I and O), easting and northing in
 * metres (called unnamed.UTMCoord in the decompiled code). Converts to and from latitude/longitude
 * with the Transverse Mercator projection written as Krueger's series in n (third order, accurate
 * to well below a millimetre inside a zone), scale 0.9996, false easting 500 km and false northing
 * 10000 km south of the equator. Bands N..X are north of the equator. Zones follow the Norway
 * (32V) and Svalbard (31X..37X) exceptions.
 */
package uk.me.jstott.jcoord;

public class UTMRef {
    static final String BAND_LETTERS = "CDEFGHJKLMNPQRSTUVWX";

    private static final double A = 6378137.0;
    private static final double F = 1 / 298.257223563;
    private static final double K0 = 0.9996;
    private static final double FALSE_EASTING = 500000.0;
    private static final double FALSE_NORTHING_SOUTH = 10000000.0;

    private static final double N = F / (2 - F);
    private static final double N2 = N * N;
    private static final double N3 = N2 * N;
    /** Radius of the rectifying sphere. */
    private static final double RECT_A = A / (1 + N) * (1 + N2 / 4 + N2 * N2 / 64);
    private static final double[] ALPHA = {N / 2 - 2 * N2 / 3 + 5 * N3 / 16, 13 * N2 / 48 - 3 * N3 / 5, 61 * N3 / 240};
    private static final double[] BETA = {N / 2 - 2 * N2 / 3 + 37 * N3 / 96, N2 / 48 + N3 / 15, 17 * N3 / 480};
    private static final double[] DELTA = {2 * N - 2 * N2 / 3 - 2 * N3, 7 * N2 / 3 - 8 * N3 / 5, 56 * N3 / 15};
    private static final double TWO_SQRT_N = 2 * Math.sqrt(N) / (1 + N);

    private final int lngZone;
    private final char latZone;
    private final double easting;
    private final double northing;

    /** Throws IllegalArgumentException for a zone outside 1..60 or an unknown band letter. */
    public UTMRef(int lngZone, char latZone, double easting, double northing) {
        latZone = Character.toUpperCase(latZone);
        if (lngZone < 1 || lngZone > 60) {
            throw new IllegalArgumentException("UTM zone " + lngZone + " is not in 1..60");
        }
        if (BAND_LETTERS.indexOf(latZone) < 0) {
            throw new IllegalArgumentException("UTM latitude band " + latZone + " is not one of " + BAND_LETTERS);
        }
        this.lngZone = lngZone;
        this.latZone = latZone;
        this.easting = easting;
        this.northing = northing;
    }

    public int getLngZone() {
        return lngZone;
    }

    public char getLatZone() {
        return latZone;
    }

    public double getEasting() {
        return easting;
    }

    public double getNorthing() {
        return northing;
    }

    public LatLng toLatLng() {
        double y = northing - (latZone >= 'N' ? 0 : FALSE_NORTHING_SOUTH);
        double xi = y / (K0 * RECT_A);
        double eta = (easting - FALSE_EASTING) / (K0 * RECT_A);
        double xiP = xi;
        double etaP = eta;
        for (int j = 1; j <= 3; j++) {
            xiP -= BETA[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
            etaP -= BETA[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
        }
        double chi = Math.asin(Math.sin(xiP) / Math.cosh(etaP));
        double phi = chi;
        for (int j = 1; j <= 3; j++) {
            phi += DELTA[j - 1] * Math.sin(2 * j * chi);
        }
        double lambda = Math.atan2(Math.sinh(etaP), Math.cos(xiP));
        double longitude = centralMeridian(lngZone) + Math.toDegrees(lambda);
        if (longitude >= 180) {
            longitude -= 360;
        } else if (longitude < -180) {
            longitude += 360;
        }
        return new LatLng(Math.toDegrees(phi), longitude);
    }

    @Override
    public String toString() {
        return lngZone + Character.toString(latZone) + " " + easting + " " + northing;
    }

    static UTMRef fromLatLng(double latitude, double longitude) {
        if (Double.isNaN(latitude) || Double.isNaN(longitude) || latitude < -80 || latitude > 84) {
            throw new IllegalArgumentException("Latitude " + latitude + " is outside the UTM grid (-80..84)");
        }
        longitude = ((longitude + 180) % 360 + 360) % 360 - 180;
        int zone = zone(latitude, longitude);
        char band = band(latitude);

        double phi = Math.toRadians(latitude);
        double lambda = Math.toRadians(longitude - centralMeridian(zone));
        double t = Math.sinh(atanh(Math.sin(phi)) - TWO_SQRT_N * atanh(TWO_SQRT_N * Math.sin(phi)));
        double xiP = Math.atan2(t, Math.cos(lambda));
        double etaP = atanh(Math.sin(lambda) / Math.sqrt(1 + t * t));
        double xi = xiP;
        double eta = etaP;
        for (int j = 1; j <= 3; j++) {
            xi += ALPHA[j - 1] * Math.sin(2 * j * xiP) * Math.cosh(2 * j * etaP);
            eta += ALPHA[j - 1] * Math.cos(2 * j * xiP) * Math.sinh(2 * j * etaP);
        }
        double easting = FALSE_EASTING + K0 * RECT_A * eta;
        double northing = K0 * RECT_A * xi + (latitude < 0 ? FALSE_NORTHING_SOUTH : 0);
        return new UTMRef(zone, band, easting, northing);
    }

    private static int zone(double latitude, double longitude) {
        int zone = (int) Math.floor((longitude + 180) / 6) + 1;
        if (zone > 60) {
            zone = 60;
        }
        if (latitude >= 56 && latitude < 64 && longitude >= 3 && longitude < 12) {
            return 32;
        }
        if (latitude >= 72) {
            if (longitude >= 0 && longitude < 9) {
                return 31;
            } else if (longitude >= 9 && longitude < 21) {
                return 33;
            } else if (longitude >= 21 && longitude < 33) {
                return 35;
            } else if (longitude >= 33 && longitude < 42) {
                return 37;
            }
        }
        return zone;
    }

    private static char band(double latitude) {
        int index = (int) Math.floor((latitude + 80) / 8);
        return BAND_LETTERS.charAt(Math.min(index, BAND_LETTERS.length() - 1));
    }

    private static double centralMeridian(int zone) {
        return (zone - 1) * 6 - 180 + 3;
    }

    private static double atanh(double x) {
        return 0.5 * Math.log((1 + x) / (1 - x));
    }
}
