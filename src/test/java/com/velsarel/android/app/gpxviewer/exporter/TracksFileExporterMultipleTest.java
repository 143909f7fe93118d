/*
 * Parses the shared sample GPX and changes one track. It then saves the file in every
 * ExportTracksFileType and parses each saved file back, comparing names, counts and derived
 * values. Zipped outputs are checked for their single entry name, and plain ones for well-formed
 * XML and the number of LineStyle elements. One parser instance does the first parse and every
 * reparse. mSmoothTrackData is set to 0 before any parse, so all parses use the same setting.
 */
package com.velsarel.android.app.gpxviewer.exporter;

import static org.junit.Assert.assertEquals;

import android.view.ContextThemeWrapper;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.TestApp;
import com.velsarel.android.app.gpxviewer.enumeration.ExportTracksFileType;
import com.velsarel.android.app.gpxviewer.enumeration.ExporterResult;
import com.velsarel.android.app.gpxviewer.enumeration.TrackCustomColorType;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.parser.TracksFileParserMultiple;
import com.velsarel.android.app.gpxviewer.parser.TracksFileParserMultipleTest;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipFile;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Saving a file in each format keeps its data: parsing the saved file gives the same tracks, routes and waypoints. */
@RunWith(RobolectricTestRunner.class)
public class TracksFileExporterMultipleTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void eachFormatParsesBackTheSameData() throws Exception {
        TestApp.quietStart();
        AppSettings.getInstance().mSmoothTrackData = 0;
        ContextThemeWrapper ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppBaseTheme);
        TracksFileParserMultiple parser = new TracksFileParserMultiple(ctx);
        File gpx = tmp.newFile("trip.gpx");
        Files.write(gpx.toPath(), TracksFileParserMultipleTest.GPX.getBytes(StandardCharsets.UTF_8));
        TracksFile original = parser.parseTracksFile(gpx, false, false);
        Track walk = track(original, "Walk");
        // A colour of its own, a comment line whose name holds quotes and a link with a query.
        walk.mCustomColor = TrackCustomColorType.CUSTOM;
        walk.mCmt = "Say \"hi\": yes";
        // The ampersand in the query has to be escaped in XML output, or the well-formedness parse
        // below would fail.
        walk.mLinks.add("http://127.0.0.1/walk?a=1&b=2");

        for (ExportTracksFileType type : ExportTracksFileType.values()) {
            // Every type is saved under the same base path, and addExtension gives the actual file
            // name for that type.
            String path = new File(tmp.getRoot(), "saved").getPath();
            assertEquals(type.name(), ExporterResult.SUCCESS,
                    new TracksFileExporterMultiple(ctx).exportTracksFile(original, path, null, null, type, null, null, true));
            File saved = new File(TracksFileExporterMultiple.addExtension(path, type));
            // Whether a file is zipped is decided from its path alone. The same flag tells the
            // parser below to read the file as an archive.
            boolean zipped = FileSystem.isTracksFileZipped(saved.getPath());
            if (zipped) {
                try (ZipFile zip = new ZipFile(saved)) {
                    String entry = Collections.list(zip.entries()).get(0).getName();
                    // A GPZ must hold doc.gpx and any other zipped type doc.kml, whatever the
                    // source file was named.
                    assertEquals(type == ExportTracksFileType.GPZ ? "doc.gpx" : "doc.kml", entry);
                }
            } else { // well-formed XML, with the KML style elements other readers know
                int lineStyles = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(saved).getElementsByTagName("LineStyle").getLength();
                // Plain KML must hold exactly one LineStyle, and a plain GPX none.
                assertEquals(type.name(), type == ExportTracksFileType.KML ? 1 : 0, lineStyles);
            }

            TracksFile back = parser.parseTracksFile(saved, zipped, false);
            assertEquals(type.name(), original.mName, back.mName);
            // The sample holds the tracks Walk and Way (Way with 2 points) and one waypoint,
            // Castle, at elevation 140. Length, elevation, duration and heart-rate values are
            // compared within 0.01.
            assertEquals(type.name(), 2, back.mTracks.size());
            Track walkBack = track(back, "Walk");
            assertEquals(type.name(), walk.mTrackPoints.size(), walkBack.mTrackPoints.size());
            assertEquals(type.name(), walk.mLength, walkBack.mLength, 0.01);
            assertEquals(type.name(), walk.mElevationGain, walkBack.mElevationGain, 0.01);
            assertEquals(type.name(), walk.mElevationLoss, walkBack.mElevationLoss, 0.01);
            assertEquals(type.name(), walk.mDuration, walkBack.mDuration, 0.01);
            assertEquals(type.name(), walk.mHeartRateMax, walkBack.mHeartRateMax, 0.01);
            assertEquals(type.name(), 2, track(back, "Way").mTrackPoints.size());
            assertEquals(type.name(), 1, back.mWaypoints.size());
            assertEquals(type.name(), "Castle", back.mWaypoints.get(0).mName);
            assertEquals(type.name(), original.mWaypoints.get(0).mLatLng, back.mWaypoints.get(0).mLatLng);
            assertEquals(type.name(), 140f, back.mWaypoints.get(0).mElevation, 0.001);
            assertEquals(type.name(), original.mWaypoints.get(0).mLinks, back.mWaypoints.get(0).mLinks);
        }
    }

    /**
     * Finds a track by its exact name. A missing name fails the test rather than returning null.
     */
    private static Track track(TracksFile file, String name) {
        for (Track t : file.mTracks) {
            if (t.mName.equals(name)) return t;
        }
        throw new AssertionError("no track " + name);
    }
}
