/*
 * Maps a GPX symbol name to a library marker icon on the symbol icons screen. It then opens a GPX
 * file in MainActivity and checks that the waypoint with that symbol is drawn differently from one
 * without a mapping. The first half goes through the add button, a name dialog, a list of icon
 * sources and the library grid. It checks both the setting stored in AppSettings and the row shown
 * on the screen. The second half compares the centre pixel of each waypoint marker's bitmap with a
 * pixel of the placeholder_blue drawable.
 */
package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import com.google.android.gms.maps.model.Marker;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.TestApp;
import com.velsarel.android.app.gpxviewer.model.ListItemWithIcon;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WaypointSymbolIconsActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aWaypointWithAMappedSymbolShowsItsIconOnTheMap() throws Exception {
        TestApp.quietStart();
        // As on a phone, decoding a path that is no file gives no bitmap (Robolectric otherwise makes up a blank one).
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        ActivityController<WaypointSymbolIconsActivity> c = Robolectric.buildActivity(WaypointSymbolIconsActivity.class).setup();
        c.get().findViewById(R.id.fab).performClick();
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.editTextInput)).setText("Bike");
        // Confirming the name opens a second dialog listing icon sources, and item 1 of that list
        // is the library.
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        TestApp.idle();
        DialogFragment library = (DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_LIBRARY_MARKER_ICON");
        GridView grid = library.getDialog().findViewById(android.R.id.list);
        // The grid is searched by internal name, so the test does not depend on the order of the
        // library.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((ListItemWithIcon) grid.getAdapter().getItem(i)).getInternalName().equals("map_icon_sports_bike")) grid.performItemClick(null, i, i);
        }
        TestApp.idle();
        assertEquals("map_icon_sports_bike", AppSettings.getInstance().mWaypointSymbolIcons.get("Bike"));
        // The new mapping shows as row 1 of the screen's list. The symbol is its internal name and
        // the icon name is its description.
        ListItemWithIcon row = (ListItemWithIcon) ((ListView) c.get().findViewById(android.R.id.list)).getAdapter().getItem(1);
        assertEquals(java.util.List.of("Bike", "map_icon_sports_bike"), java.util.List.of(row.getInternalName(), row.getDescription()));
        // The symbol screen goes through its whole lifecycle before the map screen starts, so the
        // mapping reaches the map only through AppSettings.
        c.pause().stop().destroy();

        // Two waypoints: Shop uses the symbol Bike, mapped above, and Other uses Flag, which has
        // no mapping.
        File gpx = tmp.newFile("w.gpx");
        Files.write(gpx.toPath(), ("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\">"
                + "<wpt lat=\"50.0\" lon=\"14.0\"><name>Shop</name><sym>Bike</sym></wpt>"
                + "<wpt lat=\"50.1\" lon=\"14.1\"><name>Other</name><sym>Flag</sym></wpt></gpx>").getBytes("UTF-8"));
        Application app = RuntimeEnvironment.getApplication();
        // Adds an external storage directory and sets an app-op to allowed for this app before
        // MainActivity is started on the file's URI.
        ShadowEnvironment.addExternalDir("sdcard");
        Shadows.shadowOf(app.getSystemService(AppOpsManager.class)).setMode(92, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        MainActivity main = TestApp.startMain(new Intent(Intent.ACTION_VIEW, Uri.fromFile(gpx)));

        Map<String, Integer> colour = new HashMap<>();
        // Markers whose title holds '#' are waypoints. Each one's centre pixel is stored under the
        // name after the '#'.
        for (Marker m : TestApp.map(main).getMarkers()) {
            if (m.getTitle().contains("#")) {
                Bitmap icon = m.getIcon().getBitmap();
                colour.put(m.getTitle().substring(m.getTitle().indexOf('#') + 1), icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
            }
        }
        // Pixel (0,0) of placeholder_blue is the reference colour. Shop must match it and Other
        // must not.
        int blue = BitmapFactory.decodeResource(app.getResources(), R.drawable.placeholder_blue).getPixel(0, 0);
        assertEquals(blue, (int) colour.get("Shop"));
        assertNotEquals(blue, (int) colour.get("Other"));
    }
}
