/*
 * R8 outline of an API 29 field read: the left inset of an
 * android.graphics.Insets, read in Util.isGestureNavigationEnabled.
 */
package unnamed;

import android.graphics.Insets;

public final class InsetsHelper {

    private InsetsHelper() {
    }

    public static int getLeft(Insets insets) {
        return insets.left;
    }
}
