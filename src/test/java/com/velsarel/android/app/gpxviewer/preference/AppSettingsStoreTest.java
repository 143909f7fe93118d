/*
 * Checks the settings store round trip. Values saved by saveSettings survive a fresh start,
 * exportSettingsToFile writes them to a stream, and importSettingsFromFile restores them and
 * stores them again. Order matters: the export is taken before the values change, and the import
 * must overwrite the changed, saved ones. A file holding a serialized object of another class must
 * be refused and leave the current values untouched.
 */
package com.velsarel.android.app.gpxviewer.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velsarel.android.app.gpxviewer.TestApp;
import com.velsarel.android.app.gpxviewer.enumeration.CoordinateType;
import com.velsarel.android.app.gpxviewer.enumeration.DistanceUnits;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings are saved, reloaded on the next start, exported to a .cfg file and imported from it. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsStoreTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void savedReloadedExportedAndImported() throws Exception {
        TestApp.quietStart();
        AppSettings settings = AppSettings.getInstance();
        settings.mDistanceUnits = DistanceUnits.MILES;
        settings.mCoordinateType = CoordinateType.MGRS;
        settings.mTracksDir = "/tracks/here";
        settings.saveSettings(null);

        TestApp.reset(); // the next start reads the stored settings
        settings = AppSettings.getInstance();
        assertEquals(DistanceUnits.MILES, settings.mDistanceUnits);
        assertEquals(CoordinateType.MGRS, settings.mCoordinateType);
        assertEquals("/tracks/here", settings.mTracksDir);

        File cfg = tmp.newFile("gpx_viewer_settings.cfg");
        // Exported while the values are still miles and MGRS, the file becomes the reference the
        // import below must bring back.
        assertTrue(settings.exportSettingsToFile(new FileOutputStream(cfg)));
        settings.mDistanceUnits = DistanceUnits.KILOMETERS;
        settings.mCoordinateType = CoordinateType.UTM;
        // Because the changed values are saved, the later reset would show kilometres if the
        // import did not store its own.
        settings.saveSettings(null);

        assertTrue(settings.importSettingsFromFile(cfg));
        assertEquals(DistanceUnits.MILES, settings.mDistanceUnits);
        assertEquals(CoordinateType.MGRS, settings.mCoordinateType);
        TestApp.reset();
        assertEquals(DistanceUnits.MILES, AppSettings.getInstance().mDistanceUnits); // the import is stored too

        File foreign = tmp.newFile("foreign.cfg"); // a class outside the allowed ones is refused
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(foreign))) {
            // A well-formed serialization stream, so a refusal comes from the class it holds and
            // not from broken data.
            out.writeObject(new ArrayList<>());
        }
        assertFalse(AppSettings.getInstance().importSettingsFromFile(foreign));
        // The refused import leaves the units from the earlier import in place.
        assertEquals(DistanceUnits.MILES, AppSettings.getInstance().mDistanceUnits);
    }
}
