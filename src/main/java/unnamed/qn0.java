/*
 * R8 outline of a sequence the app repeats (the same outline as
 * IndexedKeyBuilder.applyRipple): gives a view the ripple background of the app theme.
 */
package unnamed;

import android.view.View;

import com.velsarel.android.app.gpxviewer.preference.AppSettings;

public final class qn0 {

    private qn0() {
    }

    /** v.setBackgroundResource(AppSettings.getInstance().getRippleBackground()). */
    public static void r(View view) {
        view.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
    }
}
