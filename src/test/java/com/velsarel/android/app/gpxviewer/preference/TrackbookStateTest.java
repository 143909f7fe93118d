/*
 * Drives Trackbook features through the app's activities against a local Trackbook server started
 * per test. openLoggedIn starts the server, registers and logs in an account and stores the token
 * in the settings. It can also seed one track, then opens a GPX file in MainActivity and waits for
 * the first synchronisation. subscribe buys the test subscription that enables upload, edit and
 * delete. Results are checked on the server through post, which sends the stored token, and in the
 * UI through fresh track list screens and the map's polylines; since the work is asynchronous,
 * await runs pending tasks until a condition holds or fifty rounds pass.
 */
package com.velsarel.android.app.gpxviewer.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import com.android.billingclient.api.TestBilling;
import com.google.android.material.tabs.TabLayout;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.TestApp;
import com.velsarel.android.app.gpxviewer.activity.MainActivity;
import com.velsarel.android.app.gpxviewer.activity.OnlineServicesActivity;
import com.velsarel.android.app.gpxviewer.activity.TrackInfoActivity;
import com.velsarel.android.app.gpxviewer.activity.TrackListActivity;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import standin.servers.TrackbookServer;

/** Trackbook synchronisation, upload, edit, delete and log-out against the Trackbook stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TrackbookStateTest {
    /**
     * One track of three bare positions, enough to draw one polyline on the map.
     */
    private static final String GPX = "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
            + "<trk><name>Bratislava loop</name><trkseg><trkpt lat=\"48.14\" lon=\"17.10\"/><trkpt lat=\"48.15\" lon=\"17.11\"/>"
            + "<trkpt lat=\"48.16\" lon=\"17.10\"/></trkseg></trk></gpx>";
    private TrackbookServer server;

    @After
    public void tearDown() {
        // The server address is static, so it is cleared to keep later tests from reaching this
        // test's stopped server.
        TrackbookState.sTrackbookServer = null;
        TestBilling.reset();
        // Null if setup failed before the server was started.
        if (server != null) server.stop();
    }

    @Test
    public void uploadWithSubscriptionThenFoundInTrackbookTabAndOnMap() throws Exception {
        MainActivity main = openLoggedIn(false);
        subscribe();
        // Tab 0 lists the track opened from the file; its info screen offers the upload button
        // once subscribed.
        TrackInfoActivity info = trackInfo(listOnTab(0));
        View fab = info.findViewById(R.id.fabExportUpload);
        assertEquals("FAB_STATE_UPLOAD", fab.getTag());
        fab.performClick();
        TestApp.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server is polled until its list of all tracks carries the uploaded name.
        await(() -> post("/public/get-all", "{}").contains("\"name\":\"Bratislava loop\""));

        main.doToolbarAction(null, 2); // the Trackbook panel: synchronise, close
        TestApp.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Read before the click, so the wait below can recognise a new synchronisation by a
        // changed time.
        long synced = TrackbookState.getInstance().mLastSynchronizationTime;
        dialog.findViewById(R.id.buttonSynchronize).performClick();
        await(() -> TrackbookState.getInstance().mLastSynchronizationTime != synced);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> TestApp.map(main).getPolylines().size() == 2); // the opened track and its Trackbook copy
        // Tab 1 lists the tracks held in Trackbook, here only the uploaded copy.
        assertEquals(List.of("Bratislava loop"), names(listOnTab(1)));
    }

    @Test
    public void withoutSubscriptionUploadAndDeleteAreNotOffered() throws Exception {
        openLoggedIn(true);
        // Without the subscription, the export/upload button is hidden on the info screen.
        assertFalse(trackInfo(listOnTab(0)).findViewById(R.id.fabExportUpload).isShown());
        ListView trackbook = listOnTab(1);
        // The row of the seeded track is built straight from the adapter to check its delete icon.
        assertEquals(View.GONE, trackbook.getAdapter().getView(0, null, trackbook).findViewById(R.id.imageViewDelete).getVisibility());
    }

    @Test
    public void editedNameIsPushed() throws Exception {
        openLoggedIn(true);
        subscribe();
        // The first row of tab 1 is the track seeded on the server.
        TrackInfoActivity info = trackInfo(listOnTab(1));
        info.findViewById(R.id.imageViewTrackInformationNameEdit).performClick();
        TestApp.idle();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) edit.findViewById(R.id.editTextInput)).setText("Bratislava evening loop");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        View fab = info.findViewById(R.id.fabExportUpload);
        // After the rename the button is in its export state, and clicking it must send the new
        // name to the server.
        assertEquals("FAB_STATE_EXPORT", fab.getTag());
        fab.performClick();
        await(() -> post("/public/get-all", "{}").contains("\"name\":\"Bratislava evening loop\""));
    }

    @Test
    public void deletedTrackIsGoneAfterSync() throws Exception {
        openLoggedIn(true);
        subscribe();
        ListView trackbook = listOnTab(1);
        // The row view taken from the adapter carries the delete icon; clicking it opens a
        // confirmation dialog.
        trackbook.getAdapter().getView(0, null, trackbook).findViewById(R.id.imageViewDelete).performClick();
        TestApp.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The local count reaching zero shows the delete went through; the server is then asked
        // directly.
        await(() -> TrackbookState.getInstance().getTracksCount() == 0);
        assertEquals("{\"tracks\":[],\"waypoints\":[]}", post("/public/get-all", "{}"));
        assertEquals(List.of(), names(listOnTab(1)));
    }

    @Test
    public void logOutClearsTheState() throws Exception {
        MainActivity main = openLoggedIn(true);
        // Two polylines: the opened file's track and its Trackbook copy.
        await(() -> TestApp.map(main).getPolylines().size() == 2);
        main.doToolbarAction(null, 2);
        TestApp.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonLogout).performClick();
        TestApp.idle();
        // Log-out must reset the login, the local Trackbook tracks and the synchronisation time.
        assertFalse(AppSettings.getInstance().isLoggedInTrackbook());
        assertEquals(0, TrackbookState.getInstance().getTracksCount());
        assertEquals(0, TrackbookState.getInstance().mLastSynchronizationTime);
        // Only the opened file's own polyline is left on the map.
        assertEquals(1, TestApp.map(main).getPolylines().size());
    }

    /** Opens the GPX as another app would, with a Trackbook account logged in (and one track stored there if asked). */
    private MainActivity openLoggedIn(boolean storedTrack) throws Exception {
        TestApp.quietStart();
        // Port 0 picks a free port; the resulting URL goes into the static field the app reads.
        server = TrackbookServer.start(0);
        TrackbookState.sTrackbookServer = server.url();
        post("/public/register", "{\"email\":\"bo@example.org\",\"password\":\"secret1\"}");
        String login = post("/public/login", "{\"email\":\"bo@example.org\",\"password\":\"secret1\"}");
        // The token is cut from the login reply with a pattern that expects lowercase hex digits;
        // if it does not match, replaceAll leaves the whole reply in the setting.
        AppSettings.getInstance().mTrackbookJwtToken = login.replaceAll(".*\"token\":\"([0-9a-f]+)\".*", "$1");
        // Seeds the server with one track of the same name before the app starts, so the first
        // synchronisation finds it.
        if (storedTrack) post("/public/update-track", "{\"id\":\"-1\",\"name\":\"Bratislava loop\",\"trackPoints\":\"_p~iF~ps|U_ulLnnqC\",\"color\":\"#26B096\"}");
        // Storage and the all-files permission are set up before the activity is started with the
        // file.
        ShadowEnvironment.addExternalDir("sdcard");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "loop.gpx");
        Files.write(file.toPath(), GPX.getBytes(StandardCharsets.UTF_8));
        // ACTION_VIEW with a file URI is the intent another app would send to open the track.
        MainActivity main = TestApp.startMain(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        // Waiting for the count that matches the seeding shows the first synchronisation has
        // finished.
        await(() -> TrackbookState.getInstance().getTracksCount() == (storedTrack ? 1 : 0));
        return main;
    }

    /** A paid test subscription, bought through the online-services screen. */
    private static void subscribe() {
        // Set before the button is clicked, so the billing flow it starts ends in a purchase,
        // which the wait below confirms through the online-services flag.
        TestBilling.flowBuys(true);
        Robolectric.buildActivity(OnlineServicesActivity.class).setup().get().findViewById(R.id.buttonSubscribe).performClick();
        await(() -> AppState.getInstance().mOnlineServices);
    }

    private String post(String path, String body) {
        try {
            // A new connection per call; setDoOutput makes HttpURLConnection send the body as a
            // POST.
            HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
            c.setRequestProperty("Authorization", "Bearer " + AppSettings.getInstance().mTrackbookJwtToken);
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            // The IOException becomes an AssertionError so post can run inside await's
            // BooleanSupplier, which cannot throw checked exceptions.
            throw new AssertionError(e);
        }
    }

    private static ListView listOnTab(int tab) {
        // A fresh screen on each call, so the list shows the state at the time of the call.
        TrackListActivity list = Robolectric.buildActivity(TrackListActivity.class).setup().get();
        ((TabLayout) list.findViewById(R.id.tabLayoutTabs)).getTabAt(tab).select();
        TestApp.idle();
        ViewPager pager = list.findViewById(R.id.listPager);
        // instantiateItem returns the fragment the pager holds for the tab, whose view contains
        // the standard list.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, tab)).getView().findViewById(android.R.id.list);
    }

    private static TrackInfoActivity trackInfo(ListView list) {
        // Clicks the first row; the intent that click starts is taken from the list's activity and
        // used to build the info screen.
        list.performItemClick(null, 0, 0);
        Intent next = Shadows.shadowOf((android.app.Activity) list.getContext()).getNextStartedActivity();
        TrackInfoActivity info = Robolectric.buildActivity(TrackInfoActivity.class, next).setup().get();
        TestApp.idle();
        return info;
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // A null adapter gives an empty list; rows without a name view are skipped.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.textViewTrackName);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    private static void await(BooleanSupplier condition) {
        // At most fifty rounds of idling; the final check fails with "timed out" if the condition
        // never held.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) TestApp.idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
