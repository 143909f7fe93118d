/*
 * Drives the weather-layer menu of MainActivity against the test billing client with the purchase
 * flow set to buy. The first pick of an unbought layer must record an owned in-app purchase for
 * its SKU and mark the provider available; a second pick must select it and add one tile overlay.
 * The @After method clears the static billing state and availability flags the test sets, so other
 * tests start unpaid.
 */
package com.android.billingclient.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;
import com.google.android.gms.maps.GoogleMap;
import com.velsarel.android.app.gpxviewer.TestApp;
import com.velsarel.android.app.gpxviewer.activity.MainActivity;
import com.velsarel.android.app.gpxviewer.model.OpenWeatherMapProvider;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Picking an unbought weather layer starts its purchase; a store that sells makes the layer available. */
@RunWith(RobolectricTestRunner.class)
public class WeatherPurchaseTest {
    @After
    public void unpaidAgain() {
        BillingClient.sTestPurchaseFlowBuys = false;
        BillingClient.sTestOwnedPurchases.clear();
        for (OpenWeatherMapProvider provider : AppSettings.OPENWEATHERMAP_PROVIDERS) provider.mAvailable = false;
    }

    private static void pickWeatherLayer(MainActivity main, int which) {
        // Toolbar action 12 is expected to open the layer list as the latest dialog, whose entry
        // which is then clicked.
        main.doToolbarAction(null, 12);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        TestApp.idle();
    }

    @Test
    public void boughtWeatherLayerBecomesAvailableAndIsShown() {
        TestApp.quietStart();
        BillingClient.sTestPurchaseFlowBuys = true;
        MainActivity main = TestApp.startMain(null);
        GoogleMap map = TestApp.map(main);
        pickWeatherLayer(main, 0);
        assertTrue(AppSettings.OPENWEATHERMAP_PROVIDERS[0].mAvailable);
        assertEquals(AppSettings.OPENWEATHERMAP_PROVIDERS[0].mSku,
                BillingClient.sTestOwnedPurchases.get("inapp").get(0).getSkus().get(0));

        // Now available, so this pick selects the layer rather than buying it.
        pickWeatherLayer(main, 0);
        assertEquals(AppSettings.OPENWEATHERMAP_PROVIDERS[0].mId, AppSettings.getInstance().mOpenWeatherMapProviderId);
        assertEquals(1, map.getTileOverlays().size());
    }
}
