/*
 * Checks that picking a start-marker icon from the icon library changes only the start icon,
 * updates the list row and asks the map to redraw markers. The test taps the first row and takes
 * the second choice of the dialog that follows, which opens the library fragment. It then finds
 * the bike icon in the library's grid by its internal name and clicks it.
 */
package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import com.velsarel.android.app.gpxviewer.TestApp;
import com.velsarel.android.app.gpxviewer.model.ListItemWithIcon;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TrackIconsActivityTest {
    @Test
    public void aStartIconPickedFromTheLibraryIsKept() {
        TestApp.quietStart();
        ActivityController<TrackIconsActivity> c = Robolectric.buildActivity(TrackIconsActivity.class).setup();
        ListView list = c.get().findViewById(android.R.id.list);
        String end = AppSettings.getInstance().mEndMarkerIcon;

        // Row 0 is the start-marker row, as the description check at the end shows; choice 1 of
        // the dialog opened by this tap is the one that shows the library grid.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        TestApp.idle();
        DialogFragment library = (DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_LIBRARY_MARKER_ICON");
        GridView grid = library.getDialog().findViewById(android.R.id.list);
        int bike = -1;
        // The bike's grid position is looked up by internal name rather than fixed, so a change in
        // the library's order does not break the test.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((ListItemWithIcon) grid.getAdapter().getItem(i)).getInternalName().equals("map_icon_sports_bike")) bike = i;
        }
        grid.performItemClick(null, bike, bike);
        TestApp.idle();

        assertEquals("map_icon_sports_bike", AppSettings.getInstance().mStartMarkerIcon);
        // The end icon, read before the pick, must be untouched.
        assertEquals(end, AppSettings.getInstance().mEndMarkerIcon);
        assertEquals("map_icon_sports_bike", ((ListItemWithIcon) list.getAdapter().getItem(0)).getDescription());
        assertTrue(AppState.getInstance().mMainActivity.mRedrawMarkers);
        // The last assert repeats the first after a pause and TestApp.reset, so it holds only if
        // the choice outlasts both.
        c.pause();
        TestApp.reset();
        assertEquals("map_icon_sports_bike", AppSettings.getInstance().mStartMarkerIcon);
    }
}
