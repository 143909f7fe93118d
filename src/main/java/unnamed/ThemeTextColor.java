/*
 * R8 outline of a sequence the app repeats: sets a text
 * view's colour from a theme colour attribute of the current app theme.
 */
package unnamed;

import android.widget.TextView;

import com.velsarel.android.app.gpxviewer.preference.AppSettings;

public final class ThemeTextColor {

    private ThemeTextColor() {
    }

    /** tv.setTextColor(AppSettings.getInstance().getColor(attr)). */
    public static void apply(TextView textView, int attr) {
        textView.setTextColor(AppSettings.getInstance().getColor(attr));
    }
}
