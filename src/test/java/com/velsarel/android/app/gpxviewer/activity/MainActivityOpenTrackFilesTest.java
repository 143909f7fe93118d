/*
 * Writes small track files into a JUnit temporary folder, passes their paths to the main screen's
 * openTrackFiles and checks the toast left behind. Unparseable text and a track with no points
 * each get their own failure message, and two files opened together get a counts message. Each
 * open is followed by running the main looper, so the toast is read only after the open has
 * reported.
 */
package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertEquals;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.TestApp;
import com.velsarel.android.app.gpxviewer.parser.TracksFileParserMultipleTest;
import com.velsarel.android.app.gpxviewer.preference.OpenedState;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Opening files reports what was opened, and a broken or empty file is reported as such. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityOpenTrackFilesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the text as UTF-8 into a new file under the temporary folder and returns its path;
     * newFile refuses a name that already exists, so each name is used once per test.
     */
    private String file(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    private void open(MainActivity main, String... paths) {
        // The paths are copied into a mutable ArrayList, and the two false flags and two nulls are
        // passed unchanged.
        main.openTrackFiles(new ArrayList<>(Arrays.asList(paths)), false, false, null, null);
        TestApp.idle();
    }

    @Test
    public void openReportsFilesTracksAndWaypointsOrTheFault() throws Exception {
        TestApp.quietStart();
        MainActivity main = TestApp.startMain(null);

        open(main, file("broken.gpx", "this is <not a track file"));
        assertEquals(main.getString(R.string.dialog_open_files_failure_invalid_file), ShadowToast.getTextOfLatestToast());
        // A track with a name but no points is valid XML that holds nothing to show, so the
        // expected message differs from the invalid-file one above.
        open(main, file("empty.gpx", "<gpx version=\"1.1\"><trk><name>No points</name></trk></gpx>"));
        assertEquals(main.getString(R.string.dialog_open_files_failure_no_track_route_waypoint_found), ShadowToast.getTextOfLatestToast());

        open(main, file("trip.gpx", TracksFileParserMultipleTest.GPX), file("caches.loc",
                "<loc version=\"1.0\"><waypoint><name>Cache</name><coord lat=\"48.2\" lon=\"17.2\"/></waypoint></loc>"));
        // Both files of the combined open end up in the shared opened state, and the toast is
        // formatted with the four arguments 2, 2, 2, 2.
        assertEquals(2, OpenedState.getInstance().getTracksFiles().mTracksFiles.size());
        assertEquals(main.getString(R.string.dialog_multiple_files_opened, 2, 2, 2, 2), ShadowToast.getTextOfLatestToast());
    }
}
