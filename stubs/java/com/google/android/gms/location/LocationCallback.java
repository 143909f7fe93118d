/* Stand-in for Google Play services' LocationCallback (not available here): the app extends it to
 * receive fixes from FusedLocationProviderClient. */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
