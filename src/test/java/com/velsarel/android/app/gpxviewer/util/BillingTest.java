/*
 * Starts the main screen under Robolectric against the billing library stub, which reports no
 * purchases. It then checks three things after the store connection: the billing client is ready,
 * every map provider that carries a SKU is still unavailable, and so is every weather provider.
 * Online services stay switched off.
 */
package com.velsarel.android.app.gpxviewer.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velsarel.android.app.gpxviewer.TestApp;
import com.velsarel.android.app.gpxviewer.activity.MainActivity;
import com.velsarel.android.app.gpxviewer.model.OpenWeatherMapProvider;
import com.velsarel.android.app.gpxviewer.model.TMSProvider;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    @Test
    public void startConnectsToTheStoreAndFindsNothingBought() {
        TestApp.quietStart();
        MainActivity main = TestApp.startMain(null);
        assertTrue(main.mBilling.getBillingClient().isReady());
        int paid = 0;
        for (TMSProvider provider : AppSettings.getInstance().mTMSProviders) {
            if (provider.mSku != null) {
                paid++;
                assertFalse(provider.mSku, provider.mAvailable);
            }
        }
        // Fails if no provider has a SKU, so the loop above cannot pass without checking anything.
        assertTrue(paid > 0);
        for (OpenWeatherMapProvider provider : AppSettings.OPENWEATHERMAP_PROVIDERS) assertFalse(provider.mSku, provider.mAvailable);
        assertFalse(AppState.getInstance().mOnlineServices);
    }
}
