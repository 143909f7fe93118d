/* Stand-in for Google Play services' LocationAvailability (not available here): whether the GPS
 * provider behind the fused-location stand-in is on. */
package com.google.android.gms.location;

public final class LocationAvailability {
    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
