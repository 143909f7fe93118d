/*
 * Starts the main screen with nothing bought, opens a layer list from the toolbar and picks a row
 * its item list marks unavailable. It then checks that the map has no tile overlay and that the
 * stored choice was kept or unset. The setup drains every activity the start launched, so the
 * base-map case reads only the intent the pick produced.
 */
package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import androidx.appcompat.app.AlertDialog;
import com.google.android.gms.maps.GoogleMap;
import com.velsarel.android.app.gpxviewer.TestApp;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** While nothing is bought, a paid base map or weather layer picked on the main screen is not shown. */
@RunWith(RobolectricTestRunner.class)
public class PaidLayersTest {
    private MainActivity main;
    private GoogleMap map;

    @Before
    public void start() {
        TestApp.quietStart();
        main = TestApp.startMain(null);
        map = TestApp.map(main);
        // Each getNextStartedActivity call pops one recorded intent, so looping until null empties
        // the queue.
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) {}
    }

    /** Taps the toolbar action, then the first row the dialog offers as unavailable. */
    private void pickUnavailable(int toolbarAction, AppSettings.MapItems items) {
        main.doToolbarAction(null, toolbarAction);
        // Walks mAvailable from index 0 to the first false entry; the test needs the list to hold
        // at least one unavailable row.
        int which = 0;
        while (items.mAvailable[which]) which++;
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        TestApp.idle();
    }

    @Test
    public void paidBaseMapLeadsToOnlineServicesAndTheMapStaysAsItWas() {
        int before = AppSettings.getInstance().mTMSProviderId;
        // The toolbar action is paired with the base-map item list, whose flags choose the row.
        pickUnavailable(10, AppSettings.getInstance().getTMSProviderItems(main));
        assertEquals(before, AppSettings.getInstance().mTMSProviderId);
        assertTrue(map.getTileOverlays().isEmpty());
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(OnlineServicesActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void weatherLayerStartsAPurchaseThatEndsUnpaidAndShowsNothing() {
        pickUnavailable(12, AppSettings.getInstance().getOpenWeatherMapItems(main));
        // After the unpaid flow, no weather provider id is set (-1) and the first provider is
        // still unavailable.
        assertEquals(-1, AppSettings.getInstance().mOpenWeatherMapProviderId);
        assertFalse(AppSettings.OPENWEATHERMAP_PROVIDERS[0].mAvailable);
        assertTrue(map.getTileOverlays().isEmpty());
    }
}
