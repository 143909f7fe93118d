/*
 * Supplies the tab adapter for the waypoint list screen: a fixed two-page FragmentPagerAdapter
 * that titles each tab and creates a new list fragment for its position. Position 0 is the opened
 * list and position 1 is the trackbook list, in the same order in both getPageTitle and getItem.
 */
package com.velsarel.android.app.gpxviewer.activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.fragment.WaypointListOpenedFragment;
import com.velsarel.android.app.gpxviewer.fragment.WaypointListTrackbookFragment;

/**
 * A base class which is used by {@link WaypointListActivity}
 */
public class WaypointListBaseActivity extends AppCompatActivity {

    // ======================== INTERNAL CLASS =========================

    /**
     * Implements a custom {@link FragmentPagerAdapter} which instantiates the fragment
     * shown in the corresponding tab.
     */
    protected class CustomPagerAdapter extends FragmentPagerAdapter {

        public CustomPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Fixed at two, so getPageTitle and getItem only need to handle positions 0 and 1.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.waypoints_list_tab_opened);
                case 1:
                    return getString(R.string.waypoints_list_tab_trackbook);
                default:
                    return "";
            }
        }

        /**
         * FragmentPagerAdapter calls this only when no fragment exists yet for the position.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new WaypointListOpenedFragment();
                case 1:
                    return new WaypointListTrackbookFragment();
                default:
                    // Not reached through the pager, since getCount limits positions to 0 and 1.
                    return null;
            }
        }
    }
}
