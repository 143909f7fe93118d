/*
 * Runs the online-services screen against a local account server: the test registers and logs in
 * over HTTP, puts the returned token into the settings, then clicks the subscribe button. It
 * clicks first while test billing does not buy and again once it does, each time checking the
 * app's online-services flag, the button label and the purchase token the server holds. A third
 * click, now labelled manage, must open the store's subscriptions page. The teardown resets
 * billing, clears the static server address and stops the server, so none of them carry into later
 * tests.
 */
package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import com.android.billingclient.api.TestBilling;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.TestApp;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.TrackbookState;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import standin.servers.TrackbookServer;

/** The online-services screen's subscribe button runs the store's purchase flow; a subscriber manages it in the store. */
@RunWith(RobolectricTestRunner.class)
public class OnlineServicesActivityTest {
    /**
     * Kept as a field so the teardown can stop the server even when an assertion fails partway.
     */
    private TrackbookServer server;

    @After
    public void tearDown() {
        TestBilling.reset();
        // The server address is a static field, so it is cleared here rather than left pointing at
        // a stopped server.
        TrackbookState.sTrackbookServer = null;
        if (server != null) server.stop();
    }

    @Test
    public void subscribeEndsUnpaidUnlessTheStoreSellsThenManagesInTheStore() throws Exception {
        TestApp.quietStart();
        // Port 0 lets the server take any free port; url() then reports the address actually in
        // use.
        server = TrackbookServer.start(0);
        TrackbookState.sTrackbookServer = server.url();
        post("/public/register", "{\"email\":\"cy@example.org\",\"password\":\"secret1\"}");
        // The regex keeps only the hex digits of the token field in the login response; if nothing
        // matches, replaceAll returns the whole response unchanged.
        AppSettings.getInstance().mTrackbookJwtToken = post("/public/login", "{\"email\":\"cy@example.org\",\"password\":\"secret1\"}")
                .replaceAll(".*\"token\":\"([0-9a-f]+)\".*", "$1");
        OnlineServicesActivity screen = Robolectric.buildActivity(OnlineServicesActivity.class).setup().get();
        TextView button = screen.findViewById(R.id.buttonSubscribe);

        button.performClick();
        TestApp.idle();
        assertFalse(AppState.getInstance().mOnlineServices);
        assertEquals(screen.getString(R.string.dialog_button_subscribe), button.getText().toString());
        // An empty token means the server recorded no purchase for the account.
        assertEquals("", server.purchaseToken("cy@example.org"));

        TestBilling.flowBuys(true);
        button.performClick();
        // The purchase reaches the server asynchronously, so the looper is run up to 50 times
        // until a token appears, instead of once.
        for (int i = 0; i < 50 && server.purchaseToken("cy@example.org").isEmpty(); i++) TestApp.idle();
        assertTrue(AppState.getInstance().mOnlineServices);
        assertEquals(screen.getString(R.string.dialog_button_manage_subscription), button.getText().toString());
        assertTrue(server.purchaseToken("cy@example.org").startsWith("test-token-"));

        button.performClick(); // now "manage": the store's subscriptions page
        assertEquals("https://play.google.com/store/account/subscriptions?sku=sku_sub_online_services&package=com.velsarel.android.app.gpxviewer",
                Shadows.shadowOf(screen).getNextStartedActivity().getDataString());
    }

    /**
     * Posts the body with default headers and returns the response as UTF-8 text; an error status
     * makes getInputStream throw, which fails the test.
     */
    private String post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
