/*
 * Opens a one-track file through a view intent at the main screen's start, points the static
 * geocoder address at a local server, and searches "Bra" from the toolbar's input dialog. It runs
 * the looper until the results fragment has a list, reads each row's title, and expects the opened
 * track first and a geocoder place among the rest. Clicking that place must move the map camera to
 * its coordinates. The teardown restores the geocoder address and stops the server.
 */
package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.TestApp;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import standin.servers.GeocoderServer;

/** The toolbar search finds opened tracks and geocoder places; a place moves the camera. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private GeocoderServer server;

    @After
    public void tearDown() {
        // The geocoder URL is static, so it is set back here for the tests that follow.
        MainActivity.sGeocoderUrl = "https://geocoding.example";
        if (server != null) server.stop();
    }

    @Test
    public void braFindsTheOpenedTrackAndThePlaceThatMovesTheCamera() throws Exception {
        TestApp.quietStart();
        server = GeocoderServer.start(0);
        MainActivity.sGeocoderUrl = server.url();
        // External storage and the storage permission are prepared before the main screen starts
        // with the file intent.
        ShadowEnvironment.addExternalDir("sdcard");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "loop.gpx");
        // The track matches only by its name, and its points lie far from the place checked below,
        // so the camera target can come only from the place row.
        Files.write(file.toPath(), ("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
                + "<trk><name>Bratislava loop</name><trkseg><trkpt lat=\"46.0\" lon=\"14.5\"/><trkpt lat=\"46.1\" lon=\"14.6\"/>"
                + "</trkseg></trk></gpx>").getBytes(StandardCharsets.UTF_8));
        MainActivity main = TestApp.startMain(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));

        main.doToolbarAction(null, 8);
        TestApp.idle();
        AlertDialog search = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) search.findViewById(R.id.editTextInput)).setText("Bra");
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView list = null;
        // Results arrive asynchronously; up to 50 looper runs wait until the fragment exists and
        // has inflated its view, and list stays null if that never happens.
        for (int i = 0; i < 50 && list == null; i++) {
            TestApp.idle();
            DialogFragment results = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_SEARCH_RESULTS");
            if (results != null && results.getView() != null) list = results.getView().findViewById(android.R.id.list);
        }
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built through the adapter's own getView, so its title is read as the
            // list would show it, without laying out the list.
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textViewTitle)).getText().toString());
        }
        // The opened track is expected in the first row, ahead of every geocoder place.
        assertEquals("Bratislava loop", rows.get(0));
        assertTrue(rows.toString(), rows.contains("Bratislava Castle"));

        // The position comes from the collected titles, so the test does not depend on the order
        // in which the server returns places.
        list.performItemClick(null, rows.indexOf("Bratislava Castle"), 0);
        TestApp.idle();
        LatLng target = TestApp.map(main).getCameraPosition().target;
        // The camera target must equal the place's coordinates to within 1e-6 degrees.
        assertEquals(48.1422, target.latitude, 1e-6);
        assertEquals(17.1000, target.longitude, 1e-6);
    }
}
