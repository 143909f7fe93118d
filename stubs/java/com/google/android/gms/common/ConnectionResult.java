/* Stand-in for Google Play services' ConnectionResult (not available here): the result code the
 * app compares GoogleApiAvailability's answer with. */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
