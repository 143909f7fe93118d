/*
 * Writes the shared sample GPX and a one-placemark KML into a temporary folder and asks the file
 * browser fragment to compress both. It then checks the toast, that each compressed file parses
 * back with its content, and that the source files remain.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.Fragment;
import com.velsarel.android.app.gpxviewer.TestApp;
import com.velsarel.android.app.gpxviewer.activity.FileBrowserActivity;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.parser.TracksFileParserMultiple;
import com.velsarel.android.app.gpxviewer.parser.TracksFileParserMultipleTest;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The file browser compresses GPX and KML files into GPZ and KMZ files beside them. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserBaseFragmentCompressTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void gpxAndKmlBecomeGpzAndKmz() throws Exception {
        File gpx = tmp.newFile("trip.gpx");
        Files.write(gpx.toPath(), TracksFileParserMultipleTest.GPX.getBytes(StandardCharsets.UTF_8));
        File kml = tmp.newFile("hut.kml");
        // KML coordinates are ordered longitude, latitude, altitude, so this places Hut at 140 m.
        Files.write(kml.toPath(), ("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Placemark><name>Hut</name>"
                + "<Point><coordinates>17.1,48.1,140</coordinates></Point></Placemark></kml>").getBytes(StandardCharsets.UTF_8));
        TestApp.quietStart();
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class).setup().get();
        FileBrowserBaseFragment fragment = null;
        // The fragment is found by type among those the activity added. If none is a
        // FileBrowserFragment, the call below fails with a NullPointerException.
        for (Fragment f : browser.getSupportFragmentManager().getFragments()) {
            if (f instanceof FileBrowserFragment) fragment = (FileBrowserBaseFragment) f;
        }

        fragment.compressFiles(new ArrayList<>(Arrays.asList(gpx.getPath(), kml.getPath()))); // the "compress" file action
        // The toast and the output files are checked only after pending work has run.
        TestApp.idle();

        assertEquals("2 of 2 files compressed.", ShadowToast.getTextOfLatestToast());
        TracksFileParserMultiple parser = new TracksFileParserMultiple(browser);
        // The outputs are expected beside the sources with the extension swapped: trip.gpx becomes
        // trip.gpz and hut.kml becomes hut.kmz. The true argument tells the parser they are
        // zipped.
        TracksFile gpz = parser.parseTracksFile(new File(tmp.getRoot(), "trip.gpz"), true, false);
        assertEquals(2, gpz.mTracks.size());
        assertEquals("Castle", gpz.mWaypoints.get(0).mName);
        TracksFile kmz = parser.parseTracksFile(new File(tmp.getRoot(), "hut.kmz"), true, false);
        assertEquals("Hut", kmz.mWaypoints.get(0).mName);
        assertEquals(true, gpx.exists() && kml.exists()); // the sources stay
    }
}
