/*
 * Runs an HTTP server on a free local port that answers GetCapabilities with a two-layer
 * capabilities document and records every other query, answering it with a fixed PNG. The tests
 * add a WMS in WMSManagerActivity by URL and credentials. When the projection is EPSG:3857 the
 * manager opens WMSProviderActivity, where one layer, the format and the tile size are chosen and
 * the provider put to use. After that, a tile from the map's overlay must come from a request with
 * the matching box, projection and layer. A document offering only EPSG:4326 must be refused with
 * a message.
 */
package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.TileOverlay;
import com.sun.net.httpserver.HttpServer;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.TestApp;
import com.velsarel.android.app.gpxviewer.model.WMSProvider;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A WMS added from its capabilities URL, set up in WMSProviderActivity and shown by the map. */
@RunWith(RobolectricTestRunner.class)
public class WMSManagerActivityTest {
    private static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    private static final String CAPABILITIES = "<?xml version=\"1.0\"?><WMT_MS_Capabilities version=\"1.1.1\">"
            + "<Service><Name>OGC:WMS</Name><Title>Local roads</Title></Service><Capability><Request><GetMap><Format>image/png</Format>"
            + "<DCPType><HTTP><Get><OnlineResource xmlns:xlink=\"http://www.w3.org/1999/xlink\" xlink:href=\"URL/wms?\"/></Get></HTTP></DCPType>"
            + "</GetMap></Request><Layer><Title>All</Title><SRS>PROJECTION</SRS><Layer><Name>roads</Name><Title>Roads</Title></Layer>"
            + "<Layer><Name>rivers</Name><Title>Rivers</Title></Layer></Layer></Capability></WMT_MS_Capabilities>";
    /**
     * GetMap query strings in arrival order; synchronized because the server's thread adds to it
     * while the test thread reads it.
     */
    private final List<String> getMaps = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private String url;

    @Before
    public void startWmsServer() throws Exception {
        TestApp.quietStart();
        // Port 0 lets the system pick a free port; the bound port goes into url below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String query = ex.getRequestURI().getQuery();
            byte[] body = PNG;
            // Capabilities requests must carry basic auth with the credentials addWms types;
            // otherwise the answer is 401 with no body.
            if (query.contains("request=GetCapabilities")) {
                if (!("Basic " + Base64.getEncoder().encodeToString("wms-user:secret".getBytes(StandardCharsets.UTF_8)))
                        .equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                    ex.sendResponseHeaders(401, -1);
                    ex.close();
                    return;
                }
                // The path picks the offered projection: /latlon gives EPSG:4326, any other path
                // EPSG:3857.
                String projection = ex.getRequestURI().getPath().equals("/latlon") ? "EPSG:4326" : "EPSG:3857";
                // URL becomes this server's address, so GetMap requests built from the
                // OnlineResource come back here.
                body = CAPABILITIES.replace("URL", url).replace("PROJECTION", projection).getBytes(StandardCharsets.UTF_8);
            } else {
                getMaps.add(query);
            }
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopWmsServer() {
        server.stop(0);
    }

    /** As TestApp.startMain, keeping the controller so the test can pause and resume the map screen. */
    private static ActivityController<MainActivity> startMain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash screen's next intent starts the map screen.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(splash).getNextStartedActivity()).setup();
        TestApp.idle();
        return main;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static WMSManagerActivity addWms(String capabilitiesUrl) {
        WMSManagerActivity manager = Robolectric.buildActivity(WMSManagerActivity.class).setup().get();
        manager.findViewById(R.id.fab).performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.editTextUrl)).setText(capabilitiesUrl);
        ((EditText) dialog.findViewById(R.id.editTextUsername)).setText("wms-user"); // the server asks for basic auth
        ((EditText) dialog.findViewById(R.id.editTextPassword)).setText("secret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Ten idle passes give the capabilities fetch time to finish and post its result.
        for (int i = 0; i < 10; i++) TestApp.idle();
        return manager;
    }

