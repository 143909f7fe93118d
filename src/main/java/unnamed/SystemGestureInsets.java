/*
 * R8 outline of an API 29 field read: the right inset
 * of an android.graphics.Insets, read in Util.isGestureNavigationEnabled.
 */
package unnamed;

import android.graphics.Insets;

public final class SystemGestureInsets {

    private SystemGestureInsets() {
    }

    public static int getRight(Insets insets) {
        return insets.right;
    }
}
