/*
 * Checks how the main screen's start and its weather-layer dialog use the test billing library.
 * Products owned before the start make the matching map providers available and set the
 * online-services flag. A weather pick runs a purchase flow whose outcome TestBilling.flowBuys
 * decides. The provider flags live in a static array, so the teardown resets billing and marks
 * every weather provider unavailable again, keeping one test's purchase out of the next.
 */
package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;
import com.android.billingclient.api.TestBilling;
import com.velsarel.android.app.gpxviewer.TestApp;
import com.velsarel.android.app.gpxviewer.model.OpenWeatherMapProvider;
import com.velsarel.android.app.gpxviewer.model.TMSProvider;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import java.util.Set;
import java.util.TreeSet;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The start restores the store's purchases; picking an unbought weather layer runs the purchase flow. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    @After
    public void tearDown() {
        TestBilling.reset();
        for (OpenWeatherMapProvider provider : AppSettings.OPENWEATHERMAP_PROVIDERS) provider.mAvailable = false;
    }

    @Test
    public void unpaidStartRestoresNothing() {
        TestApp.quietStart();
        TestApp.startMain(null);
        assertEquals(Set.of(), paidAvailable());
    }

    @Test
    public void restoringUnlocksExactlyTheBoughtProvider() throws Exception {
        TestApp.quietStart();
        // Ownership is registered before the main screen starts, because the restore being checked
        // runs during that start.
        TestBilling.own("inapp", "sku_here_online_maps");
        TestBilling.own("subs", "sku_sub_online_services"); // as OnlineServicesActivity sells it
        TestApp.startMain(null);
        // The owned subscription adds no map provider product of its own; only the bought in-app
        // product appears, while the online-services flag is set.
        assertEquals(Set.of("sku_here_online_maps"), paidAvailable());
        assertTrue(AppState.getInstance().mOnlineServices);
    }

    @Test
    public void weatherLayerFlowEndsUnpaidUnlessTheStoreSells() {
        TestApp.quietStart();
        MainActivity main = TestApp.startMain(null);
        int layer = AppSettings.getInstance().mOpenWeatherMapProviderId;
        pickFirstWeatherLayer(main);
        assertFalse(AppSettings.OPENWEATHERMAP_PROVIDERS[0].mAvailable);
        // The unpaid flow leaves the selected weather layer id as it was before the pick.
        assertEquals(layer, AppSettings.getInstance().mOpenWeatherMapProviderId);

        TestBilling.flowBuys(true);
        // The same pick is repeated once the store is set to sell, so the first row's flag turns
        // true only through a completed purchase.
        pickFirstWeatherLayer(main);
        assertTrue(AppSettings.OPENWEATHERMAP_PROVIDERS[0].mAvailable);
    }

    private static void pickFirstWeatherLayer(MainActivity main) {
        main.doToolbarAction(null, 12);
        // Running the looper between the toolbar action and the row click lets the dialog be shown
        // before it is fetched.
        TestApp.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        TestApp.idle();
    }

    /** The store products of the map providers the user can pick. */
    private static Set<String> paidAvailable() {
        // A TreeSet drops duplicates and sorts, so the comparison with Set.of does not depend on
        // provider order; providers without a product id are free and left out.
        Set<String> skus = new TreeSet<>();
        for (TMSProvider provider : AppSettings.getInstance().mTMSProviders) {
            if (provider.mAvailable && provider.mSku != null) skus.add(provider.mSku);
        }
        return skus;
    }
}
