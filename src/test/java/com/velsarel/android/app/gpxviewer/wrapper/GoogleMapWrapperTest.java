/*
 * Builds a GPX file with one waypoint and a three-point track. It opens the file in MainActivity
 * through an ACTION_VIEW intent, so GoogleMapWrapper draws it on the GoogleMap stub, which the
 * tests then inspect and click. openTrack waits for the first polyline because loading is
 * asynchronous. It also drains the queue of started activities, so that each
 * getNextStartedActivity call in a test sees only the screens that test opened. showOnMapIn runs
 * an info screen's "Show on map" item and hands its result back to the main screen, closing the
 * loop from marker to info screen to map.
 */
package com.velsarel.android.app.gpxviewer.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.TestApp;
import com.velsarel.android.app.gpxviewer.activity.MainActivity;
import com.velsarel.android.app.gpxviewer.activity.TrackInfoActivity;
import com.velsarel.android.app.gpxviewer.activity.TrackInfoActivityTest;
import com.velsarel.android.app.gpxviewer.activity.TrackListActivityTest;
import com.velsarel.android.app.gpxviewer.activity.WaypointInfoActivity;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

/** A track opened from a VIEW intent, drawn by GoogleMapWrapper on the map stand-in, and a click on its marker. */
@RunWith(RobolectricTestRunner.class)
public class GoogleMapWrapperTest {
    /**
     * Both fields are set in openTrack and shared by every test.
     */
    private MainActivity main;
    private GoogleMap map;

    @Before
    public void openTrack() throws Exception {
        TestApp.quietStart();
        // a phone with shared storage on which the user has granted "all files access"
        Application app = RuntimeEnvironment.getApplication();
        // Adds shared storage and allows MANAGE_EXTERNAL_STORAGE for this app's uid and package,
        // so the app can read the file named in the intent.
        ShadowEnvironment.addExternalDir("sdcard");
        Shadows.shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Track "Walk" has points at 48.0/16.0, 48.1/16.1 and 48.2/16.3, and waypoint "Well" sits
        // at 48.05/16.2.
        File gpx = File.createTempFile("walk", ".gpx");
        Files.write(gpx.toPath(), ("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
                + "<wpt lat=\"48.05\" lon=\"16.2\"><name>Well</name></wpt><trk><name>Walk</name><trkseg><trkpt lat=\"48.0\" lon=\"16.0\"/><trkpt lat=\"48.1\" lon=\"16.1\"/>"
                + "<trkpt lat=\"48.2\" lon=\"16.3\"/></trkseg></trk></gpx>").getBytes("UTF-8"));
        main = TestApp.startMain(new Intent(Intent.ACTION_VIEW, Uri.fromFile(gpx)));
        map = TestApp.map(main);
        TestApp.until(() -> !map.getPolylines().isEmpty());
        // Empties the queue of activities started while the track opened.
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) {}
    }

    private Marker marker(String title) {
        // Matches on the end of the title, so "Start: Walk" and "#Well" find markers whose titles
        // carry a longer prefix. Hidden markers are skipped.
        for (Marker m : map.getMarkers()) if (m.isVisible() && m.getTitle().endsWith(title)) return m;
        throw new AssertionError("no marker " + title);
    }

    @Test
    public void trackIsDrawnWithStartAndEndMarkersAndTheCameraOnItsBounds() {
        assertEquals(1, map.getPolylines().size());
        assertEquals(List.of(new LatLng(48.0, 16.0), new LatLng(48.1, 16.1), new LatLng(48.2, 16.3)),
                new ArrayList<>(map.getPolylines().get(0).getPoints()));
        assertEquals(new LatLng(48.0, 16.0), marker("Start: Walk").getPosition());
        assertEquals(new LatLng(48.2, 16.3), marker("End: Walk").getPosition());
        CameraPosition camera = map.getCameraPosition();
        // The expected target is the middle of the track's bounds. Latitude is (48.0 + 48.2) / 2 =
        // 48.1 and longitude is (16.0 + 16.3) / 2 = 16.15, each within 0.01.
        assertEquals(48.1, camera.target.latitude, 0.01);
        assertEquals(16.15, camera.target.longitude, 0.01);
        assertTrue("zoomed in on the track: " + camera.zoom, camera.zoom > 9 && camera.zoom < 12);
    }

    @Test
    public void markerClickShowsTheGraphAndItsInfoWindowOpensTheTrack() throws Exception {
        Marker start = marker("Start: Walk");
        map.performMarkerClick(start);
        TestApp.idle();
        // The click opens this marker's info window, and the graph panel appears with it.
        assertSame(start, map.getInfoWindowMarker());
        assertEquals(View.VISIBLE, main.findViewById(R.id.relativeLayoutGraph).getVisibility());

        map.performInfoWindowClick(start);
        // The info window click starts TrackInfoActivity and queues its intent here.
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(TrackInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("0-0", next.getStringExtra("EXTRA_SHOW_TRACK"));
        main.findViewById(R.id.imageViewGraphPin).performClick(); // unpinned, a tap on the map hides the graph
        map.performMapClick(new LatLng(40.0, 10.0));
        // The map click is handled later, so the graph is polled until it hides.
        TestApp.until(() -> !main.isShowingGraphLayout());
        assertFalse(main.isShowingGraphLayout());
        showOnMapIn(next, TrackInfoActivity.class);
        assertTrue(main.isShowingGraphLayout());

        Marker well = marker("#Well");
        map.performMarkerClick(well);
        TestApp.idle();
        map.performInfoWindowClick(well);
        Intent waypointInfo = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(WaypointInfoActivity.class.getName(), waypointInfo.getComponent().getClassName());
        // Moves the camera far from the waypoint, so the latitude check below can only pass if the
        // waypoint's "Show on map" result moves the camera back.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(40.0, 10.0)));
        showOnMapIn(waypointInfo, WaypointInfoActivity.class);
        assertEquals(48.05, map.getCameraPosition().target.latitude, 1e-3);
    }

    /** "Show on map" in the menu of the info screen {@code started} opens; its result goes back to the map screen. */
    private void showOnMapIn(Intent started, Class<? extends FragmentActivity> screen) throws Exception {
        // setup() takes the info screen through create, start and resume with the intent the map
        // screen sent.
        FragmentActivity info = Robolectric.buildActivity(screen, started).setup().get();
        TestApp.idle();
        TrackInfoActivityTest.page(info).findViewById(R.id.imageViewMenu).performClick();
        TrackListActivityTest.clickPopupItem(R.id.menu_show_on_map);
        // Hands the info screen's result code and data to the main screen as the answer to the
        // intent it started.
        Shadows.shadowOf(main).receiveResult(started, Shadows.shadowOf(info).getResultCode(), Shadows.shadowOf(info).getResultIntent());
        // Either effect ends the wait. Before the result is handled, the graph is hidden in the
        // track case, and in the waypoint case the camera sits at latitude 40.
        TestApp.until(() -> main.isShowingGraphLayout() || map.getCameraPosition().target.latitude > 45);
    }
}
