/*
 * Drives the settings screen through its list rows and dialogs and checks the effect on the main
 * screen or on disk. The tests cover distance-marker labels after a unit change, exporting and
 * then importing a settings file, resetting to defaults, waypoint names drawn under the marker
 * icon, clearing only the tracks cache folder, and number entries outside their range. Tests that
 * return to the main screen pause and stop it, build the settings screen, then restart and resume
 * the main screen and run the looper before reading it. The helpers find rows by their name
 * resource, answer the latest dialog, and feed picked files to the screen's file browser callback.
 */
package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import com.google.android.gms.maps.model.Marker;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.TestApp;
import com.velsarel.android.app.gpxviewer.adapter.ListItemArrayAdapter;
import com.velsarel.android.app.gpxviewer.enumeration.DistanceUnits;
import com.velsarel.android.app.gpxviewer.model.ListItemSection;
import com.velsarel.android.app.gpxviewer.model.ListItemSetting;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.util.DiskCache;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * JUnit removes the folder after each test, so the track files and the export folder never
     * carry over.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void distanceUnitChosenInSettingsShowsOnTheMap() throws Exception {
        TestApp.quietStart();
        // The preferences are committed before the main screen starts, so it starts with markers
        // every 1000 m; the track runs 0.02 degrees of latitude, about 2.22 km, giving markers
        // titled 1.000 km and 2.000 km.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("SETTINGS_TRACK_SHOW_DISTANCE_MARKERS", true).putFloat("SETTINGS_TRACK_DISTANCE_MARKERS_DISTANCE", 1000f)
                .putInt("SETTINGS_UNITS_DISTANCE", DistanceUnits.METRIC_M_KM.ordinal()).commit();
        File gpx = tmp.newFile("t.gpx");
        Files.write(gpx.toPath(), ("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\"><trk><name>T</name><trkseg>"
                + "<trkpt lat=\"50.00\" lon=\"14.0\"/><trkpt lat=\"50.02\" lon=\"14.0\"/></trkseg></trk></gpx>").getBytes("UTF-8"));
        ActivityController<MainActivity> main = startMain(gpx);
        assertTrue(titles(main.get()).toString(), titles(main.get()).containsAll(List.of("1.000 km", "2.000 km")));

        main.pause().stop();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        click(settings.get(), R.string.settings_section_units);
        click(settings.get(), R.string.settings_item_units_distance_name);
        // Picking by ordinal assumes the dialog lists the units in enum order.
        chooseItem(DistanceUnits.NAUTICAL_M_NMI.ordinal());
        // The row's description must name the new unit before the screen is left.
        assertTrue(row(settings.get(), R.string.settings_item_units_distance_name).getDescription().toString().contains("nautical"));
        settings.pause().stop().destroy();
        // The main screen resumes only after settings is destroyed, and the looper then runs so
        // the markers are redrawn before they are read.
        main.restart().resume();
        TestApp.idle();

        List<String> titles = titles(main.get());
        // The same marker positions are relabelled: 1000 / 1852 = 0.540 nmi and 2000 / 1852 =
        // 1.080 nmi.
        assertTrue(titles.toString(), titles.containsAll(List.of("0.540 nmi", "1.080 nmi")));
        assertFalse(titles.toString(), titles.contains("1.000 km"));
    }

    @Test
    public void exportedSettingsComeBackOnImportAndRestart() throws Exception {
        TestApp.quietStart();
        ActivityController<MainActivity> main = startMain(null);
        // The current value is kept, so the test can flip it after the export and expect the
        // import to bring it back.
        boolean keepScreenOn = AppSettings.getInstance().mKeepScreenOn;
        File dir = tmp.newFolder("export");

        main.pause().stop();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        click(settings.get(), R.string.settings_section_miscellaneous);
        click(settings.get(), R.string.settings_item_miscellaneous_import_export_settings_name);
        // Row 1 of the import/export dialog starts the export, which shows a directory browser;
        // row 0 later starts the import, which shows a file browser.
        chooseItem(1);
        // The browser is answered through the screen's completion callback instead of its own
        // buttons.
        pickInBrowser(settings.get(), "TAG_DIALOG_DIRECTORY", dir);
        File[] exported = dir.listFiles();
        assertEquals(1, exported.length);
        // Exactly one file must appear, named with the gpx_viewer prefix and the _settings.cfg
        // suffix.
        assertTrue(exported[0].getName(), exported[0].getName().startsWith("gpx_viewer") && exported[0].getName().endsWith("_settings.cfg"));

        // Back leaves the miscellaneous section for the top list, where the next section's row can
        // be found.
        settings.get().getOnBackPressedDispatcher().onBackPressed();
        click(settings.get(), R.string.settings_section_user_interface);
        click(settings.get(), R.string.settings_item_user_interface_keep_screen_on_name);
        // The toggle takes effect in the live settings at once, which gives the import a change to
        // undo.
        assertEquals(!keepScreenOn, AppSettings.getInstance().mKeepScreenOn);
        settings.get().getOnBackPressedDispatcher().onBackPressed();
        click(settings.get(), R.string.settings_section_miscellaneous);
        click(settings.get(), R.string.settings_item_miscellaneous_import_export_settings_name);
        chooseItem(0);
        pickInBrowser(settings.get(), "TAG_DIALOG_FILE", exported[0]);
        // A completed import finishes the settings screen.
        assertTrue(settings.get().isFinishing());
        settings.pause().stop().destroy();

        main.restart().resume();
        TestApp.idle();
        // On resume, the main screen shows a dialog; its positive button is pressed, and the
        // restart intent is checked next.
        confirm();
        assertRestarted(main.get());
        // The value is compared only after TestApp.reset, so the imported value must survive that
        // reset.
        TestApp.reset();
        assertEquals(keepScreenOn, AppSettings.getInstance().mKeepScreenOn);
    }

    @Test
    public void resetToDefaultsRestartsWithTheDefaults() {
        TestApp.quietStart();
        // Non-default values are stored before the start, so the reset has something to change
        // back.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("SETTINGS_UNITS_DISTANCE", DistanceUnits.YARDS.ordinal()).putBoolean("SETTINGS_USER_INTERFACE_KEEP_SCREEN_ON", false).commit();
        ActivityController<MainActivity> main = startMain(null);
        assertEquals(DistanceUnits.YARDS, AppSettings.getInstance().mDistanceUnits);

        main.pause().stop();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        click(settings.get(), R.string.settings_section_miscellaneous);
        click(settings.get(), R.string.settings_item_miscellaneous_reset_settings_name);
        // The reset asks for confirmation first, and the screen finishes once it is given.
        confirm();
        assertTrue(settings.get().isFinishing());
        settings.pause().stop().destroy();
        main.restart().resume();
        TestApp.idle();
        confirm();
        assertRestarted(main.get());

        TestApp.reset();
        // The defaults expected back are imperial feet and miles, with keep-screen-on turned on.
        assertEquals(DistanceUnits.IMPERIAL_FT_MI, AppSettings.getInstance().mDistanceUnits);
        assertTrue(AppSettings.getInstance().mKeepScreenOn);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the name's text is drawn into the icon
    public void waypointNamesSwitchShowsTheNameUnderTheIcon() throws Exception {
        TestApp.quietStart();
        File gpx = tmp.newFile("w.gpx");
        Files.write(gpx.toPath(), ("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\">"
                + "<wpt lat=\"50.0\" lon=\"14.0\"><name>Old Mill Bridge North Gate</name></wpt></gpx>").getBytes("UTF-8"));
        ActivityController<MainActivity> main = startMain(gpx);
        // Names are off at the start, so this bitmap is the bare icon, and its height marks where
        // any text rows would begin.
        Bitmap icon = waypointMarker(main.get()).getIcon().getBitmap();

        // Each pass toggles the switch once, so the first pass turns names on and the second turns
        // them off.
        for (boolean shown : new boolean[] {true, false}) {
            main.pause().stop();
            ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
            click(settings.get(), R.string.settings_section_waypoint);
            click(settings.get(), R.string.settings_item_waypoint_show_waypoint_names_name);
            settings.pause().stop().destroy();
            main.restart().resume();
            TestApp.idle();

            Marker marker = waypointMarker(main.get());
            Bitmap bitmap = marker.getIcon().getBitmap();
            // Text below the icon makes the bitmap taller, so the vertical anchor must be icon
            // height over bitmap height to keep the icon's foot on the place; for example, 40 over
            // 80 gives 0.5, and with no text the ratio is 1.
            assertEquals(icon.getHeight() / (float) bitmap.getHeight(), marker.getAnchorV(), 0.001f); // the icon's foot on the place
            int lines = 0; // runs of rows with dark text under the icon
            boolean inLine = false;
            // Scans each pixel row below the icon and counts runs of rows that hold a nearly
            // opaque pixel (alpha over 200) with a low red channel (under 60); the long name is
            // expected to wrap to two lines, giving two runs when shown and none when hidden.
            for (int y = icon.getHeight(); y < bitmap.getHeight(); y++) {
                boolean dark = false;
                for (int x = 0; x < bitmap.getWidth(); x++) dark |= Color.alpha(bitmap.getPixel(x, y)) > 200 && Color.red(bitmap.getPixel(x, y)) < 60;
                if (dark && !inLine) lines++;
                inLine = dark;
            }
            assertEquals(shown ? 2 : 0, lines);
        }
    }

    private static Marker waypointMarker(MainActivity main) {
        // Matches the marker whose title ends with "#" and the waypoint name, and returns null if
        // none does.
        for (Marker m : TestApp.map(main).getMarkers()) if (m.getTitle().endsWith("#Old Mill Bridge North Gate")) return m;
        return null;
    }

    @Test
    public void clearingTheTracksCacheEmptiesOnlyItsFolder() throws Exception {
        TestApp.quietStart();
        Application app = RuntimeEnvironment.getApplication();
        // One file goes into the tracks cache and one into the images cache, so the test can tell
        // which folder was emptied.
        File tracks = new File(DiskCache.getTrackFilesCacheDir(app), "a.cache");
        File images = new File(DiskCache.getImagesCacheDir(app, false), "b.png");
        Files.write(tracks.toPath(), new byte[100]);
        Files.write(images.toPath(), new byte[100]);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, R.string.settings_section_miscellaneous);
        click(settings, R.string.settings_item_miscellaneous_clear_cache_data_name);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only row 2 of the list is clicked before confirming, and the test expects that to empty
        // the tracks folder alone.
        dialog.getListView().performItemClick(null, 2, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();

        // The tracks folder itself remains but is empty, while the image file in the other folder
        // still exists.
        assertEquals(0, tracks.getParentFile().list().length);
        assertTrue(images.exists());
    }

    @Test
    public void numberEntriesOutOfRangeAreRefusedOrClamped() {
        TestApp.quietStart();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        float maxSpeed = AppSettings.getInstance().mMaxSpeedOnSpeedometer;
        click(settings, R.string.settings_section_user_interface);
        click(settings, R.string.settings_item_user_interface_max_speed_on_speedometer_name);
        // Both 0 and non-numeric text are refused, leaving the stored maximum speed unchanged.
        enter("0");
        assertEquals(maxSpeed, AppSettings.getInstance().mMaxSpeedOnSpeedometer, 0f);
        click(settings, R.string.settings_item_user_interface_max_speed_on_speedometer_name);
        enter("x");
        assertEquals(maxSpeed, AppSettings.getInstance().mMaxSpeedOnSpeedometer, 0f);

        settings.getOnBackPressedDispatcher().onBackPressed();
        click(settings, R.string.settings_section_gps);
        click(settings, R.string.settings_item_gps_off_track_warning_distance_name);
        enter("100000");
        // Out-of-range distances are clamped instead of refused: 100000 becomes the maximum of
        // 1500 and 1 becomes the minimum of 5.
        assertEquals(1500f, AppSettings.getInstance().mOffTrackWarningDistance, 0f);
        click(settings, R.string.settings_item_gps_off_track_warning_distance_name);
        enter("1");
        assertEquals(5f, AppSettings.getInstance().mOffTrackWarningDistance, 0f);
    }

    /**
     * Mirrors a real start: adds an external directory, allows app op 92 for this app's uid and
     * package, builds the splash screen and takes the intent it started, turns it into a view
     * intent on the file when one is given, then builds the main screen from it and runs the
     * looper.
     */
    private static ActivityController<MainActivity> startMain(File file) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        Shadows.shadowOf(app.getSystemService(AppOpsManager.class)).setMode(92, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Robolectric records the splash screen's start of the main screen without launching it,
        // so that intent is taken and replayed here.
        Intent next = Shadows.shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get()).getNextStartedActivity();
        if (file != null) next.setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(file));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, next).setup();
        TestApp.idle();
        return c;
    }

    private static List<String> titles(MainActivity main) {
        List<String> t = new ArrayList<>();
        for (Marker m : TestApp.map(main).getMarkers()) t.add(m.getTitle());
        return t;
    }

    /**
     * Returns the setting row whose name id matches, or null; section rows are never returned.
     */
    private static ListItemSetting row(SettingsActivity settings, int nameResId) {
        ListItemArrayAdapter adapter = (ListItemArrayAdapter) ((ListView) settings.findViewById(R.id.listViewMain)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof ListItemSetting && ((ListItemSetting) adapter.getItem(i)).getNameResId() == nameResId) {
                return (ListItemSetting) adapter.getItem(i);
            }
        }
        return null;
    }

    /** Taps the row named {@code nameResId} in the (single) settings list. */
    static void click(SettingsActivity settings, int nameResId) {
        ListView list = settings.findViewById(R.id.listViewMain);
        ListItemArrayAdapter adapter = (ListItemArrayAdapter) list.getAdapter();
        // Setting and section rows are both matched by their name id; any other item gets 0, which
        // is never a valid resource id.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            int id = item instanceof ListItemSetting ? ((ListItemSetting) item).getNameResId()
                    : item instanceof ListItemSection ? ((ListItemSection) item).getNameResId() : 0;
            if (id == nameResId) {
                // The row view comes from the adapter and is passed along, as a real tap would
                // supply it, and the looper then runs the click's work.
                list.performItemClick(adapter.getView(i, null, list), i, i);
                TestApp.idle();
                return;
            }
        }
        // A missing row fails with that row's text, which usually means another section is open.
        throw new AssertionError("no row " + settings.getString(nameResId));
    }

    private static void chooseItem(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        TestApp.idle();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    private static void enter(String text) {
        // Types into the latest dialog's input field and presses its positive button, running the
        // looper so the value is stored before the caller reads it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextInput)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    /** Ends the file browser dialog shown under {@code tag} with {@code picked}, as its open button does. */
    private static void pickInBrowser(SettingsActivity settings, String tag, File picked) {
        Fragment browser = settings.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, browser);
        // The picked path goes in a mutable one-element list together with the browser fragment's
        // own arguments, so the callback sees the same arguments the fragment was shown with.
        settings.onFileBrowserBaseComplete(new ArrayList<>(Collections.singletonList(picked.getAbsolutePath())), browser.getArguments());
        TestApp.idle();
    }

    private static void assertRestarted(MainActivity main) {
        Intent restart = Shadows.shadowOf(main).getNextStartedActivity();
        assertNotNull(restart);
        // A restart must start a new task, so the intent has to carry FLAG_ACTIVITY_CLEAR_TASK and
        // the old main screen must be finishing.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(main.isFinishing());
    }
}
