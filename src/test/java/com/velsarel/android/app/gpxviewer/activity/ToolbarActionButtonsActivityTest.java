/*
 * Checks that reordering entries in ToolbarActionButtonsActivity changes the order of the map
 * screen's toolbar menu. The map screen starts from the splash and its last three menu items are
 * read. It is then paused and stopped while the buttons screen drags one row down. After the
 * buttons screen is destroyed, the map screen is restarted and resumed, and the same Menu object
 * must show the new order.
 */
package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import androidx.appcompat.widget.Toolbar;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.TestApp;
import com.velsarel.android.app.gpxviewer.model.ListItemDragAndDrop;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ToolbarActionButtonsActivityTest {
    @Test
    public void draggingAButtonDownReordersTheMapToolbar() {
        TestApp.quietStart();
        Intent next = Shadows.shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get()).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        TestApp.idle();
        Menu menu = ((Toolbar) main.get().findViewById(R.id.toolbarActionbar)).getMenu();
        int last = menu.size() - 1;
        assertEquals(List.of("Online map", "Open files", "Menu"), List.of(title(menu, last - 2), title(menu, last - 1), title(menu, last)));

        main.pause().stop();
        ActivityController<ToolbarActionButtonsActivity> buttons = Robolectric.buildActivity(ToolbarActionButtonsActivity.class).setup();
        DynamicListView list = buttons.get().findViewById(android.R.id.list);
        int rows = list.getAdapter().getCount();
        // Dragging row rows - 3 down by 1.2 rows swaps it with the row below, so "Open files"
        // moves up and "Online map" moves down.
        drag(list, rows - 3, 1.2f);
        assertEquals("Open files", ((ListItemDragAndDrop) list.getAdapter().getItem(rows - 3)).getName());
        assertEquals("Online map", ((ListItemDragAndDrop) list.getAdapter().getItem(rows - 2)).getName());
        buttons.pause().stop().destroy();
        // restart() followed by resume() brings the same activity back, so menu still refers to
        // its toolbar.
        main.restart().resume();
        TestApp.idle();

        assertEquals(List.of("Open files", "Online map", "Menu"), List.of(title(menu, last - 2), title(menu, last - 1), title(menu, last)));
    }

    private static String title(Menu menu, int i) {
        return menu.getItem(i).getTitle().toString();
    }

    /** Holds row {@code position} and moves the finger down by {@code rows} row heights, then lifts it. */
    private static void drag(DynamicListView list, int position, float rows) {
        // Child views are indexed from the first visible position, so position is shifted to get a
        // child index.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = list.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.startDragging(position);
        // Ten move steps, each rows × height / 10. With a 100-pixel row and rows set to 1.2, the
        // finger moves 12 pixels per step to 120 pixels below the start, past the centre of the
        // next row.
        for (int s = 1; s <= 10; s++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + s * 10, MotionEvent.ACTION_MOVE, x, y + s * rows * row.getHeight() / 10, 0));
            TestApp.idle();
        }
        // The up event is sent at the full offset, 200 ms after the down event.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + rows * row.getHeight(), 0));
        TestApp.idle();
    }
}
