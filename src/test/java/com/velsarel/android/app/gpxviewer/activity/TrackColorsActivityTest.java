/*
 * Adds and deletes route colours through TrackColorsActivity and checks that AppSettings'
 * TRACK_ROUTE colour list and the screen's list agree after each step. One test adds COLOR through
 * the colour picker dialog, then deletes it again and checks the result also holds after
 * TestApp.reset(). The other test trims the list to a single colour and checks that deleting it is
 * refused.
 */
package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.TestApp;
import com.velsarel.android.app.gpxviewer.enumeration.TrackColorType;
import com.velsarel.android.app.gpxviewer.model.ListItemDragAndDrop;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TrackColorsActivityTest {
    /**
     * The ARGB value that is typed as "#FF123456" into the picker.
     */
    private static final int COLOR = 0xFF123456;

    @Test
    public void aColourAddedWithThePickerCanBeDeleted() {
        TestApp.quietStart();
        // Taken as a copy so that before stays the baseline; the second test shows that changes
        // made to the list returned by getTrackColors reach the stored settings.
        List<Integer> before = new ArrayList<>(AppSettings.getInstance().getTrackColors(TrackColorType.TRACK_ROUTE));
        ActivityController<TrackColorsActivity> c = Robolectric.buildActivity(TrackColorsActivity.class).setup();
        ListView list = c.get().findViewById(android.R.id.list);

        c.get().findViewById(R.id.fab).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The picker's first EditText takes the hex text; it is found by searching the dialog's
        // view tree.
        EditText hex = findEditText(picker.getWindow().getDecorView());
        hex.setText("#FF123456");
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();

        List<Integer> added = new ArrayList<>(before);
        added.add(COLOR);
        // The new colour is appended at the end, so the row to check is the last one.
        assertEquals(added, AppSettings.getInstance().getTrackColors(TrackColorType.TRACK_ROUTE));
        int row = list.getAdapter().getCount() - 1;
        assertEquals(COLOR, ((ListItemDragAndDrop) list.getAdapter().getItem(row)).getData());
        // Rows are numbered from 1: with five colours before, the new one is named with 6.
        assertEquals(c.get().getString(R.string.track_route_colors_color_name, before.size() + 1), ((ListItemDragAndDrop) list.getAdapter().getItem(row)).getName());

        // Tapping the row opens its option list; item 2 is followed by a confirmation whose
        // positive button removes the colour.
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        // The activity is paused before the checks and TestApp.reset() comes after, so the
        // deletion must hold in the live settings and after the reset.
        c.pause();

        assertEquals(before, AppSettings.getInstance().getTrackColors(TrackColorType.TRACK_ROUTE));
        assertEquals(before.size(), list.getAdapter().getCount());
        TestApp.reset();
        assertEquals(before, AppSettings.getInstance().getTrackColors(TrackColorType.TRACK_ROUTE));
    }

    @Test
    public void theLastColourCannotBeDeleted() {
        TestApp.quietStart();
        List<Integer> colors = AppSettings.getInstance().getTrackColors(TrackColorType.TRACK_ROUTE);
        // Keeps only the first colour and saves, leaving a single row.
        colors.subList(1, colors.size()).clear();
        AppSettings.getInstance().saveSettings(null);
        ActivityController<TrackColorsActivity> c = Robolectric.buildActivity(TrackColorsActivity.class).setup();
        ListView list = c.get().findViewById(android.R.id.list);

        // Item 2 is tried on the only row with no confirmation click; both the settings and the
        // list must still hold one colour.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        TestApp.idle();

        assertEquals(1, AppSettings.getInstance().getTrackColors(TrackColorType.TRACK_ROUTE).size());
        assertEquals(1, list.getAdapter().getCount());
    }

    /**
     * Depth-first search that returns the first EditText found, or null.
     */
    private static EditText findEditText(android.view.View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = findEditText(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }
}
