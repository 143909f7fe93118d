/* Stand-in for Google Play services' maps Gap (not available here): a gap of a polyline stroke
 * pattern, its length in pixels. */
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {
    public final float length;

    public Gap(float length) {
        this.length = Math.max(length, 0f);
    }
}
