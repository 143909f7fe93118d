/*
 * Drives the waypoint info screen through its menu to set a marker icon picked from the icon
 * library. It then reads the waypoint back from OpenedState to check that the icon is stored on
 * it. The shared GPX file is opened first, so the info screen and the check below both refer to
 * the same opened data.
 */
package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.TestApp;
import com.velsarel.android.app.gpxviewer.model.ListItemWithIcon;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.OpenedState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WaypointInfoActivityTest {
    @Test
    public void iconChosenFromTheLibraryMarksTheWaypoint() throws Exception {
        TrackListActivityTest.open(TrackListActivityTest.GPX);
        // The id "0-1" refers to the same waypoint that is read back below as
        // mTracksFiles.get(0).mWaypoints.get(1), the one named Hut.
        Intent intent = new Intent().putExtra("EXTRA_SHOW_WAYPOINT", "0-1");
        WaypointInfoActivity info = Robolectric.buildActivity(WaypointInfoActivity.class, intent).setup().get();
        TestApp.idle();
        View page = TrackInfoActivityTest.page(info);
        // The page's menu button opens a popup, and its set-icon item then shows a dialog listing
        // icon sources.
        page.findViewById(R.id.imageViewMenu).performClick();
        TrackListActivityTest.clickPopupItem(R.id.menu_set_icon);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // from the library
        TestApp.idle();
        GridView icons = info.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_LIBRARY_MARKER_ICON").getView().findViewById(android.R.id.list);
        // Position 3 is an arbitrary cell. The assertion below compares with whatever item the
        // adapter holds there, so the test does not depend on the order of the library.
        icons.performItemClick(null, 3, 3);
        TestApp.idle();
        Waypoint hut = OpenedState.getInstance().getTracksFiles().mTracksFiles.get(0).mWaypoints.get(1);
        assertEquals("Hut", hut.mName);
        // Picking from the library must also set the custom-icon flag, not only the icon name.
        assertTrue(hut.mCustomIcon);
        assertEquals(((ListItemWithIcon) icons.getAdapter().getItem(3)).getInternalName(), hut.mIcon);
    }
}
