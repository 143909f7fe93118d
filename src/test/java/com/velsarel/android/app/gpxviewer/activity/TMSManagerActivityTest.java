/*
 * Runs a local HTTP server before each test that answers every path under /tiles/ with status 200
 * and the bytes of PNG, and stops it afterwards. addProvider() opens TMSManagerActivity, taps the
 * add button, fills in the name and URL template and confirms. The provider is saved only if its
 * save-time tile test against that server passes. One test then picks the saved provider and
 * checks that the resumed map draws its tiles; the other points at a path the server does not
 * serve and checks that nothing is saved.
 */
package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.TileOverlay;
import com.sun.net.httpserver.HttpServer;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.TestApp;
import com.velsarel.android.app.gpxviewer.model.CustomTMSProvider;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import java.net.InetSocketAddress;
import java.util.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A custom TMS provider added through the manager's dialog, tested at save time, then used by the map. */
@RunWith(RobolectricTestRunner.class)
public class TMSManagerActivityTest {
    /**
     * Bytes served as every tile body, and expected back from the map's tile provider.
     */
    private static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    private HttpServer server;
    private String url;

    @Before
    public void startTileServer() throws Exception {
        TestApp.quietStart();
        // Port 0 lets the system choose a free port; url is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tiles/", ex -> {
            // The content length is set to PNG.length before the body is written, then the
            // exchange is closed.
            ex.sendResponseHeaders(200, PNG.length);
            ex.getResponseBody().write(PNG);
            ex.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopTileServer() {
        // stop(0) shuts the server down without waiting for open exchanges.
        server.stop(0);
    }

    /** As TestApp.startMain, keeping the controller so the test can pause and resume the map screen. */
    private static ActivityController<MainActivity> startMain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(splash).getNextStartedActivity()).setup();
        TestApp.idle();
        return main;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static ActivityController<TMSManagerActivity> addProvider(String name, String template) {
        ActivityController<TMSManagerActivity> manager = Robolectric.buildActivity(TMSManagerActivity.class).setup();
        // The floating action button opens the add dialog, which is then the latest dialog shown.
        manager.get().findViewById(R.id.fab).performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.editTextFileName)).setText(name);
        ((EditText) dialog.findViewById(R.id.editTextUrl)).setText(template);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Ten idle passes give the save-time tile test time to finish before the caller checks the
        // settings.
        for (int i = 0; i < 10; i++) TestApp.idle();
        return manager;
    }

    @Test
    public void addedProviderPassesTheTileTestAndOnceChosenTheMapShowsItsTiles() {
        ActivityController<MainActivity> main = startMain();
        // The map screen is paused while the manager is in front and resumed afterwards, so it
        // applies the chosen provider when it comes back.
        main.pause();
        ActivityController<TMSManagerActivity> manager = addProvider("Local", url + "/tiles/{z}/{x}/{y}.png");
        CustomTMSProvider added = AppSettings.getInstance().getCustomTMSProviders().get(0);
        assertEquals("Local", added.mName);
        // Custom providers get ids above STARTING_CUSTOM_TMS_PROVIDER_ID.
        assertTrue(added.mId > TMSManagerActivity.STARTING_CUSTOM_TMS_PROVIDER_ID);

        ListView list = manager.get().findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // Tapping the row opens its option list; picking index 2 must store this provider's id in
        // mTMSProviderId.
        latestDialog().getListView().performItemClick(null, 2, 2); // "use this map"
        assertEquals(added.mId, AppSettings.getInstance().mTMSProviderId);

        main.resume();
        TestApp.idle();
        GoogleMap map = TestApp.map(main.get());
        assertEquals(1, map.getTileOverlays().size());
        TileOverlay overlay = map.getTileOverlays().get(0);
        // getTile takes x 17, y 11 and zoom 5. With the {z}/{x}/{y} template that request falls
        // under /tiles/, so the tile data must equal PNG.
        assertArrayEquals(PNG, overlay.getTileProvider().getTile(17, 11, 5).data);
    }

    @Test
    public void aUrlWithoutTilesFailsTheSaveTimeTest() {
        // No context is registered for /nothing/, so HttpServer answers with 404 and the tile test
        // fails.
        addProvider("Wrong", url + "/nothing/{z}/{x}/{y}.png");
        assertTrue(AppSettings.getInstance().getCustomTMSProviders().isEmpty());
        TextView message = latestDialog().findViewById(android.R.id.message);
        // The failure dialog's message must start with dialog_tms_test_not_ok; the message text
        // itself is passed as the assert's failure text.
        assertTrue(message.getText().toString(), message.getText().toString().startsWith(
                org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.dialog_tms_test_not_ok)));
    }
}
