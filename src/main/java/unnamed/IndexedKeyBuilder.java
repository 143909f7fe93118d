/*
 * R8 outlines of code sequences the app repeats: indexed keys, reads from the end of a list or
 * stack, and a view's ripple background.
 */
package unnamed;

import java.util.List;
import java.util.Stack;

import android.view.View;

import com.velsarel.android.app.gpxviewer.preference.AppSettings;

public final class IndexedKeyBuilder {

    private IndexedKeyBuilder() {
    }

    /** Element n places from the end of the list: n = 1 is the last one. */
    public static Object getFromEnd(List<?> list, int n) {
        return list.get(list.size() - n);
    }

    /** Element n places from the top of the stack: n = 1 is the top (the last pushed). */
    public static Object getFromTop(Stack<?> stack, int n) {
        return stack.get(stack.size() - n);
    }

    /** Indexed settings key: prefix followed by the index, e.g. ("SETTINGS_TRACK_COLOR", 2) gives SETTINGS_TRACK_COLOR2. */
    public static String build(int i, String prefix) {
        return prefix + i;
    }

    /** Ripple (selectable) background of the app theme. */
    public static void applyRipple(View view) {
        view.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
    }
}
