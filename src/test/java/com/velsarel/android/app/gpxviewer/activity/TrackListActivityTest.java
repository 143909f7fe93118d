/*
 * Holds helpers the other activity tests share and checks the tracks list. open writes a GPX with
 * two waypoints and two tracks into the app's files. It then launches MainActivity on that file
 * through the splash screen's next intent and waits until the tracks load. until alternates idling
 * and polling, and clickPopupItem and find reach into popup windows and view trees. The tests
 * cover the list's names and text filter, hiding a track's line on the map and the totals of the
 * statistics dialog.
 */
package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Polyline;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.TestApp;
import com.velsarel.android.app.gpxviewer.preference.OpenedState;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackListActivityTest {
    /**
     * Hill loop has 3 points 0.01 degrees of latitude apart over 20 minutes and City walk 2 points
     * 10 minutes apart; the other tests rely on these names, counts, times and elevations.
     */
    static final String GPX = "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
            + "<wpt lat=\"46.0\" lon=\"14.5\"><name>Spring</name></wpt><wpt lat=\"46.1\" lon=\"14.6\"><name>Hut</name></wpt>"
            + "<trk><name>Hill loop</name><trkseg>"
            + "<trkpt lat=\"46.00\" lon=\"14.5\"><ele>300</ele><time>2024-05-01T10:00:00Z</time></trkpt>"
            + "<trkpt lat=\"46.01\" lon=\"14.5\"><ele>350</ele><time>2024-05-01T10:10:00Z</time></trkpt>"
            + "<trkpt lat=\"46.02\" lon=\"14.5\"><ele>320</ele><time>2024-05-01T10:20:00Z</time></trkpt>"
            + "</trkseg></trk><trk><name>City walk</name><trkseg>"
            + "<trkpt lat=\"46.10\" lon=\"14.6\"><ele>290</ele><time>2024-05-01T11:00:00Z</time></trkpt>"
            + "<trkpt lat=\"46.11\" lon=\"14.6\"><ele>295</ele><time>2024-05-01T11:10:00Z</time></trkpt>"
            + "</trkseg></trk></gpx>";

    /** Writes the GPX and opens it as another app would, through the launcher's start. */
    static ActivityController<MainActivity> open(String gpx) throws Exception {
        TestApp.quietStart();
        // a phone whose user gave the app all-files access, as opening files asks
        ShadowEnvironment.addExternalDir("sdcard");
        // The grant and the external directory are in place before any activity starts.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tour.gpx");
        Files.write(file.toPath(), gpx.getBytes("UTF-8"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash screen's next intent becomes a VIEW of the file, so MainActivity opens it as
        // it would a file handed over by another app.
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity().setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(file));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Returns once at least one track is loaded, or after until's 30 s limit.
        until(() -> OpenedState.getInstance().getTracksFiles().getTracksCount() > 0);
        return main;
    }

    /** Lets background work and the main looper run until {@code done} holds (at most 30 s). */
    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        // The do-while idles at least once even when done already holds; a timeout returns without
        // failing, so callers assert the condition again afterwards.
        do TestApp.idle(); while (!done.getAsBoolean() && System.currentTimeMillis() < end);
        // One more pass runs work queued by the step that made done true.
        TestApp.idle();
    }

    /** The names the track rows show, in order. */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // A missing adapter yields an empty list; rows without a name view are skipped.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.textViewTrackName);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    /** The row of the track named {@code name}. */
    static android.view.View row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows come straight from the adapter rather than the list's children, so matching
            // does not depend on which rows are laid out.
            android.view.View row = list.getAdapter().getView(i, null, list);
            TextView text = row.findViewById(R.id.textViewTrackName);
            if (text != null && text.getText().toString().equals(name)) return row;
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void listShowsOpenedTracksAndFilterNarrowsIt() throws Exception {
        open(GPX);
        TrackListActivity list = Robolectric.buildActivity(TrackListActivity.class).setup().get();
        TestApp.idle();
        ListView view = list.findViewById(android.R.id.list);
        assertEquals(List.of("Hill loop", "City walk"), names(view));
        ((EditText) list.findViewById(R.id.editTextFilter)).setText("hill");
        TestApp.idle();
        assertEquals(List.of("Hill loop"), names(view));
    }

    /** Clicks the item {@code id} of the popup menu shown last (the newest window). */
    public static void clickPopupItem(int id) throws Exception {
        // WindowManagerGlobal is a hidden framework class, so its list of window root views is
        // read by reflection; the last root is the newest window, here the popup.
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        java.lang.reflect.Field views = global.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        List<?> roots = (List<?>) views.get(global);
        ListView menu = find((android.view.View) roots.get(roots.size() - 1), ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // The popup adapter's items are MenuItems; the click passes the item id as the row id.
            if (((android.view.MenuItem) menu.getAdapter().getItem(i)).getItemId() == id) {
                menu.performItemClick(null, i, id);
                TestApp.idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + id);
    }

    static <T> T find(android.view.View v, Class<T> type) {
        // Searches depth-first, parent before children, and returns the first view of the type, or
        // null when there is none.
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            T t = find(((android.view.ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    @Test
    public void hidingATrackTakesItsLineOffTheMap() throws Exception {
        ActivityController<MainActivity> main = open(GPX);
        // Both tracks start visible, one line each.
        assertEquals(2, visibleLines(main.get()).size());
        main.pause();
        TrackListActivity list = Robolectric.buildActivity(TrackListActivity.class).setup().get();
        // The map screen stays paused while the list is in front; the show icon in Hill loop's row
        // hides that track.
        row(list.findViewById(android.R.id.list), "Hill loop").findViewById(R.id.imageViewShow).performClick();
        list.finish();
        main.resume();
        until(() -> visibleLines(main.get()).size() == 1);
        assertEquals(1, visibleLines(main.get()).size());
        // The one line left starts at 46.1, City walk's first point.
        assertEquals(46.1, visibleLines(main.get()).get(0).getPoints().get(0).latitude, 1e-9); // City walk
    }

    static List<Polyline> visibleLines(MainActivity main) {
        List<Polyline> lines = new ArrayList<>();
        for (Polyline p : TestApp.map(main).getPolylines()) if (p.isVisible()) lines.add(p);
        return lines;
    }

    @Test
    public void statisticsDialogTotalsTheListedTracks() throws Exception {
        open(GPX);
        TrackListActivity list = Robolectric.buildActivity(TrackListActivity.class).setup().get();
        // The dialog totals the tracks the list shows, here both, since no filter is set.
        list.findViewById(R.id.imageViewMenu).performClick();
        clickPopupItem(R.id.menu_statistics);
        Dialog d = ShadowDialog.getLatestDialog();
        // 3 x 0.01 degrees of latitude = 3335 m; 20 + 10 minutes
        assertEquals("2.073 mi", ((TextView) d.findViewById(R.id.textViewStatisticsLengthValue)).getText().toString());
        assertEquals("0h:30m", ((TextView) d.findViewById(R.id.textViewStatisticsDurationValue)).getText().toString());
        assertEquals("147.6 ft", ((TextView) d.findViewById(R.id.textViewStatisticsElevationDifferenceValue)).getText().toString()); // 45 m between the smoothed extremes
    }
}
