/*
 * Supplies the pager adapter for the track list screen: a fixed two pages, with the opened-tracks
 * fragment at position 0 and the trackbook fragment at position 1, each titled from a string
 * resource. Because the adapter is a non-static inner class, getPageTitle can call getString on
 * the enclosing activity.
 */
package com.velsarel.android.app.gpxviewer.activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.fragment.TrackListOpenedFragment;
import com.velsarel.android.app.gpxviewer.fragment.TrackListTrackbookFragment;

/**
 * Activity for displaying a list of opened tracks or tracks in the trackbook.
 *
 */
public class TrackListBaseActivity extends AppCompatActivity {
    /* ************************************************ INNER CLASS ************************************************ */

    protected class CustomPagerAdapter extends FragmentStatePagerAdapter {

        /* *********** CONSTRUCTOR *********** */

        public CustomPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /* *********** PUBLIC METHODS *********** */

        @Override
        public int getCount() {
            // This count must match the cases in getItem and getPageTitle; any other position
            // yields null or an empty title.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            switch(position) {
                case 0:
                    // Each call creates a fresh fragment instance rather than reusing an existing
                    // one.
                    return new TrackListOpenedFragment();
                case 1:
                    return new TrackListTrackbookFragment();
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch(position) {
                case 0:
                    return getString(R.string.tracks_routes_list_tab_opened);
                case 1:
                    return getString(R.string.tracks_routes_list_tab_trackbook);
                default:
                    return "";
            }
        }
    }
}
