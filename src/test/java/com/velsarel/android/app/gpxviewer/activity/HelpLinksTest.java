/*
 * Opens a screen, taps its help menu item and checks that the started intent is a view intent
 * whose data is the expected user guide page. help builds and sets up the activity, idles it,
 * clicks the item and returns the intent's data string for comparison.
 */
package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.TestApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The help menu item of a screen opens its page of the user guide. */
@RunWith(RobolectricTestRunner.class)
public class HelpLinksTest {
    @Test
    public void helpItemsOpenTheirPages() {
        TestApp.quietStart();
        assertEquals("https://docs.example/app/doku.php?id=docs:user_guide#settings", help(SettingsActivity.class)); // per section
        assertEquals("https://docs.example/gpxviewer/doku.php?id=docs:settings_maps_custom_online_map_manager", help(TMSManagerActivity.class));
    }

    private static String help(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        TestApp.idle();
        // The click is made on the activity's shadow, so the intent it starts is only recorded and
        // can be read back with getNextStartedActivity.
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_help);
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }
}
