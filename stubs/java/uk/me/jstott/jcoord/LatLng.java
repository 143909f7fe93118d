/*
 * Stand-in for uk.me.jstott.jcoord.LatLng (jcoord, not served): a WGS84 latitude/longitude in
 * degrees that converts to UTM and MGRS (called unnamed.GeoPoint in the decompiled code). The
 * maths is the Transverse Mercator projection (Krueger series) in UTMRef.
 */
package uk.me.jstott.jcoord;

public class LatLng {
    private final double latitude;
    private final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Throws IllegalArgumentException outside the UTM grid (latitudes below -80 or above 84). */
    public UTMRef toUTMRef() {
        return UTMRef.fromLatLng(latitude, longitude);
    }

    /** Throws IllegalArgumentException outside the UTM grid (latitudes below -80 or above 84). */
    public MGRSRef toMGRSRef() {
        return new MGRSRef(toUTMRef());
    }

    @Override
    public String toString() {
        return "(" + latitude + ", " + longitude + ")";
    }
}
