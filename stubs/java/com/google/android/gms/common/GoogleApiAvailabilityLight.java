/* Stand-in for Google Play services' GoogleApiAvailabilityLight (not available here): holds the
 * client version the app asks GoogleApiAvailability about. */
package com.google.android.gms.common;

public class GoogleApiAvailabilityLight {
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 12451000;

    GoogleApiAvailabilityLight() {
    }
}
