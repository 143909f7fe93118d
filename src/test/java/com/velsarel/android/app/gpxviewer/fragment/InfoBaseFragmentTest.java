/*
 * Drives two save paths. The first opens a GPZ through MainActivity, renames its track in
 * TrackInfoFragment and exports it over the original. It then checks the toast, the zip entry name
 * and the reparsed track. The second runs ExportTracksFileTask directly on a parsed GPX whose
 * waypoint links to a photo file without an extension. It checks that the photo is copied beside
 * the saved file under a derived name.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import com.velsarel.android.app.gpxviewer.TestApp;
import com.velsarel.android.app.gpxviewer.activity.MainActivity;
import com.velsarel.android.app.gpxviewer.activity.TrackInfoActivity;
import com.velsarel.android.app.gpxviewer.enumeration.ExportTracksFileType;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.parser.TracksFileParserMultiple;
import com.velsarel.android.app.gpxviewer.worker.ExportTracksFileTask;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** An edited track is saved over its file, in the file's own format (a GPZ stays zipped). */
@RunWith(RobolectricTestRunner.class)
public class InfoBaseFragmentTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void editedTrackIsSavedOverItsZippedFile() throws Exception {
        File gpz = tmp.newFile("walk.gpz");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(gpz))) {
            // The entry is named walk.gpx, while the saved archive must hold doc.gpx. That shows
            // the export writes a new archive rather than reusing the old entry name.
            zip.putNextEntry(new ZipEntry("walk.gpx"));
            // Two points at elevations 100 and 120 give the gain of 20 checked at the end.
            zip.write(("<gpx version=\"1.1\" creator=\"t\"><trk><name>Walk</name><trkseg>"
                    + "<trkpt lat=\"48.0\" lon=\"17.0\"><ele>100</ele></trkpt><trkpt lat=\"48.001\" lon=\"17.0\"><ele>120</ele></trkpt>"
                    + "</trkseg></trk></gpx>").getBytes(StandardCharsets.UTF_8));
        }
        TestApp.quietStart();
        MainActivity main = TestApp.startMain(null);
        main.openTrackFiles(new ArrayList<>(Collections.singletonList(gpz.getPath())), false, false, null, null);
        // The user has granted the all-files access the export asks for.
        ShadowEnvironment.addExternalDir("sdcard");
        Shadows.shadowOf(main.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), main.getPackageName(), AppOpsManager.MODE_ALLOWED);

        TrackInfoActivity info = Robolectric.buildActivity(TrackInfoActivity.class,
                new Intent(main, TrackInfoActivity.class).putExtra("EXTRA_SHOW_TRACK", "0-0")).setup().get();
        TestApp.idle();
        TrackInfoFragment fragment = null;
        for (Fragment f : info.getSupportFragmentManager().getFragments()) {
            if (f instanceof TrackInfoFragment) fragment = (TrackInfoFragment) f;
        }
        fragment.getTrack().mName = "Ridge walk"; // what the name dialog stores
        // The track is also marked as modified, alongside the new name.
        fragment.getTrack().mMetadataModified = true;
        fragment.onExportButtonClick();
        TestApp.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // overwrite the original
        TestApp.idle();

        // The toast path is the GPZ itself, which shows the file was overwritten rather than saved
        // elsewhere.
        assertEquals("Tracks exported to " + gpz.getPath(), ShadowToast.getTextOfLatestToast());
        try (ZipFile zip = new ZipFile(gpz)) {
            assertEquals("doc.gpx", Collections.list(zip.entries()).get(0).getName());
        }
        TracksFile saved = new TracksFileParserMultiple(main).parseTracksFile(gpz, true, false);
        assertEquals(1, saved.mTracks.size());
        assertEquals("Ridge walk", saved.mTracks.get(0).mName);
        assertEquals(2, saved.mTracks.get(0).mTrackPoints.size());
        // 120 − 100 = 20, so the elevation data survived the rewrite.
        assertEquals(20f, saved.mTracks.get(0).mElevationGain, 0.001);
    }

    /** A waypoint photo whose file name has no extension is copied beside the file saved from the map screen. */
    @Test
    public void waypointPhotoWithoutExtensionIsCopiedBesideTheSavedFile() throws Exception {
        // The photo file is named "photo", with no extension.
        File photo = tmp.newFile("photo");
        File gpx = tmp.newFile("trip.gpx");
        Files.write(gpx.toPath(), ("<gpx version=\"1.1\" creator=\"t\"><wpt lat=\"48.0\" lon=\"17.0\"><name>Hut</name>"
                + "<link href=\"" + photo.getPath() + "\"></link></wpt></gpx>").getBytes(StandardCharsets.UTF_8));
        TestApp.quietStart();
        MainActivity main = TestApp.startMain(null);
        TracksFile file = new TracksFileParserMultiple(main).parseTracksFile(gpx, false, false);
        File saved = new File(tmp.newFolder("saved"), "trip.gpx");
        // as MainBaseActivity saves an opened file to a writable folder
        new ExportTracksFileTask(main, file, saved.getPath(), ExportTracksFileType.GPX, null, null, true, true, null, main, main).execute();
        TestApp.idle();
        assertTrue(saved.exists());
        // The copy is named from the saved file's base name, the waypoint index and the photo
        // index: trip, then _wpt0, then _photo0. It has no extension, because the source has none.
        assertTrue(new File(saved.getParent(), "trip_wpt0_photo0").exists());
    }
}
