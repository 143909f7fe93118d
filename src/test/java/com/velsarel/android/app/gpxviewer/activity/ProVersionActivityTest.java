/*
 * Builds the pro screen, clicks its purchase button and checks that the recorded intent is a view
 * action on the market details address of the pro package. The address is compared as a literal
 * string.
 */
package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.TestApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The pro screen's button opens the store page of the pro package. */
@RunWith(RobolectricTestRunner.class)
public class ProVersionActivityTest {
    @Test
    public void purchaseButtonOpensTheProPackagesStorePage() {
        TestApp.quietStart();
        ProVersionActivity pro = Robolectric.buildActivity(ProVersionActivity.class).setup().get();
        pro.findViewById(R.id.buttonPurchase).performClick();
        Intent store = Shadows.shadowOf(pro).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.velsarel.android.app.gpxviewer.pro", store.getDataString());
    }
}
