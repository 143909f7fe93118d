package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.tabs.TabLayout;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.TestApp;
import com.velsarel.android.app.gpxviewer.fragment.FavoritesBrowserFragment;
import com.velsarel.android.app.gpxviewer.fragment.FileBrowserFragment;
import com.velsarel.android.app.gpxviewer.fragment.HistoryBrowserFragment;
import com.velsarel.android.app.gpxviewer.model.ListItemFile;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** C1, C6-C9: the in-app file browser, driven from the main screen's "Open files" button. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File dir;

    /** C1 with the chooser: Open files asks which browser, the built-in one lists the folder, two GPX files picked and opened are drawn. */
    @Test
    public void openTwoFilesFromTheBrowserDrawsBoth() throws Exception {
        MainActivity main = start(true);
        gpx("a.gpx", 48.1);
        gpx("b.gpx", 49.1);
        gpx("notes.txt", 0);
        clickOpenFiles(main);
        AlertDialog chooser = latestAlert();
        ((ListView) chooser.findViewById(R.id.listViewList)).performItemClick(null, 0, 0);
        ((CheckBox) chooser.findViewById(R.id.checkboxDontShowAgain)).setChecked(true);
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertFalse(AppSettings.getInstance().mFileBrowserUseExternalBrowser);
        assertFalse(AppSettings.getInstance().mFileBrowserShowInternalFileBrowserQuestion);

        ShadowActivity.IntentForResult started = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals(FileBrowserActivity.class.getName(), started.intent.getComponent().getClassName());
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, started.intent).setup().get();
        ListView list = list(browser, FileBrowserFragment.class);
        assertEquals(Set.of("a.gpx", "b.gpx"), names(list));
        click(list, "a.gpx");
        click(list, "b.gpx");
        browser.findViewById(R.id.buttonOpen).performClick();
        ShadowActivity shadowBrowser = Shadows.shadowOf(browser);
        assertTrue(browser.isFinishing());
        Shadows.shadowOf(main).receiveResult(started.intent, shadowBrowser.getResultCode(), shadowBrowser.getResultIntent());
        waitFor(() -> drawnLatitudes(main).size() == 2);
        assertEquals(Set.of(48.1, 49.1), drawnLatitudes(main));
    }

    /** C8: the star on a file row makes it a favourite, listed in the Favorites tab. */
    @Test
    public void starredFileIsListedInFavorites() throws Exception {
        MainActivity main = start(false);
        gpx("a.gpx", 48.1);
        gpx("b.gpx", 49.1);
        FileBrowserActivity browser = browse(main);
        ListView files = list(browser, FileBrowserFragment.class);
        int p = position(files, "b.gpx");
        files.getAdapter().getView(p, null, files).findViewById(R.id.imageViewFavorite).performClick();
        tab(browser, 1);
        assertEquals(Set.of("b.gpx"), names(list(browser, FavoritesBrowserFragment.class)));
    }

    /** C9: an opened file is in the History tab; deleting it there drops the entry and keeps the file. */
    @Test
    public void historyListsOpenedFileAndDeleteRemovesOnlyTheEntry() throws Exception {
        MainActivity main = start(false);
        File a = gpx("a.gpx", 48.1);
        gpx("b.gpx", 49.1);
        FileBrowserActivity browser = browse(main);
        click(list(browser, FileBrowserFragment.class), "a.gpx");
        browser.findViewById(R.id.buttonOpen).performClick();
        Shadows.shadowOf(main).receiveResult(new Intent(browser, FileBrowserActivity.class), Shadows.shadowOf(browser).getResultCode(), Shadows.shadowOf(browser).getResultIntent());
        waitFor(() -> drawnLatitudes(main).size() == 1);

        browser = browse(main);
        tab(browser, 2);
        ListView history = list(browser, HistoryBrowserFragment.class);
        assertEquals(Set.of("a.gpx"), names(history));
        longPress(history, "a.gpx", R.string.dialog_button_delete);
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> names(history).isEmpty());
        assertEquals(Set.of(), names(history));
        assertTrue(AppSettings.getInstance().mHistoryFiles.isEmpty());
        assertTrue(a.exists());
    }

    /** C6: rename, copy and paste into a folder, delete and compress, each checked on disk. */
    @Test
    public void renameCopyPasteDeleteAndCompressChangeTheDisk() throws Exception {
        MainActivity main = start(false);
        gpx("a.gpx", 48.1);
        gpx("b.gpx", 49.1);
        File sub = new File(dir, "sub");
        sub.mkdir();
        ListView files = list(browse(main), FileBrowserFragment.class);

        longPress(files, "a.gpx", R.string.dialog_button_rename);
        input("c");
        waitFor(() -> new File(dir, "c.gpx").exists() && names(files).contains("c.gpx"));
        assertFalse(new File(dir, "a.gpx").exists());
        assertTrue(new File(dir, "c.gpx").exists());

        longPress(files, "b.gpx", R.string.dialog_button_copy);
        String up = main.getString(R.string.other_parent_directory);
        click(files, "sub");
        waitFor(() -> names(files).isEmpty());
        longPress(files, up, R.string.dialog_button_paste);
        waitFor(() -> new File(sub, "b.gpx").exists());
        assertTrue(new File(sub, "b.gpx").exists());
        click(files, up);
        waitFor(() -> names(files).contains("b.gpx"));
        assertTrue(new File(dir, "b.gpx").exists());

        longPress(files, "c.gpx", R.string.dialog_button_delete);
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !new File(dir, "c.gpx").exists());
        assertFalse(new File(dir, "c.gpx").exists());

        longPress(files, "b.gpx", R.string.dialog_button_compress);
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> new File(dir, "b.gpz").exists());
        assertTrue(new File(dir, "b.gpz").length() > 0);
    }

    /** C7: the search button finds a file in a subfolder by part of its name. */
    @Test
    public void searchFindsFileInSubfolder() throws Exception {
        MainActivity main = start(false);
        gpx("a.gpx", 48.1);
        File deep = new File(dir, "x/y");
        deep.mkdirs();
        Files.copy(gpx("walk-tatras.gpx", 49.1).toPath(), new File(deep, "walk-tatras.gpx").toPath());
        new File(dir, "walk-tatras.gpx").delete();
        FileBrowserActivity browser = browse(main);
        ListView files = list(browser, FileBrowserFragment.class);
        browser.findViewById(R.id.imageViewSearch).performClick();
        input("TATRAS");
        waitFor(() -> names(files).contains("walk-tatras.gpx"));
        assertEquals(Set.of("walk-tatras.gpx"), names(files));
    }

    // ---- helpers ----

    /** Long-presses the row {@code name} and picks the menu entry whose label starts like {@code option}. */
    private static void longPress(ListView list, String name, int option) {
        int p = position(list, name);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(p, null, list), p, p);
        TestApp.idle();
        String label = list.getContext().getString(option).split("%")[0];
        ListView menu = latestAlert().getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().startsWith(label)) {
                menu.performItemClick(null, i, i);
                TestApp.idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + label);
    }

    /** Types {@code text} into the shown one-line input dialog and presses OK. */
    private static void input(String text) {
        AlertDialog d = latestAlert();
        ((EditText) d.findViewById(R.id.editTextInput)).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    /** Presses Open files on the main screen (the built-in browser) and starts the screen it asks for. */
    private static FileBrowserActivity browse(MainActivity main) {
        clickOpenFiles(main);
        Intent started = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(FileBrowserActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(FileBrowserActivity.class, started).setup().get();
    }

    private static void tab(FileBrowserActivity browser, int index) {
        ((TabLayout) browser.findViewById(R.id.tabLayoutTabs)).getTabAt(index).select();
        TestApp.idle();
    }

    private MainActivity start(boolean askWhichBrowser) throws Exception {
        TestApp.quietStart();
        ShadowEnvironment.addExternalDir("sdcard"); // the primary storage volume that Environment.isExternalStorageManager() reads
        dir = tmp.newFolder("Tracks");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("SETTINGS_FILE_BROWSER_TRACKS_DIR", dir.getAbsolutePath())
                .putBoolean("SETTINGS_FILE_SHOW_INTERNAL_FILE_BROWSER_QUESTION", askWhichBrowser)
                .commit();
        return TestApp.startMain(null);
    }

    private File gpx(String name, double lat) throws Exception {
        File f = new File(dir, name);
        Files.writeString(f.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
                + "<trk><name>" + name + "</name><trkseg><trkpt lat=\"" + lat + "\" lon=\"17.1\"><ele>100</ele><time>2020-01-01T10:00:00Z</time></trkpt>"
                + "<trkpt lat=\"" + (lat + 0.01) + "\" lon=\"17.2\"><ele>110</ele><time>2020-01-01T10:10:00Z</time></trkpt></trkseg></trk></gpx>");
        return f;
    }

    /** The toolbar button bound to the "open files" action. */
    private static void clickOpenFiles(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbarActionbar);
        List<Integer> actions = AppSettings.getInstance().mToolbarActionButtons;
        for (int i = 0; i < toolbar.getMenu().size(); i++) {
            MenuItem item = toolbar.getMenu().getItem(i);
            if (actions.get(item.getOrder()) == 0) {
                main.onOptionsItemSelected(item);
                TestApp.idle();
                return;
            }
        }
        throw new AssertionError("no open-files button");
    }

    private static AlertDialog latestAlert() {
        List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) return (AlertDialog) shown.get(i);
        }
        throw new AssertionError("no dialog shown");
    }

    private static ListView list(FileBrowserActivity browser, Class<? extends Fragment> page) {
        for (Fragment f : browser.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                ListView list = f.getView().findViewById(android.R.id.list);
                waitFor(() -> list.getAdapter() != null);
                return list;
            }
        }
        throw new AssertionError("no page " + page.getSimpleName());
    }

    private static Set<String> names(ListView list) {
        Set<String> names = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ListItemFile && ((ListItemFile) item).getDescription() != null
                    && new File(((ListItemFile) item).getDescription()).isFile()) names.add(((ListItemFile) item).getName());
        }
        return names;
    }

    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ListItemFile && name.equals(((ListItemFile) item).getName())) return i;
        }
        throw new AssertionError("no row " + name);
    }

    private static void click(ListView list, String name) {
        int p = position(list, name);
        list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
        TestApp.idle();
    }

    private static Set<Double> drawnLatitudes(MainActivity main) {
        Set<Double> lats = new HashSet<>();
        for (Polyline p : TestApp.map(main).getPolylines()) {
            if (!p.getPoints().isEmpty()) lats.add(Math.round(p.getPoints().get(0).latitude * 10) / 10.0);
        }
        return lats;
    }

    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) TestApp.idle();
    }
}
