/*
 * Runs the map tile providers against an HTTP server that starts on a free local port before each
 * test and stops after it. The server's one handler records every request path in a shared list,
 * adding any Authorization header. It then answers by path prefix: "/fail" gets 500, "/auth" gets
 * 401 unless the expected Basic header comes with it, "/page" gets an HTML body, and all other
 * paths get the PNG bytes. Each test points a provider's URL template at one of these prefixes,
 * calls getTile, and checks both the tile and the requests the server saw.
 */
package com.velsarel.android.app.gpxviewer.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.sun.net.httpserver.HttpServer;
import com.velsarel.android.app.gpxviewer.TestApp;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The tile providers the map overlays use, against a local tile server: plain, with Basic auth, cached, WMS, and errors. */
@RunWith(RobolectricTestRunner.class)
public class UrlTileProviderTest {
    private static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    /**
     * Synchronized because the handler appends from the server's thread while the test thread
     * reads the list.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        TestApp.quietStart();
        // Port 0 lets the system pick a free port; the real one is read back into url once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            requests.add(ex.getRequestURI() + (auth != null ? " " + auth : ""));
            String path = ex.getRequestURI().getPath();
            // Precedence: a "/fail" path always gets 500; an "/auth" path gets 401 with any header
            // other than the one the u/p provider sends.
            int code = path.startsWith("/fail") ? 500 : path.startsWith("/auth") && !"Basic dTpw".equals(auth) ? 401 : 200;
            byte[] body = path.startsWith("/page") ? "<html>No tile here</html>".getBytes() : PNG;
            // A length of -1 tells HttpServer there is no body, so error answers carry none and
            // the write below is skipped.
            ex.sendResponseHeaders(code, code == 200 ? body.length : -1);
            if (code == 200) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private TileProvider tms(String path, String username, String password) {
        // The template yields paths such as /tiles/3/5/2.png for x 5, y 2 and zoom 3, as the first
        // test asserts.
        return TMSTileProviderFactory.createTMSTileProvider(new CustomTMSProvider(10001, "Test", "",
                new String[] {url + path + "/{z}/{x}/{y}.png"}, new boolean[] {true}, username, password));
    }

    @Test
    public void plainTileIsFetchedOnceThenCachedAndAServerErrorGivesNoTile() {
        Tile tile = tms("/tiles", "", "").getTile(5, 2, 3);
        assertArrayEquals(PNG, tile.data);
        assertEquals(256, tile.width);
        assertEquals(List.of("/tiles/3/5/2.png"), requests);

        // A second provider with the same template gets the tile without a new request, so the
        // cache outlives a single provider instance.
        assertArrayEquals(PNG, tms("/tiles", "", "").getTile(5, 2, 3).data);
        assertEquals(1, requests.size());

        // The 500 answer becomes null rather than an empty tile.
        assertNull(tms("/fail", "", "").getTile(5, 2, 3));
    }

    /** A provider zoomed in twice whose server answers with a page instead of images gives no tile. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as Android does: a page is no bitmap
    public void zoomedTileOfAPageThatIsNoImageGivesNoTile() {
        CustomTMSProvider provider = new CustomTMSProvider(10001, "Test", "", new String[] {url + "/page/{z}/{x}/{y}.png"},
                new boolean[] {true}, "", "");
        provider.mZoomTile2x = true;
        assertNull(TMSTileProviderFactory.createTMSTileProvider(provider).getTile(5, 2, 3));
        // One tile costs four requests here, and since no answer decodes as an image, no tile
        // results.
        assertEquals(4, requests.size());
    }

    @Test
    public void authProviderSendsBasicCredentialsAndAWrongPasswordGivesNoTile() {
        assertArrayEquals(PNG, tms("/auth", "u", "p").getTile(1, 2, 3).data);
        assertEquals("/auth/3/1/2.png Basic dTpw", requests.get(0));
        // Challenges from the tile host get the credentials, those from another host do not.
        assertEquals("u", Authenticator.requestPasswordAuthentication("127.0.0.1", null, 80, "http", "", "basic").getUserName());
        assertNull(Authenticator.requestPasswordAuthentication("elsewhere.example", null, 80, "http", "", "basic"));

        // The wrong password draws a 401 and null; a different x from the tile just fetched keeps
        // the cache seen above from answering.
        assertNull(tms("/auth", "u", "wrong").getTile(2, 2, 3));
    }

    @Test
    public void wmsTileAsksGetMapForTheTilesMercatorBox() {
        WMSProvider wms = new WMSProvider();
        wms.mCapability.mUrl = url + "/wms";
        wms.mFormat = "image/png";
        wms.mSize = "256";
        wms.mCrs = "EPSG:3857";
        wms.mLayers = "roads";
        // Zoom 1 splits the world into two by two tiles, and tile 0,0 is the north-west one. Its
        // box therefore runs from -20037508.347892 to 0 in x and from 0 to 20037508.347892 in y,
        // sent in minx,miny,maxx,maxy order with six decimals.
        Tile tile = WMSTileProviderFactory.createWMSTileProvider(wms).getTile(0, 0, 1);
        assertArrayEquals(PNG, tile.data);
        assertEquals("/wms?service=wms&request=GetMap&version=1.1.1&format=image%2Fpng&width=256&height=256&transparent=true"
                + "&bbox=-20037508.347892,0.000000,0.000000,20037508.347892&srs=EPSG:3857&layers=roads&styles=", requests.get(0));

        // Only the base URL changes, so the same request now gets a 500 and the provider returns
        // null.
        wms.mCapability.mUrl = url + "/fail";
        assertNull(WMSTileProviderFactory.createWMSTileProvider(wms).getTile(0, 0, 1));
    }
}
