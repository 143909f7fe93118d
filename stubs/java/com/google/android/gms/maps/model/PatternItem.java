/* Stand-in for Google Play services' maps PatternItem (not available here): base of the stroke
 * pattern items Dash and Gap. */
package com.google.android.gms.maps.model;

public class PatternItem {
    PatternItem() {
    }
}
