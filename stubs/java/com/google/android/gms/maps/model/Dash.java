/* Stand-in for Google Play services' maps Dash (not available here): a dash of a polyline stroke
 * pattern, its length in pixels. */
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {
    public final float length;

    public Dash(float length) {
        this.length = Math.max(length, 0f);
    }
}
