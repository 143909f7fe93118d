/*
 * Builds the about screen under Robolectric after a quiet start and walks its tabs in order. Each
 * tab is selected and its page fragment must already have a view before the next tab is checked.
 * The titles are then compared in order, and a click on the website value of the first page must
 * start a view intent for the website string.
 */
package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.tabs.TabLayout;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.TestApp;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The about screen's six tabs, and a link on the first one. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Test
    public void showsSixTabsAndALinkOpensTheBrowser() {
        TestApp.quietStart();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TabLayout tabs = about.findViewById(R.id.tabLayoutTabs);
        ViewPager pager = about.findViewById(R.id.fragmentPagerAbout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
            tabs.getTabAt(i).select();
            TestApp.idle();
            // instantiateItem hands back the page fragment at position i; the tab title is the
            // failure message, so a page without a view names its tab.
            assertNotNull(titles.get(i), ((Fragment) pager.getAdapter().instantiateItem(pager, i)).getView());
        }
        assertEquals(List.of("About", "Changes", "Support", "Thanks", "Third parties", "EULA"), titles);

        tabs.getTabAt(0).select();
        // Selecting the first tab again and idling brings its page back before its website view is
        // looked up and clicked.
        TestApp.idle();
        ((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView().findViewById(R.id.textViewWebsiteValue).performClick();
        // The shadow records the intent the click started, so no browser has to run.
        Intent link = Shadows.shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(about.getString(R.string.other_website), link.getDataString());
    }
}
