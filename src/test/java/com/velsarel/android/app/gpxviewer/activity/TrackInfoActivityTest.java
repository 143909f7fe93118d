/*
 * Exercises the track info screen reached from the tracks list: its statistics, renaming with
 * export to the source file, reversing direction, setting a custom line colour and fetching
 * elevations from a lookup service. Each test loads the shared GPX through
 * TrackListActivityTest.open, starts TrackInfoActivity for one opened track and drives the pager's
 * current page through its menu and dialogs. Tests that check the map pause MainActivity first,
 * then resume it after finishing the info screen. They then poll with TrackListActivityTest.until
 * until the redraw shows.
 */
package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.TestApp;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.preference.OpenedState;
import com.velsarel.android.app.gpxviewer.worker.AddTrackElevationTask;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.servers.ElevationServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoActivityTest {
    /** The view of the page the info pager shows. */
    public static View page(FragmentActivity info) {
        ViewPager pager = info.findViewById(R.id.infoPager);
        // FragmentPagerAdapter tags its fragments "android:switcher:" plus the pager id and
        // position, so this finds the fragment of the page now shown.
        return info.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.infoPager + ":" + pager.getCurrentItem()).getView();
    }

    /** The opened track {@code n}. */
    static Track track(int n) {
        // Only the first opened file is read; n indexes its tracks in GPX order, so 0 is Hill loop
        // and 1 is City walk.
        return OpenedState.getInstance().getTracksFiles().mTracksFiles.get(0).mTracks.get(n);
    }

    /** The info screen of opened track {@code n}, as a tap in the tracks list starts it. */
    static TrackInfoActivity info(int n) {
        // The track is named by the string form of its index in the opened files; idling
        // afterwards lets the pages attach before page() looks them up.
        Intent intent = new Intent().putExtra("EXTRA_SHOW_TRACK", OpenedState.getInstance().getTracksFiles().getTrackIndex(track(n)).toString());
        TrackInfoActivity info = Robolectric.buildActivity(TrackInfoActivity.class, intent).setup().get();
        TestApp.idle();
        return info;
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        TestApp.idle();
    }

    /** Opens the page's menu and picks {@code item}. */
    private static void menu(View page, int item) throws Exception {
        page.findViewById(R.id.imageViewMenu).performClick();
        // The popup is its own window, not part of the page, so its item is found through
        // TrackListActivityTest.clickPopupItem.
        TrackListActivityTest.clickPopupItem(item);
    }

    @Test
    public void showsLengthAndDurationOfTheTrack() throws Exception {
        TrackListActivityTest.open(TrackListActivityTest.GPX);
        View page = page(info(0));
        assertEquals("Hill loop", text(page, R.id.textViewTrackInformationNameValue));
        assertEquals("1.382 mi", text(page, R.id.textViewStatisticsLengthValue)); // 2 x 0.01 degrees of latitude
        assertEquals("0h:20m:00s", text(page, R.id.textViewStatisticsDurationValue));
    }

    private static String saved() {
        try {
            return new String(Files.readAllBytes(new File(track(0).getTracksFile().mFilePath).toPath()), "UTF-8");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void editedNameIsSavedToTheFile() throws Exception {
        TrackListActivityTest.open(TrackListActivityTest.GPX);
        // Track 1 is City walk, the name that must vanish from the file.
        View page = page(info(1));
        page.findViewById(R.id.imageViewTrackInformationNameEdit).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextInput)).setText("Old town");
        button(DialogInterface.BUTTON_POSITIVE);
        // After a rename the export button's tag switches to its export state; pressing it and
        // confirming overwrites the GPX file that was opened.
        assertEquals("FAB_STATE_EXPORT", page.findViewById(R.id.fabExportUpload).getTag());
        page.findViewById(R.id.fabExportUpload).performClick();
        button(DialogInterface.BUTTON_POSITIVE); // overwrite the original file
        // Saving runs in the background, so the file is reread until the new name appears. The
        // asserts then check that it is written as the track's name element and that the old name
        // is gone.
        TrackListActivityTest.until(() -> saved().contains("Old town"));
        assertTrue(saved().contains("<name>Old town</name>"));
        assertFalse(saved().contains("City walk"));
    }

    @Test
    public void reverseDirectionSwapsStartAndEnd() throws Exception {
        // Due north, in two segments of 3 and 2 points.
        ActivityController<MainActivity> main = TrackListActivityTest.open(TrackListActivityTest.GPX.replace(
                "<trkpt lat=\"46.01\" lon=\"14.5\">", "<trkpt lat=\"46.005\" lon=\"14.5\"/><trkpt lat=\"46.008\" lon=\"14.5\"/></trkseg><trkseg><trkpt lat=\"46.01\" lon=\"14.5\">"));
        // The replacement turns the single 46.01 point into 46.005 and 46.008 ending the first
        // segment and opens a second segment at 46.01. Before reversal the segments are therefore
        // 46.00, 46.005, 46.008 and 46.01, 46.02, and the start marker sits at 46.0.
        assertEquals(new LatLng(46.0, 14.5), startMarker(main.get()));
        // The map is paused while the info screen works, so the later resume shows whether the map
        // took up the reversed track.
        main.pause();
        TrackInfoActivity info = info(0);
        View page = page(info);
        String start = text(page, R.id.textViewTrackInformationStartValue), end = text(page, R.id.textViewTrackInformationEndValue);
        assertFalse(start.equals(end));
        menu(page, R.id.menu_reverse_direction);
        button(DialogInterface.BUTTON_POSITIVE);
        // Reversal finishes asynchronously; the page's start and end texts must swap.
        TrackListActivityTest.until(() -> text(page, R.id.textViewTrackInformationStartValue).equals(end));
        assertEquals(end, text(page, R.id.textViewTrackInformationStartValue));
        assertEquals(start, text(page, R.id.textViewTrackInformationEndValue));
        assertEquals(List.of(0, 2), track(0).mSegments); // 46.02, 46.01 | 46.008, 46.005, 46.0

        info.finish();
        main.resume();
        // After reversal the first point is 46.02, so the start marker must move there once the
        // map screen resumes.
        TrackListActivityTest.until(() -> new LatLng(46.02, 14.5).equals(startMarker(main.get())));
        assertEquals(new LatLng(46.02, 14.5), startMarker(main.get()));
    }

    private static LatLng startMarker(MainActivity main) {
        // Returns null when no marker's title has this prefix, which keeps the caller's until loop
        // waiting.
        for (Marker m : TestApp.map(main).getMarkers()) if (m.getTitle().startsWith("0-0|Start")) return m.getPosition();
        return null;
    }

    @Test
    public void customColourIsDrawnOnTheMap() throws Exception {
        ActivityController<MainActivity> main = TrackListActivityTest.open(TrackListActivityTest.GPX);
        main.pause();
        TrackInfoActivity info = info(0);
        menu(page(info), R.id.menu_set_custom_color);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        TestApp.idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        TrackListActivityTest.find(picker.getWindow().getDecorView(), EditText.class).setText("#FF00FF00");
        button(DialogInterface.BUTTON_POSITIVE);
        info.finish();
        main.resume();
        TrackListActivityTest.until(() -> hillColour(main.get()) == 0xFF00FF00);
        assertEquals(0xFF00FF00, hillColour(main.get()));
    }

    /** The colour of the line drawn for "Hill loop" (its 3 points). */
    private static int hillColour(MainActivity main) {
        int colour = 0;
        // City walk has 2 points, so the 3-point line is Hill loop; if no line has 3 points the
        // result is 0, which the wait never accepts.
        for (Polyline p : TrackListActivityTest.visibleLines(main)) if (p.getPoints().size() == 3) colour = p.getColor();
        return colour;
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void elevationsComeFromTheElevationServiceOrAMessageSaysWhyNot() throws Exception {
        // Removing every ele element leaves all elevations at 0, so a nonzero first point shows
        // that the lookup wrote data.
        TrackListActivityTest.open(TrackListActivityTest.GPX.replaceAll("<ele>[0-9]+</ele>", ""));
        ElevationServer server = ElevationServer.start(0);
        // The task's static service URL is pointed at the local server; the finally block restores
        // the default for other tests and stops the server.
        AddTrackElevationTask.sServiceUrl = server.url() + ElevationServer.LOOKUP_PATH;
        try {
            View page = page(info(0));
            menu(page, R.id.menu_add_elevation_data);
            TrackListActivityTest.until(() -> track(0).mTrackPoints.get(0).mElevation != 0);
            // the service's grid at 46.00, 46.01 and 46.02 N, 14.5 E (the track's data then smoothed)
            float[] grid = {859.5f, 861.2f, 862.9f};
            // Each of the first three points must lie within 2 m of its listed value.
            for (int i = 0; i < grid.length; i++) assertEquals(grid[i], track(0).mTrackPoints.get(i).mElevation, 2);

            server.stop();
            menu(page, R.id.menu_add_elevation_data);
            // The track now has elevations, so adding them again first asks whether to overwrite;
            // with the server stopped the lookup fails and a dialog shows the failure text.
            button(DialogInterface.BUTTON_POSITIVE); // overwrite the elevations
            TrackListActivityTest.until(() -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                    && message().equals(page.getContext().getString(R.string.dialog_add_elevation_data_failure)));
            assertEquals(page.getContext().getString(R.string.dialog_add_elevation_data_failure), message());

            // With no active network the not-connected message is checked straight after the menu
            // tap, with no polling.
            Shadows.shadowOf(page.getContext().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            menu(page, R.id.menu_add_elevation_data);
            assertEquals(page.getContext().getString(R.string.dialog_not_connected_to_internet), message());
        } finally {
            AddTrackElevationTask.sServiceUrl = AddTrackElevationTask.DEFAULT_SERVICE_URL;
            server.stop();
        }
    }
}
