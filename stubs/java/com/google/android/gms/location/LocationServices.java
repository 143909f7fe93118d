/* Stand-in for Google Play services' LocationServices (not available here): gives the
 * fused-location stand-in, which hands on to android.location.LocationManager. */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
