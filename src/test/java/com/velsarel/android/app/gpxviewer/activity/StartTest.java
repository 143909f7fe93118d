/*
 * Drives the map screen through Robolectric the way a user would, then checks the GoogleMap's
 * polylines, markers, camera and map type, along with toasts, dialogs and permission requests.
 * Tests start the screen from SplashActivity, or hand it a VIEW intent for a GPX file written to
 * the cache directory. They then tap toolbar menu items, dialogs and map shapes. open() stores the
 * toolbar preferences, writes GPX and keeps the controller in opened, so later steps can send new
 * intents to that instance or end it. Background work is waited out with until(), which repeats
 * TestApp.idle() until a condition holds.
 */
package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.TestApp;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import lecho.lib.hellocharts.view.LineChartView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The start of the program and the jobs of its map screen, driven as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** Two tracks and two waypoints; the toolbar buttons are set (as Settings > toolbar does) to: close, previous, next, waypoints, screenshot, map type. */
    private static final String GPX = "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
            + "<wpt lat=\"46.0600\" lon=\"14.5200\"><name>Castle</name></wpt><wpt lat=\"46.0700\" lon=\"14.5300\"><name>Lake</name></wpt>"
            + "<trk><name>North</name><trkseg>" + pts(46.05, 14.50) + "</trkseg></trk>"
            + "<trk><name>South</name><trkseg>" + pts(45.05, 13.50) + "</trkseg></trk></gpx>";
    /**
     * Slot i of the toolbar setting gets BUTTONS[i], which is why tests pass 0 to close, 1 and 2
     * for previous and next, and 5 for the map type; open() gives the slots past these six entries
     * ACTION_ID_SHOW_MENU.
     */
    private static final String[] BUTTONS = {"ACTION_ID_CLOSE_OPENED_FILES", "ACTION_ID_SHOW_PREV_TRACK", "ACTION_ID_SHOW_NEXT_TRACK",
            "ACTION_ID_SHOW_WAYPOINTS", "ACTION_ID_TAKE_SCREENSHOT", "ACTION_ID_SWITCH_MAP_TYPE"};

    /**
     * Builds four trkpt elements starting at (lat, lon), each one 0.001 further on in both, with
     * elevation 300 + 10 × i and minute i. For pts(46.05, 14.50) the third point (i = 2) is
     * 46.052, 14.502 at 320. The minute is a single digit written after "08:0", so the loop must
     * stay under ten points for the time text to stay well formed.
     */
    private static String pts(double lat, double lon) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            // lat + i * 0.001 is double arithmetic, so later points may carry long decimal tails;
            // only the first point (i = 0) is exactly lat, and that is the value the tests
            // compare.
            s.append("<trkpt lat=\"").append(lat + i * 0.001).append("\" lon=\"").append(lon + i * 0.001).append("\"><ele>")
                    .append(300 + 10 * i).append("</ele><time>2024-05-01T08:0").append(i).append(":00Z</time></trkpt>");
        }
        return s.toString();
    }

    /**
     * Controller of the MainActivity built by open(). Tests keep it to deliver new intents to that
     * same instance and to pause, stop and destroy it.
     */
    private ActivityController<MainActivity> opened;

    /**
     * Runs before each test so that the shadow environment has an external directory named sdcard
     * for code that asks for external storage.
     */
    @Before
    public void storage() {
        ShadowEnvironment.addExternalDir("sdcard");
    }

    @Test
    public void launcherReachesTheMap() {
        TestApp.quietStart();
        // setup() takes the splash through create, start and resume; it must hand over to
        // MainActivity and finish itself, which the next two asserts check.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        assertTrue(splash.isFinishing());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity is built from the exact intent the splash sent, as the system would deliver
        // it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TestApp.idle();
        assertEquals(Lifecycle.State.RESUMED, main.getLifecycle().getCurrentState());
        assertNotNull(TestApp.map(main));
        assertEquals(main.getString(R.string.app_name), ((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbarActionbar)).getTitle());
    }

    @Test
    public void viewIntentDrawsTracksAndWaypoints() throws Exception {
        MainActivity main = open();
        GoogleMap map = TestApp.map(main);
        // Both tracks show in file order: North starts at 46.05 and South at 45.05, and each
        // polyline holds the four points pts() wrote.
        assertEquals(List.of(46.05, 45.05), firstLatitudes(map));
        assertEquals(4, map.getPolylines().get(0).getPoints().size());
        assertNotNull(waypoint(map, "Castle"));
        assertNotNull(waypoint(map, "Lake"));
        assertEquals("File opened: 2 tracks/routes, 2 waypoints.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closeClearsTheMap() throws Exception {
        MainActivity main = open();
        // Slot 0 is the close button; afterwards no visible polyline or named marker may remain.
        toolbar(main, 0);
        GoogleMap map = TestApp.map(main);
        assertEquals(List.of(), firstLatitudes(map));
        assertNull(waypoint(map, "Castle"));
    }

    @Test
    public void nextAndPreviousShowOneTrackAtATime() throws Exception {
        MainActivity main = open();
        GoogleMap map = TestApp.map(main);
        // From the all-tracks view, next shows only the first track (North, 46.05), a second next
        // moves to South (45.05) and previous goes back to North.
        toolbar(main, 2);
        assertEquals(List.of(46.05), firstLatitudes(map));
        toolbar(main, 2);
        assertEquals(List.of(45.05), firstLatitudes(map));
        toolbar(main, 1);
        assertEquals(List.of(46.05), firstLatitudes(map));
        // The camera follows the shown track: North's points lie between 46.05 and 46.053 and
        // South's near 45, so a target above 46.0 means it moved back to North.
        assertTrue(map.getCameraPosition().target.latitude > 46.0);
    }

    @Test
    public void waypointsHideAndShowAgain() throws Exception {
        MainActivity main = open();
        GoogleMap map = TestApp.map(main);
        // Slot 3 toggles the waypoint markers; waypoint() counts only visible markers, so a hidden
        // one reads as null.
        toolbar(main, 3);
        assertNull(waypoint(map, "Lake"));
        toolbar(main, 3);
        assertNotNull(waypoint(map, "Lake"));
    }

    @Test
    public void tappedTrackShowsItsGraph() throws Exception {
        MainActivity main = open();
        GoogleMap map = TestApp.map(main);
        assertFalse(main.isShowingGraphLayout());
        // Polyline 1 is South, the second track drawn; tapping it must open the graph layout for
        // that track.
        map.performPolylineClick(map.getPolylines().get(1));
        TestApp.idle();
        assertTrue(main.isShowingGraphLayout());
        assertEquals("South", ((TextView) main.findViewById(R.id.textViewGraphTrackName)).getText().toString());
        LineChartView graph = main.findViewById(R.id.graph);
        assertEquals(View.VISIBLE, graph.getVisibility());
        // The chart's first line has one value per track point, so four, as written by pts().
        assertEquals(4, graph.getLineChartData().getLines().get(0).getValues().size());

        // With the graph shown: a file sent from a file manager replaces the opened one.
        File other = new File(RuntimeEnvironment.getApplication().getCacheDir(), "other.gpx");
        // Renaming South and replacing every "45.05" substring moves South's points one degree
        // down; for example 45.051 becomes 44.051. A first latitude of 44.05 therefore proves the
        // new file was drawn.
        Files.writeString(other.toPath(), GPX.replace("South", "Valley").replace("45.05", "44.05"));
        // newIntent delivers the VIEW intent to the running instance kept in opened, as a file
        // manager does when it sends a file to an app that is already open.
        opened.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(other)));
        until(() -> firstLatitudes(map).contains(44.05));
        assertFalse(main.isShowingGraphLayout());
    }

    @Test
    public void coordinatesDialogMovesTheCameraAndRefusesBadEntries() {
        TestApp.quietStart();
        MainActivity main = TestApp.startMain(null);
        GoogleMap map = TestApp.map(main);
        LatLng before = map.getCameraPosition().target;
        // An empty entry and one containing a word must both be refused, leaving the camera target
        // exactly where it was.
        for (String bad : new String[] {"", "north 12"}) {
            enterCoordinates(main, bad);
            assertEquals(before, map.getCameraPosition().target);
        }
        // Two decimal numbers separated by a space are read as latitude then longitude, and the
        // camera must land on them to within 1e-6.
        enterCoordinates(main, "48.858400 2.294500");
        assertEquals(48.8584, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(2.2945, map.getCameraPosition().target.longitude, 1e-6);
    }

    @Test
    public void screenshotIsSavedInTheScreenshotsFolder() throws Exception {
        MainActivity main = open();
        // Slot 4 opens a list dialog, and its first item is clicked to take the screenshot.
        toolbar(main, 4);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        until(() -> ShadowToast.getTextOfLatestToast().startsWith("Screenshot saved"));
        File[] shots = new File(AppSettings.getInstance().mScreenshotsDir).listFiles();
        // Exactly one non-empty .jpg must be in AppSettings' screenshots folder, and the toast
        // must name its path.
        assertEquals(1, shots.length);
        assertTrue(shots[0].getName().endsWith(".jpg") && shots[0].length() > 0);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(shots[0].getPath()));
    }

    @Test
    public void showcaseOnTheFirstStartOnly() {
        // TestApp.reset() comes first so that this launch counts as a first start; the second
        // launch must then find no showcase.
        TestApp.reset();
        ActivityController<MainActivity> first = launch();
        assertNotNull(showcase(first.get()));
        // The first activity is fully destroyed before the second launch, so whatever marks the
        // showcase as shown has to outlive that instance.
        first.pause().stop().destroy();
        ActivityController<MainActivity> second = launch();
        assertNull(showcase(second.get()));
    }

    @Test
    public void promoScreenFromTheFifthStartThenTheStartGoesOn() {
        TestApp.quietStart();
        // A launch count of 4 is stored before starting; this start must then open
        // ProVersionActivity for a result.
        prefs().putInt("SETTINGS_APPLICATION_LAUNCH_COUNT", 4).commit();
        MainActivity main = TestApp.startMain(null);
        ShadowActivity shadow = Shadows.shadowOf(main);
        Intent promo = shadow.getNextStartedActivityForResult().intent;
        assertEquals(ProVersionActivity.class.getName(), promo.getComponent().getClassName());
        // The permission request waits for the promo screen: there is none before the result and
        // one after RESULT_CANCELED comes back.
        assertNull(shadow.getLastRequestedPermission());
        shadow.receiveResult(promo, android.app.Activity.RESULT_CANCELED, null);
        TestApp.idle();
        assertNotNull(shadow.getLastRequestedPermission());
    }

    @Test
    public void changesDialogAfterAnUpdate() {
        TestApp.quietStart();
        // A stored last version code of 464 makes this start show the changes dialog with its web
        // view.
        prefs().putInt("SETTINGS_APPLICATION_LAST_VERSION_CODE", 464).commit();
        MainActivity main = TestApp.startMain(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.webViewChanges));
        // As with the promo screen, the permission request comes only after the dialog's positive
        // button is pressed.
        assertNull(Shadows.shadowOf(main).getLastRequestedPermission());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertNotNull(Shadows.shadowOf(main).getLastRequestedPermission());
    }

    @Test
    public void lastFilesReopenAtTheNextStart() throws Exception {
        open();
        opened.pause().stop().destroy();
        // The first instance has ended and the toast record is cleared here, so the wait below
        // cannot pass on the earlier file-opened toast.
        ShadowToast.reset();
        TestApp.reset();
        // With this setting on, a start with no intent must reopen the file that open() loaded and
        // draw both tracks again.
        prefs().putBoolean("SETTINGS_FILE_BROWSER_LOAD_LAST_OPENED_FILES", true).commit();
        MainActivity main = TestApp.startMain(null);
        until(() -> ShadowToast.getTextOfLatestToast() != null && firstLatitudes(TestApp.map(main)).size() == 2);
        assertEquals(List.of(46.05, 45.05), firstLatitudes(TestApp.map(main)));
    }

    @Test
    public void languageChangeRestartsTheApp() {
        TestApp.quietStart();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        TestApp.idle();
        AppState.getInstance().mMainActivity.mRestartApplicationLanguage = true; // as Settings > language leaves it
        AppState.getInstance().mMainActivity.mSetNewLanguage = "de";
        // Pausing and resuming makes the activity act on those two fields and ask for the restart
        // in a dialog.
        c.pause().resume();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        // Confirming must save the new language, finish this activity and start SplashActivity
        // again.
        assertEquals("de", AppSettings.getInstance().mLanguage);
        assertTrue(c.get().isFinishing());
        assertEquals(SplashActivity.class.getName(), Shadows.shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAsksBeforeQuittingOrWantsASecondPress() {
        TestApp.quietStart();
        MainActivity main = TestApp.startMain(null);
        // With the default settings, back opens a confirmation dialog, and its positive button
        // finishes the activity.
        main.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertTrue(main.isFinishing());

        // A fresh start for the second case, with the close confirmation turned off: the first
        // back only shows a toast and the second one finishes.
        TestApp.quietStart();
        prefs().putBoolean("SETTINGS_USER_INTERFACE_SHOW_CLOSE_CONFIRMATION", false).commit();
        main = TestApp.startMain(null);
        main.onBackPressed();
        assertEquals("Press back again to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void mapTypeButtonCyclesTheBaseMap() throws Exception {
        MainActivity main = open();
        GoogleMap map = TestApp.map(main);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        // Slot 5 steps the base map from normal to terrain to hybrid, then wraps back to normal on
        // the third tap.
        toolbar(main, 5);
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.getMapType());
        toolbar(main, 5);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType()); // satellite with labels
        toolbar(main, 5);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
    }

    /** Starts the program from the launcher and answers the location permission request as "allow". */
    private static ActivityController<MainActivity> launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(splash).getNextStartedActivity()).setup();
        TestApp.idle();
        // r is null when the start asked for no permission. Otherwise every requested permission
        // is granted in the shadow application and the result is fed back as all granted.
        ShadowActivity.PermissionsRequest r = Shadows.shadowOf(c.get()).getLastRequestedPermission();
        if (r != null) {
            Shadows.shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(r.requestedPermissions);
            int[] granted = new int[r.requestedPermissions.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            c.get().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, granted);
            TestApp.idle();
        }
        return c;
    }

    /**
     * Depth-first search of the view tree for the first TapTargetView; returns null if the tree
     * has none.
     */
    private static TapTargetView showcase(View v) {
        if (v instanceof TapTargetView) return (TapTargetView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TapTargetView t = showcase(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * Starts the search at the window's decor view, so a showcase anywhere in the window is found.
     */
    private static TapTargetView showcase(MainActivity main) {
        return showcase(main.getWindow().getDecorView());
    }

    /**
     * Returns an editor for the default shared preferences; callers commit before starting the
     * activity so the values are stored when it reads them.
     */
    private static android.content.SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    /** Opens {@link #GPX} as a file manager does: a VIEW intent for the file, to MainActivity. */
    private MainActivity open() throws Exception {
        TestApp.quietStart();
        // Ten toolbar slots are configured: the six BUTTONS first, then ACTION_ID_SHOW_MENU for
        // slots 6 to 9.
        android.content.SharedPreferences.Editor e = prefs().putInt("SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTONS_COUNT", 10);
        for (int i = 0; i < 10; i++) e.putString("SETTINGS_USER_INTERFACE_TOOLBAR_ACTION_BUTTON" + i, i < BUTTONS.length ? BUTTONS[i] : "ACTION_ID_SHOW_MENU");
        e.commit();
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "walk.gpx");
        Files.writeString(f.toPath(), GPX);
        opened = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(f))).setup();
        // Waits for a toast and for the track-opening task to reach FINISHED; the null check
        // covers the time before the task exists.
        until(() -> ShadowToast.getTextOfLatestToast() != null && MainActivity.getOpenAndDrawTrackFilesTask(opened.get()) != null
                && MainActivity.getOpenAndDrawTrackFilesTask(opened.get()).getStatus() == android.os.AsyncTask.Status.FINISHED);
        // One more idle pass after the task has finished, before the tests read the map.
        TestApp.idle();
        return opened.get();
    }

    /** Runs the main looper until {@code done} holds (background tasks end on their own threads). */
    private static void until(java.util.function.BooleanSupplier done) {
        // Allows at most 100 idle passes. If done still fails after that, the assert fails the
        // test instead of letting it loop forever.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) TestApp.idle();
        assertTrue(done.getAsBoolean());
    }

    /** A tap on toolbar button {@code i} (the toolbar hands the tap to its menu, as the button view does). */
    private static void toolbar(MainActivity main, int i) {
        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbarActionbar)).getMenu();
        // Items are looked up by the resource name menu_toolbar_action_button_i, so slot i matches
        // the i-th toolbar setting written in open().
        android.view.MenuItem item = menu.findItem(main.getResources().getIdentifier("menu_toolbar_action_button_" + i, "id", main.getPackageName()));
        // The item must be visible and enabled, and performIdentifierAction must report that the
        // tap was handled.
        assertTrue(item.isVisible() && item.isEnabled());
        assertTrue(menu.performIdentifierAction(item.getItemId(), 0));
        TestApp.idle();
    }

    /** The first latitude of each visible track line, in drawing order. */
    private static List<Double> firstLatitudes(GoogleMap map) {
        List<Double> out = new ArrayList<>();
        // Rounding to four decimals lets a stored 46.05 compare equal to the literal even if the
        // map keeps a slightly different double. Hidden lines are skipped, so a single shown track
        // yields a one-entry list.
        for (Polyline p : map.getPolylines()) if (p.isVisible()) out.add(Math.round(p.getPoints().get(0).latitude * 1e4) / 1e4);
        return out;
    }

    private static Marker waypoint(GoogleMap map, String name) {
        // Marker titles are matched by their ending, "#" plus the waypoint name; hidden markers
        // are skipped.
        for (Marker m : map.getMarkers()) if (m.isVisible() && m.getTitle() != null && m.getTitle().endsWith("#" + name)) return m;
        return null;
    }

    /** A tap on the coordinates readout, the entry typed, OK. */
    private static void enterCoordinates(MainActivity main, String text) {
        // The click must be handled; the dialog it opens is the latest one, and its input field
        // gets the text.
        assertTrue(main.findViewById(R.id.textViewCoordinates).performClick());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextInput)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }
}
