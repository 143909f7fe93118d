/*
 * Builds each of two info screens through Robolectric, clicks its button, and checks that the
 * screen started a view intent whose data is that screen's site address string resource.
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

/** The Facebook and Trackbook info pages' buttons open their sites. */
@RunWith(RobolectricTestRunner.class)
public class InfoPagesTest {
    @Test
    public void buttonsOpenTheirSites() {
        TestApp.quietStart();
        assertOpens(FacebookInfoActivity.class, R.id.buttonOpenFacebook, R.string.other_facebook_website);
        assertOpens(TrackbookInfoActivity.class, R.id.buttonOpenTrackbook, R.string.other_trackbook_website);
    }

    /**
     * Runs the screen through its full lifecycle before clicking, then takes the next started
     * intent the shadow recorded; a click that starts nothing leaves intent null, and the first
     * assertion then throws instead of comparing.
     */
    private static void assertOpens(Class<? extends Activity> screen, int button, int site) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        activity.findViewById(button).performClick();
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(site), intent.getDataString());
    }
}
