/*
 * Drives file opening end to end under Robolectric: each test prepares a fresh program state whose
 * tracks folder lies in a temporary folder, starts the main screen through the splash screen, then
 * clicks through the chooser dialog, the file browser screen and its tabs. Results are checked on
 * disk, in AppSettings or as polylines on the map. The browser's result is handed to the main
 * screen by hand in returnResult, as no system passes it on here. Loading and file work run on
 * real background threads, so the tests poll with TestApp.until instead of asserting right after a
 * click.
 */
package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.OpenableColumns;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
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
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Opening files from the in-app browser, the system picker, other apps and URLs, and the browser's own file work. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserActivityTest {
    /**
     * A fresh temporary folder per test; prepare creates the tracks folder inside it, so no test
     * sees another's files.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File dir;
    /**
     * Replaced by each showBrowser call, so returnResult always reads and ends the browser started
     * last.
     */
    private ActivityController<FileBrowserActivity> shownBrowser;
    /**
     * Set by the local startMain and ended in endMain after each test.
     */
    private ActivityController<MainActivity> mainScreen;

    /** With the chooser: Open files asks which browser, the built-in one lists the folder, two GPX files picked and opened are drawn. */
    @Test
    public void openTwoFilesFromTheBrowserDrawsBoth() throws Exception {
        // true sets the chooser question, so Open files first asks which browser to use.
        MainActivity main = start(true);
        gpx("a.gpx", 48.1);
        gpx("b.gpx", 49.1);
        // A plain text file in the same folder; the browser must leave it out, as only the two GPX
        // names are expected below.
        gpx("notes.txt", 0);
        clickOpenFiles(main);
        AlertDialog chooser = latestAlert();
        ((ListView) chooser.findViewById(R.id.listViewList)).performItemClick(null, 0, 0);
        ((CheckBox) chooser.findViewById(R.id.checkboxDontShowAgain)).setChecked(true);
        // Row 0 is the built-in browser; confirming it with the box checked must clear both
        // settings asserted below.
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertFalse(AppSettings.getInstance().mFileBrowserUseExternalBrowser);
        assertFalse(AppSettings.getInstance().mFileBrowserShowInternalFileBrowserQuestion);

        FileBrowserActivity browser = showBrowser(main);
        ListView list = list(browser, FileBrowserFragment.class);
        assertEquals(Set.of("a.gpx", "b.gpx"), names(list));
        click(list, "a.gpx");
        click(list, "b.gpx");
        open(main, browser);
        // Drawing runs in the background, so this waits for two polylines; gpx puts each first
        // point at the given latitude, which drawnLatitudes reads back.
        TestApp.until(() -> drawnLatitudes(main).size() == 2);
        assertEquals(Set.of(48.1, 49.1), drawnLatitudes(main));
    }

    /** The star on a file row makes it a favourite, listed in the Favorites tab. */
    @Test
    public void starredFileIsListedInFavorites() throws Exception {
        // false leaves the question off, so Open files starts the built-in browser straight away,
        // as browse expects.
        MainActivity main = start(false);
        gpx("a.gpx", 48.1);
        gpx("b.gpx", 49.1);
        FileBrowserActivity browser = browse(main);
        ListView files = list(browser, FileBrowserFragment.class);
        int p = position(files, "b.gpx");
        // Builds b.gpx's row through the adapter and clicks its star view directly; the row need
        // not be laid out on screen.
        files.getAdapter().getView(p, null, files).findViewById(R.id.imageViewFavorite).performClick();
        // Tab index 1 holds the favourites page looked up next.
        tab(browser, 1);
        assertEquals(Set.of("b.gpx"), names(list(browser, FavoritesBrowserFragment.class)));
    }

    /** An opened file is in the History tab; deleting it there drops the entry and keeps the file. */
    @Test
    public void historyListsOpenedFileAndDeleteRemovesOnlyTheEntry() throws Exception {
        MainActivity main = start(false);
        File a = gpx("a.gpx", 48.1);
        gpx("b.gpx", 49.1);
        FileBrowserActivity browser = browse(main);
        click(list(browser, FileBrowserFragment.class), "a.gpx");
        open(main, browser);
        // Waiting for the drawing also lets the open land in the history before the browser is
        // shown again.
        TestApp.until(() -> drawnLatitudes(main).size() == 1);

        // returnResult destroyed the first browser, so a new one is started for the history check.
        browser = browse(main);
        // Tab index 2 holds the history page.
        tab(browser, 2);
        ListView history = list(browser, HistoryBrowserFragment.class);
        assertEquals(Set.of("a.gpx"), names(history));
        longPress(history, "a.gpx", R.string.dialog_button_delete);
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.until(() -> names(history).isEmpty());
        assertEquals(Set.of(), names(history));
        // Deleting the row must also drop it from the stored history list, while the file itself
        // stays.
        assertTrue(AppSettings.getInstance().mHistoryFiles.isEmpty());
        assertTrue(a.exists());
    }

    /** Rename, copy and paste into a folder, delete and compress, each checked on disk. */
    @Test
    public void renameCopyPasteDeleteAndCompressChangeTheDisk() throws Exception {
        MainActivity main = start(false);
        gpx("a.gpx", 48.1);
        gpx("b.gpx", 49.1);
        File sub = new File(dir, "sub");
        sub.mkdir();
        // The same list view is reused for every step below; names and position always read its
        // current adapter.
        ListView files = list(browse(main), FileBrowserFragment.class);

        longPress(files, "a.gpx", R.string.dialog_button_rename);
        // Only the base name is typed; the file must come out as c.gpx, keeping its extension.
        input("c");
        // Both the disk and the refreshed list must show the new name before the old one is
        // checked.
        TestApp.until(() -> new File(dir, "c.gpx").exists() && names(files).contains("c.gpx"));
        assertFalse(new File(dir, "a.gpx").exists());
        assertTrue(new File(dir, "c.gpx").exists());

        longPress(files, "b.gpx", R.string.dialog_button_copy);
        longPress(files, "sub", R.string.dialog_button_paste); // into the long-pressed folder
        TestApp.until(() -> new File(sub, "b.gpx").exists());
        assertEquals(Set.of("b.gpx"), Set.of(sub.list()));
        // The copy leaves b.gpx in the tracks folder, and the folder itself is not listed by
        // names, only counted here on disk.
        assertEquals(Set.of("b.gpx", "c.gpx", "sub"), Set.of(dir.list()));

        longPress(files, "c.gpx", R.string.dialog_button_copy);
        // The label of the row that leads to the parent folder; it is shown only inside a
        // subfolder.
        String up = main.getString(R.string.other_parent_directory);
        click(files, "sub");
        // Entering sub refreshes the list in the background; seeing b.gpx there means the new
        // listing is in.
        TestApp.until(() -> names(files).contains("b.gpx"));
        longPress(files, up, R.string.dialog_button_paste); // into the shown folder
        TestApp.until(() -> new File(sub, "c.gpx").exists());
        assertTrue(new File(sub, "c.gpx").exists());
        click(files, up);
        TestApp.until(() -> names(files).contains("b.gpx"));
        // Back in the tracks folder; the pasted copy in sub left the source b.gpx in place.
        assertTrue(new File(dir, "b.gpx").exists());

        longPress(files, "c.gpx", R.string.dialog_button_delete);
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.until(() -> !new File(dir, "c.gpx").exists());
        assertFalse(new File(dir, "c.gpx").exists());

        longPress(files, "b.gpx", R.string.dialog_button_compress);
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Compressing b.gpx must produce a non-empty b.gpz beside it.
        TestApp.until(() -> new File(dir, "b.gpz").exists());
        assertTrue(new File(dir, "b.gpz").length() > 0);
    }

    /** A cut file pasted once the all-files access screen returns (request 1023) is moved, not copied. */
    @Test
    public void cutFilePastedAfterTheAllFilesAccessScreenIsMoved() throws Exception {
        MainActivity main = start(false);
        File a = gpx("a.gpx", 48.1);
        File sub = new File(dir, "sub");
        sub.mkdir();
        FileBrowserActivity browser = browse(main);
        ListView files = list(browser, FileBrowserFragment.class);
        // Cut only marks the file; nothing moves until the paste below.
        longPress(files, "a.gpx", R.string.dialog_button_cut);
        click(files, "sub");
        // The access screen is never started here, so its result (even a cancelled one) is fed to
        // each file page directly; the test expects the cut file then to move into the shown
        // folder, sub.
        for (Fragment f : browser.getSupportFragmentManager().getFragments()) {
            if (f instanceof FileBrowserFragment) f.onActivityResult(1023, Activity.RESULT_CANCELED, null);
        }
        TestApp.until(() -> new File(sub, "a.gpx").exists() && !a.exists());
        assertTrue(new File(sub, "a.gpx").exists());
        assertFalse(a.exists());
    }

    /** The search button finds a file in a subfolder by part of its name. */
    @Test
    public void searchFindsFileInSubfolder() throws Exception {
        MainActivity main = start(false);
        gpx("a.gpx", 48.1);
        File deep = new File(dir, "x/y");
        deep.mkdirs();
        // gpx writes into the tracks folder, so the file is copied two levels down and the top
        // copy deleted; only the nested file can match.
        Files.copy(gpx("walk-tatras.gpx", 49.1).toPath(), new File(deep, "walk-tatras.gpx").toPath());
        new File(dir, "walk-tatras.gpx").delete();
        FileBrowserActivity browser = browse(main);
        ListView files = list(browser, FileBrowserFragment.class);
        browser.findViewById(R.id.imageViewSearch).performClick();
        // Upper case against a lower-case file name: the search must ignore case.
        input("TATRAS");
        TestApp.until(() -> names(files).contains("walk-tatras.gpx"));
        // a.gpx does not match, so the result list holds only the nested file.
        assertEquals(Set.of("walk-tatras.gpx"), names(files));
    }

    /** The chooser's system-picker row starts ACTION_GET_CONTENT; a picked content URI is copied to the tracks folder and drawn. */
    @Test
    public void systemPickerContentUriIsCopiedAndDrawn() throws Exception {
        MainActivity main = start(true);
        clickOpenFiles(main);
        AlertDialog chooser = latestAlert();
        ((ListView) chooser.findViewById(R.id.listViewList)).performItemClick(null, 1, 1);
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertTrue(AppSettings.getInstance().mFileBrowserShowInternalFileBrowserQuestion);
        ShadowActivity.IntentForResult picker = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // The picker must allow several files to be picked at once.
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        Uri doc = Uri.parse("content://com.example.documents/document/7");
        // The shadow content resolver answers this URI with the bytes of a GPX file written for
        // the test.
        Shadows.shadowOf(main.getContentResolver()).registerInputStream(doc, new FileInputStream(gpx("picked.gpx", 47.1)));
        // Delivers the picker's result with the URI as data, as the system would after a pick.
        Shadows.shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(doc));
        TestApp.until(() -> drawnLatitudes(main).size() == 1);
        assertEquals(Set.of(47.1), drawnLatitudes(main));
        // The copy must land under saved in the tracks folder as no_name.gpx; the URI itself
        // carries no file name.
        assertTrue(new File(dir, "saved/no_name.gpx").isFile());
    }

    /** A SEND intent with a stream opens its file; a later SEND_MULTIPLE replaces it with its two files. */
    @Test
    public void sendAndSendMultipleOpenTheirFiles() throws Exception {
        // Only prepares, since the main screen has to start with the SEND intent itself.
        prepare(false);
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(gpx("a.gpx", 48.1)));
        // The local startMain copies action and extras, which is where SEND carries its stream.
        MainActivity main = startMain(send);
        TestApp.until(() -> drawnLatitudes(main).size() == 1);
        assertEquals(Set.of(48.1), drawnLatitudes(main));

        ArrayList<Uri> two = new ArrayList<>(List.of(Uri.fromFile(gpx("b.gpx", 49.1)), Uri.fromFile(gpx("c.gpx", 50.1))));
        main.onNewIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, two));
        // equals, not containment: the earlier track must be gone once the two new ones are drawn.
        TestApp.until(() -> drawnLatitudes(main).equals(Set.of(49.1, 50.1)));
        assertEquals(Set.of(49.1, 50.1), drawnLatitudes(main));
    }

    /** Download in the browser's menu fetches a GPX (plain, and with basic auth and a Content-Disposition name) and opens it; a 404 says it failed. */
    @Test
    public void downloadFromUrlOpensTheFile() throws Exception {
        MainActivity main = start(false);
        // Port 0 lets the system pick a free port, read back for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String gpx = Files.readString(gpx("x.gpx", 46.1).toPath());
        // The file is removed, so any x.gpx that appears later could only come from a download.
        new File(dir, "x.gpx").delete();
        // Every 46.1 is replaced, the second point's value included, since it also starts with
        // 46.1; the drawn latitude then tells which response was opened.
        server.createContext("/pub/track.gpx", ex -> reply(ex, 200, gpx.replace("46.1", "45.1"), null));
        server.createContext("/private/get", ex -> {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Only a header equal to Basic plus the Base64 of user and password is accepted;
            // anything else gets 401 with a body that is not GPX.
            boolean ok = ("Basic " + Base64.getEncoder().encodeToString("ann:secret".getBytes())).equals(auth);
            reply(ex, ok ? 200 : 401, ok ? gpx.replace("46.1", "44.1") : "no", "attachment; filename=\"secret.gpx\"");
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            download(main, base + "/pub/track.gpx", "", "");
            TestApp.until(() -> drawnLatitudes(main).equals(Set.of(45.1)));
            assertEquals(Set.of(45.1), drawnLatitudes(main));
            // Without a Content-Disposition header the file is named after the last path segment
            // of the URL.
            assertTrue(new File(dir, "track.gpx").isFile());

            download(main, base + "/private/get?id=1", "ann", "secret");
            TestApp.until(() -> drawnLatitudes(main).equals(Set.of(44.1)));
            assertEquals(Set.of(44.1), drawnLatitudes(main));
            // Here the name comes from the Content-Disposition header, not from the path segment
            // get.
            assertTrue(new File(dir, "secret.gpx").isFile());

            // No context matches this path, so the built-in server answers 404.
            download(main, base + "/missing.gpx", "", "");
            TestApp.until(() -> main.getString(R.string.dialog_file_download_failed).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(main.getString(R.string.dialog_file_download_failed), ShadowToast.getTextOfLatestToast());
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    /** With "add to opened files" on, a file picked after back and home in a subfolder joins the one already open. */
    @Test
    public void addToOpenedFilesKeepsTheOpenOnesAndNavigationMoves() throws Exception {
        MainActivity main = start(false);
        gpx("a.gpx", 48.1);
        File sub = new File(dir, "sub");
        sub.mkdir();
        // b.gpx is moved into sub, so the tracks folder itself lists only a.gpx.
        Files.move(gpx("b.gpx", 49.1).toPath(), new File(sub, "b.gpx").toPath());
        FileBrowserActivity browser = browse(main);
        click(list(browser, FileBrowserFragment.class), "a.gpx");
        open(main, browser);
        TestApp.until(() -> drawnLatitudes(main).size() == 1);

        browser = browse(main);
        ListView files = list(browser, FileBrowserFragment.class);
        // Turns on adding to the opened files, so the next open keeps a.gpx drawn.
        popupMenu(browser, R.id.menu_add_to_opened_files);
        click(files, "sub");
        TestApp.until(() -> names(files).contains("b.gpx"));
        assertEquals(Set.of("b.gpx"), names(files));
        // Back leaves sub for its parent, the tracks folder.
        browser.getOnBackPressedDispatcher().onBackPressed();
        TestApp.until(() -> names(files).contains("a.gpx"));
        assertEquals(Set.of("a.gpx"), names(files));
        click(files, "sub");
        TestApp.until(() -> names(files).contains("b.gpx"));
        // Home returns to the tracks folder from sub as well.
        browser.findViewById(R.id.imageViewHome).performClick();
        TestApp.until(() -> names(files).contains("a.gpx"));
        assertEquals(Set.of("a.gpx"), names(files));
        click(files, "sub");
        TestApp.until(() -> names(files).contains("b.gpx"));
        click(files, "b.gpx");
        open(main, browser);
        TestApp.until(() -> drawnLatitudes(main).size() == 2);
        // Both tracks are drawn: the earlier one was kept, not replaced.
        assertEquals(Set.of(48.1, 49.1), drawnLatitudes(main));
    }

    /** The "show in file browser" item on the track info screen opens the browser in the file's folder. */
    @Test
    public void trackInfoShowsFileInBrowser() throws Exception {
        MainActivity main = start(false);
        File sub = new File(dir, "sub");
        sub.mkdir();
        Files.move(gpx("b.gpx", 49.1).toPath(), new File(sub, "b.gpx").toPath());
        gpx("a.gpx", 48.1);
        // Opens b.gpx from sub as a shared file while the main screen runs.
        main.onNewIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(sub, "b.gpx"))));
        TestApp.until(() -> drawnLatitudes(main).size() == 1);
        com.google.android.gms.maps.GoogleMap map = TestApp.map(main);
        com.google.android.gms.maps.model.Marker start = null;
        // The start marker is the one whose title contains Start:; the last such marker wins.
        for (com.google.android.gms.maps.model.Marker m : map.getMarkers()) if (m.getTitle() != null && m.getTitle().contains("Start:")) start = m;
        map.performMarkerClick(start);
        // The info window click starts the track info screen for a result.
        map.performInfoWindowClick(start);
        ShadowActivity.IntentForResult info = Shadows.shadowOf(main).getNextStartedActivityForResult();
        while (info.intent.getComponent() == null || !info.intent.getComponent().getClassName().equals(TrackInfoActivity.class.getName())) {
            info = Shadows.shadowOf(main).getNextStartedActivityForResult(); // passes the location permission request of the start
        }
        TrackInfoActivity trackInfo = Robolectric.buildActivity(TrackInfoActivity.class, info.intent).setup().get();
        TestApp.idle();
        // Clicking the file path shows a list dialog; entry 0 is expected to show the file in the
        // browser.
        trackInfo.findViewById(R.id.textViewTrackFileInformationFilePathValue).performClick();
        TestApp.idle();
        latestAlert().getListView().performItemClick(null, 0, 0);
        TestApp.idle();
        // The track info result goes back to the main screen, which then starts the browser for
        // the file.
        Shadows.shadowOf(main).receiveResult(info.intent, Shadows.shadowOf(trackInfo).getResultCode(), Shadows.shadowOf(trackInfo).getResultIntent());
        TestApp.idle();
        Intent shown = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(new File(sub, "b.gpx").getAbsolutePath(), shown.getStringExtra(FileBrowserActivity.EXTRA_SHOW_FILE_PATH));
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, shown).setup().get();
        // The browser opened in sub lists only b.gpx, not a.gpx from the tracks folder.
        assertEquals(Set.of("b.gpx"), names(list(browser, FileBrowserFragment.class)));
    }

    /** Share on a file row sends a content URI of the app's file provider, which answers queries with the file's name (and no size). */
    @Test
    public void shareSendsTheFileThroughTheProvider() throws Exception {
        MainActivity main = start(false);
        File a = gpx("a.gpx", 48.1);
        FileBrowserActivity browser = browse(main);
        longPress(list(browser, FileBrowserFragment.class), "a.gpx", R.string.dialog_button_share);
        // Share starts a chooser that wraps the SEND intent in its EXTRA_INTENT extra.
        Intent chooser = Shadows.shadowOf(browser).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The provider URI's path must end in the file's absolute path.
        assertTrue(uri.getPath().endsWith(a.getAbsolutePath()));
        // Name and size are both asked for; only the name in column 0 is checked.
        try (Cursor c = browser.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("a.gpx", c.getString(0));
        }
    }

    // ---- helpers ----

    private void open(MainActivity main, FileBrowserActivity browser) {
        // Open finishes the browser with the picked files as its result, which returnResult then
        // passes on.
        browser.findViewById(R.id.buttonOpen).performClick();
        returnResult(main);
    }

    /** Opens the browser's overflow menu and picks the entry {@code id}. */
    private static void popupMenu(FileBrowserActivity browser, int id) {
        browser.findViewById(R.id.imageViewMenu).performClick();
        // The overflow menu shows as a popup window; its entries are found in the first ListView
        // inside its content view.
        ListView menu = findListView(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Entries are matched by menu item id; each match is clicked.
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == id) menu.performItemClick(null, i, i);
        }
        TestApp.idle();
    }

    /**
     * Adds Content-Disposition only when given, sends the status with the exact body length, then
     * closes the exchange to end the response.
     */
    private static void reply(HttpExchange ex, int status, String body, String disposition) throws java.io.IOException {
        if (disposition != null) ex.getResponseHeaders().add("Content-Disposition", disposition);
        byte[] bytes = body.getBytes();
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** Browser overflow menu, Download, the URL dialog filled in and confirmed; the browser's result goes back to the main screen. */
    private void download(MainActivity main, String url, String user, String password) {
        FileBrowserActivity browser = browse(main);
        // Waits until the file list has its adapter before the menu is used.
        list(browser, FileBrowserFragment.class);
        popupMenu(browser, R.id.menu_download);
        AlertDialog d = latestAlert();
        ((EditText) d.findViewById(R.id.editTextUrl)).setText(url);
        ((EditText) d.findViewById(R.id.editTextUsername)).setText(user);
        ((EditText) d.findViewById(R.id.editTextPassword)).setText(password);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog start the download and the browser finish, which returnResult
        // then asserts.
        TestApp.idle();
        returnResult(main);
    }

    /**
     * Depth-first; returns the first ListView found, or null when the tree has none.
     */
    private static ListView findListView(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView l = findListView(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    /** Long-presses the row {@code name} and picks the menu entry whose label starts like {@code option}. */
    private static void longPress(ListView list, String name, int option) {
        int p = position(list, name);
        // Calls the long-press listener directly with a row view built for position p.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(p, null, list), p, p);
        TestApp.idle();
        // Only the text before the first % is matched, so a label with a format argument still
        // matches its filled-in entry; a label without % is matched whole.
        String label = list.getContext().getString(option).split("%")[0];
        ListView menu = latestAlert().getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // The first entry starting with the label is clicked; none at all fails the test.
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
        // Works on whichever alert dialog is showing last, as latestAlert picks it.
        AlertDialog d = latestAlert();
        ((EditText) d.findViewById(R.id.editTextInput)).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    /** Presses Open files on the main screen (the built-in browser) and starts the screen it asks for. */
    private FileBrowserActivity browse(MainActivity main) {
        // Assumes the chooser question is off; otherwise the chooser dialog would appear instead
        // of the browser.
        clickOpenFiles(main);
        return showBrowser(main);
    }

    private FileBrowserActivity showBrowser(MainActivity main) {
        Intent started = Shadows.shadowOf(main).getNextStartedActivity();
        // Fails at once when the main screen started another screen than the browser.
        assertEquals(FileBrowserActivity.class.getName(), started.getComponent().getClassName());
        shownBrowser = Robolectric.buildActivity(FileBrowserActivity.class, started).setup();
        return shownBrowser.get();
    }

    /** Hands the finished browser's result to the main screen and ends the browser, as the system does. */
    private void returnResult(MainActivity main) {
        ShadowActivity shadow = Shadows.shadowOf(shownBrowser.get());
        // The browser must have finished itself before its result is read.
        assertTrue(shownBrowser.get().isFinishing());
        // A new intent naming the browser class is enough for receiveResult to find the pending
        // request and deliver result code and data.
        Shadows.shadowOf(main).receiveResult(new Intent(main, FileBrowserActivity.class), shadow.getResultCode(), shadow.getResultIntent());
        // Ends the browser as the system would after finishing it, so its receivers and timers
        // stop.
        shownBrowser.pause().stop().destroy();
    }

    private static void tab(FileBrowserActivity browser, int index) {
        ((TabLayout) browser.findViewById(R.id.tabLayoutTabs)).getTabAt(index).select();
        TestApp.idle();
    }

    private MainActivity start(boolean askWhichBrowser) throws Exception {
        // The question setting decides whether Open files shows the chooser or starts the browser
        // at once.
        prepare(askWhichBrowser);
        return startMain(null);
    }

    /** TestApp.startMain, keeping the main screen's controller so that it ends with the test (its timers then stop). */
    private MainActivity startMain(Intent intent) {
        // Drives the splash screen and takes the intent it starts for the main screen.
        Intent next = Shadows.shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get()).getNextStartedActivity();
        // Copies only action and extras, not data; a given intent must carry extras, or putExtras
        // gets null.
        if (intent != null) next.setAction(intent.getAction()).putExtras(intent.getExtras());
        // The controller is kept so endMain can end this screen after the test.
        mainScreen = Robolectric.buildActivity(MainActivity.class, next).setup();
        TestApp.idle();
        return mainScreen.get();
    }

    @After
    public void endMain() {
        // Runs after each test; tests that never started the main screen leave it null.
        if (mainScreen != null) mainScreen.pause().stop().destroy();
    }

    /** A fresh program state with the tracks folder in a temporary folder. */
    private void prepare(boolean askWhichBrowser) throws Exception {
        // quietStart resets singletons and marks a later start with no last files reloaded.
        TestApp.quietStart();
        ShadowEnvironment.addExternalDir("sdcard"); // the primary storage volume that Environment.isExternalStorageManager() reads
        // The process outlives a test here: drop the local broadcast receivers of earlier tests' browsers (back presses go to them)
        java.lang.reflect.Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        // Tracks is created fresh inside the temporary folder; all disk checks use it through dir.
        dir = tmp.newFolder("Tracks");
        // Both folders point into the temporary folder; the question setting decides the chooser's
        // appearance.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("SETTINGS_FILE_BROWSER_TRACKS_DIR", dir.getAbsolutePath())
                .putString("SETTINGS_FILE_BROWSER_SCREENSHOTS_DIR", tmp.newFolder("Screenshots").getAbsolutePath())
                .putBoolean("SETTINGS_FILE_SHOW_INTERNAL_FILE_BROWSER_QUESTION", askWhichBrowser)
                .commit();
    }

    /**
     * Writes a two-point track: the first point at lat, the second 0.01 further north;
     * drawnLatitudes reads the first.
     */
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
            // Each toolbar item's order indexes the configured action list; action 0 is taken as
            // open files.
            if (actions.get(item.getOrder()) == 0) {
                main.onOptionsItemSelected(item);
                TestApp.idle();
                return;
            }
        }
        throw new AssertionError("no open-files button");
    }

    private static AlertDialog latestAlert() {
        // Searches from the newest dialog back, skipping dismissed ones and other dialog types.
        List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) return (AlertDialog) shown.get(i);
        }
        throw new AssertionError("no dialog shown");
    }

    /**
     * Finds the page fragment of the given class and waits, 20 s at most, until its list has an
     * adapter.
     */
    private static ListView list(FileBrowserActivity browser, Class<? extends Fragment> page) {
        for (Fragment f : browser.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                ListView list = f.getView().findViewById(android.R.id.list);
                TestApp.until(() -> list.getAdapter() != null);
                return list;
            }
        }
        throw new AssertionError("no page " + page.getSimpleName());
    }

    /**
     * Only rows whose description is an existing regular file count, so folders and the parent row
     * are left out.
     */
    private static Set<String> names(ListView list) {
        Set<String> names = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ListItemFile && ((ListItemFile) item).getDescription() != null
                    && new File(((ListItemFile) item).getDescription()).isFile()) names.add(((ListItemFile) item).getName());
        }
        return names;
    }

    /**
     * Matches any row by name, folders and the parent row included; the first match is returned.
     */
    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ListItemFile && name.equals(((ListItemFile) item).getName())) return i;
        }
        throw new AssertionError("no row " + name);
    }

    private static void click(ListView list, String name) {
        int p = position(list, name);
        // Clicks through the list with a row view built for position p, then idles so loading can
        // finish.
        list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
        TestApp.idle();
    }

    /**
     * Rounds each polyline's first latitude to one decimal: 48.1 gives round(481.0)/10 = 48.1, and
     * a second point at 48.11 would give the same.
     */
    private static Set<Double> drawnLatitudes(MainActivity main) {
        Set<Double> lats = new HashSet<>();
        for (Polyline p : TestApp.map(main).getPolylines()) {
            // Empty polylines are skipped; two tracks with equal rounded latitudes would count
            // once in the set.
            if (!p.getPoints().isEmpty()) lats.add(Math.round(p.getPoints().get(0).latitude * 10) / 10.0);
        }
        return lats;
    }
}
