/*
 * Writes a 10-point GPX with rising elevations to a temporary file and opens it through a VIEW
 * intent built from the splash screen's next intent. It then stops the map screen and sets line
 * data to elevation through Settings rows found by their name resources. After restarting the map
 * screen it checks the legend's labels, unit and boxes and the number of line colours. The
 * legend's click opens the dialog again, where the last spinner entry turns line data off.
 */
package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.google.android.gms.maps.model.Polyline;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.TestApp;
import com.velsarel.android.app.gpxviewer.adapter.ListItemArrayAdapter;
import com.velsarel.android.app.gpxviewer.model.ListItemSection;
import com.velsarel.android.app.gpxviewer.model.ListItemSetting;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Colouring the track by elevation in Settings draws it in data colours with a legend; the legend's own dialog turns it off again. */
@RunWith(RobolectricTestRunner.class)
public class TrackLineDataTest {
    /**
     * Holds the GPX file; JUnit removes the folder after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void elevationColoursTheTrackAndTheLegendTurnsItOff() throws Exception {
        TestApp.quietStart();
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        // All-files access is set to allowed through app ops, next to an external storage
        // directory, before any file is opened.
        Shadows.shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\"><trk><name>Hill</name><trkseg>");
        // Points run from 48.0 to 48.9 north at 16.3 east with elevations 100 to 1000 m, 100 m
        // higher at each point, so colouring by elevation has a range to spread over.
        for (int i = 0; i < 10; i++) gpx.append("<trkpt lat=\"48.").append(i).append("\" lon=\"16.3\"><ele>").append(100 * (i + 1)).append("</ele></trkpt>");
        File file = tmp.newFile("hill.gpx");
        Files.write(file.toPath(), gpx.append("</trkseg></trk></gpx>").toString().getBytes("UTF-8"));
        // The splash screen's next intent is reused so MainActivity starts as it would from the
        // launcher, then turned into a VIEW of the file.
        Intent next = Shadows.shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get()).getNextStartedActivity();
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class,
                next.setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(file))).setup();
        MainActivity main = mainController.get();
        // The map draws asynchronously; at least one polyline means the track is shown.
        TestApp.until(() -> TestApp.map(main).getPolylines().size() > 0);
        View legend = main.findViewById(R.id.relativeLayoutLineDataLegend);
        // -1 is the no-line-data setting: hidden legend and a single line colour.
        assertEquals(-1, AppSettings.getInstance().mTrackLineData);
        assertTrue(legend.getVisibility() != View.VISIBLE);
        assertEquals(1, colours(main).size());

        // Settings → Tracks → line data → Elevation
        mainController.pause().stop();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        click(settings.get(), R.string.settings_section_track_route);
        click(settings.get(), R.string.settings_item_track_route_line_data_name);
        // Row 0 of the data spinner is elevation, stored as mTrackLineData 0.
        pick(0);
        settings.pause().stop().destroy();
        mainController.restart().resume();
        TestApp.idle();

        assertEquals(0, AppSettings.getInstance().mTrackLineData);
        assertEquals(View.VISIBLE, legend.getVisibility());
        LinearLayout numbers = main.findViewById(R.id.linearLayoutLineDataLegendTop);
        // The top row holds one more label than there are colours, one for each boundary between
        // and around the colour bands.
        assertEquals(AppSettings.getInstance().getTrackLineDataColors().length + 1, numbers.getChildCount());
        assertEquals("0", ((TextView) numbers.getChildAt(0)).getText().toString());
        assertEquals(com.velsarel.android.app.gpxviewer.preference.Unit.getInstance().getCurrentTrackLineDataUnitsShort(),
                ((TextView) main.findViewById(R.id.textViewDataLegendUnit)).getText().toString());
        assertTrue(colours(main).toString(), colours(main).size() > 2);
        View box = ((LinearLayout) main.findViewById(R.id.linearLayoutLineDataLegendBottom)).getChildAt(0);
        assertTrue(box.getWidth() + "x" + box.getHeight(), box.getWidth() > 0 && box.getHeight() > 0); // the colours show

        // The legend opens the same dialog; None hides the legend and draws the track in one colour again
        legend.performClick();
        TestApp.idle();
        // The last entry of the track_data array is None, which stores -1.
        pick(app.getResources().getStringArray(R.array.track_data).length - 1);
        assertEquals(-1, AppSettings.getInstance().mTrackLineData);
        assertTrue(legend.getVisibility() != View.VISIBLE);
        assertEquals(1, colours(main).size());
        mainController.pause().stop().destroy();
    }

    private static Set<Integer> colours(MainActivity main) {
        Set<Integer> c = new HashSet<>();
        // Counts distinct colours of visible lines, leaving out colour 0 and -1, which is opaque
        // white.
        for (Polyline p : TestApp.map(main).getPolylines()) if (p.isVisible() && p.getColor() != 0 && p.getColor() != -1) c.add(p.getColor());
        return c;
    }

    /** Chooses row {@code position} of the data spinner in the line-data dialog and confirms. */
    private static void pick(int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Pending work runs before the selection, after it and after confirming, so each step
        // takes effect before the next.
        TestApp.idle();
        ((Spinner) dialog.findViewById(R.id.spinnerData)).setSelection(position);
        TestApp.idle();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    private static void click(SettingsActivity settings, int nameResId) {
        ListView list = settings.findViewById(R.id.listViewMain);
        ListItemArrayAdapter adapter = (ListItemArrayAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Setting rows and section rows both carry a name resource; any other row yields 0 and
            // never matches.
            int id = item instanceof ListItemSetting ? ((ListItemSetting) item).getNameResId()
                    : item instanceof ListItemSection ? ((ListItemSection) item).getNameResId() : 0;
            if (id == nameResId) {
                // Only the first matching row is clicked; if none matches, the test fails naming
                // the missing string.
                list.performItemClick(adapter.getView(i, null, list), i, i);
                TestApp.idle();
                return;
            }
        }
        throw new AssertionError("no row " + settings.getString(nameResId));
    }
}