    @Test
    public void wmsFromCapabilitiesWithOneLayerChosenIsShownWithItsBoxProjectionAndLayer() {
        ActivityController<MainActivity> main = startMain();
        main.pause();
        // Drains the intents started so far, so the next one read below is the manager's.
        while (Shadows.shadowOf(main.get()).getNextStartedActivity() != null) {}
        WMSManagerActivity manager = addWms(url + "/wms");
        Intent details = Shadows.shadowOf(manager).getNextStartedActivity();
        assertEquals(WMSProviderActivity.class.getName(), details.getComponent().getClassName());
        // The started intent carries the new provider's id.
        WMSProvider added = AppSettings.getInstance().getWMSProviderById(details.getIntExtra("EXTRA_WMS_PROVIDER_ID", -1));
        assertEquals("Local roads", added.mService.mTitle);
        // Only the two named layers count; the unnamed All layer does not.
        assertEquals(2, added.getRequestableLayersList().size());

        WMSProviderActivity provider = Robolectric.buildActivity(WMSProviderActivity.class, details).setup().get();
        LinearLayout layers = provider.findViewById(R.id.linearLayoutLayersSettingsContainer);
        CheckBox roads = null;
        // The layer checkbox is matched by its title; if none matched, roads stays null and the
        // click throws.
        for (int i = 0; i < layers.getChildCount(); i++) {
            if (layers.getChildAt(i) instanceof CheckBox && ((CheckBox) layers.getChildAt(i)).getText().toString().equals("Roads")) {
                roads = (CheckBox) layers.getChildAt(i);
            }
        }
        roads.performClick();
        provider.findViewById(R.id.textViewImageFormatSettingsImageFormat).performClick();
        latestDialog().getListView().performItemClick(null, 0, 0); // image/png
        provider.findViewById(R.id.textViewImageFormatSettingsImageSize).performClick();
        // Index 1 of the size list is 256, as width=256 in the request confirms.
        latestDialog().getListView().performItemClick(null, 1, 1); // 512, 256, 128
        provider.findViewById(R.id.buttonConnectionSettingsUse).performClick();
        // Use makes this provider the active one.
        assertEquals(added.mId, AppSettings.getInstance().mWMSProviderId);

        main.resume();
        TestApp.idle();
        GoogleMap map = TestApp.map(main.get());
        assertEquals(1, map.getTileOverlays().size());
        TileOverlay overlay = map.getTileOverlays().get(0);
        // getTile(x 4, y 5, zoom 3): at zoom 3 the Web Mercator world, 40075016.686 m wide, splits
        // into 8 tiles of 5009377.086 m. Tile x 4 spans 0 to 5009377.086. Tile y 5, counted down
        // from the top edge at 20037508.343, spans -10018754.174 to -5009377.086, giving the bbox
        // checked below.
        assertArrayEquals(PNG, overlay.getTileProvider().getTile(4, 5, 3).data);
        String query = getMaps.get(0);
        // The bbox is minx,miny,maxx,maxy with six decimals.
        assertTrue(query, query.contains("&bbox=0.000000,-10018754.173946,5009377.086973,-5009377.086973&"));
        assertTrue(query, query.contains("&srs=EPSG:3857&layers=roads&"));
        assertTrue(query, query.contains("request=GetMap") && query.contains("width=256"));
    }

    @Test
    public void capabilitiesWithoutASupportedProjectionAreRefused() {
        // This path offers only EPSG:4326, which must be refused.
        WMSManagerActivity manager = addWms(url + "/latlon");
        assertTrue(AppSettings.getInstance().mWMSProviders.isEmpty());
        // No provider was stored and no details screen was started; the newest dialog states the
        // reason.
        assertNull(Shadows.shadowOf(manager).getNextStartedActivity());
        TextView message = latestDialog().findViewById(android.R.id.message);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_wms_no_layers_or_incompatible_projections),
                message.getText().toString());
    }
}
