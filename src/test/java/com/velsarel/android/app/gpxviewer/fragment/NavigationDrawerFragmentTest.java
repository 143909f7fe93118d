/*
 * Starts MainActivity, takes the ListView of the navigation drawer fragment and clicks rows by
 * their title to check which screen each opens. The user guide row opens a view intent with the
 * other_faq_website string rather than an activity of the app.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.TestApp;
import com.velsarel.android.app.gpxviewer.activity.AboutActivity;
import com.velsarel.android.app.gpxviewer.activity.FacebookInfoActivity;
import com.velsarel.android.app.gpxviewer.activity.MainActivity;
import com.velsarel.android.app.gpxviewer.activity.OnlineServicesActivity;
import com.velsarel.android.app.gpxviewer.activity.ProVersionActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The drawer rows of the online services, pro, Facebook, user guide and about screens. */
@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerFragmentTest {
    @Test
    public void rowsOpenTheirScreens() {
        TestApp.quietStart();
        MainActivity main = TestApp.startMain(null);
        ListView drawer = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // The fragment's root view is cast straight to ListView, so its layout root must be
            // the list.
            if (f instanceof NavigationDrawerFragment) drawer = (ListView) f.getView();
        }
        assertEquals(OnlineServicesActivity.class.getName(), click(main, drawer, "Online services").getComponent().getClassName());
        assertEquals(ProVersionActivity.class.getName(), click(main, drawer, "Pro version").getComponent().getClassName());
        assertEquals(FacebookInfoActivity.class.getName(), click(main, drawer, "Facebook page").getComponent().getClassName());
        assertEquals(AboutActivity.class.getName(), click(main, drawer, "About").getComponent().getClassName());
        Intent guide = click(main, drawer, "User guide");
        // The guide is a view intent, and its data must equal the other_faq_website string.
        assertEquals(Intent.ACTION_VIEW, guide.getAction());
        assertEquals(main.getString(R.string.other_faq_website), guide.getDataString());
    }

    /**
     * Builds each row through the adapter, matches textViewTitle exactly, clicks that row and runs
     * pending work. It returns the intent Robolectric recorded next, which is null if nothing was
     * started. A missing title fails the test.
     */
    private static Intent click(MainActivity main, ListView drawer, String title) {
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            android.view.View row = drawer.getAdapter().getView(i, null, drawer);
            if (title.equals(((TextView) row.findViewById(R.id.textViewTitle)).getText().toString())) {
                drawer.performItemClick(row, i, i);
                TestApp.idle();
                return Shadows.shadowOf(main).getNextStartedActivity();
            }
        }
        throw new AssertionError("no row " + title);
    }
}
