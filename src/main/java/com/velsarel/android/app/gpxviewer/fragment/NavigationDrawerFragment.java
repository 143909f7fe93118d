/*
 * Builds the app's side navigation drawer: a ListView of menu rows, each keyed by a string
 * resource id, tied to the activity's DrawerLayout and toolbar. The activity must call setUp with
 * its toolbar after the view exists, because setUp finds the drawer container and layout in the
 * activity and creates the DrawerToggle. Until then the drawer fields are null and open or close
 * requests are ignored. Row clicks go through selectItem, which calls c on the layout and passes
 * the row and position to the activity if it implements OnNavigationDrawerListener. The inner
 * adapter restyles every row from AppState and AppSettings each time it is drawn, so refreshItems
 * or an options-menu rebuild brings the rows up to date.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.activity.MainActivity;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;

import androidx.appcompat.app.ActionBarDrawerToggle;

/**
 * Navigation drawer fragment
 */
public class NavigationDrawerFragment extends NavigationDrawerBaseFragment {

    /**
     * Set in onAttach only when the host activity implements the interface and cleared in
     * onDetach; while null, clicks are not reported.
     */
    private OnNavigationDrawerListener mOnNavigationDrawerListener = null;
    /**
     * Created in setUp and null before then, which onConfigurationChanged checks for.
     */
    private ActionBarDrawerToggle               mDrawerToggle               = null;
    /**
     * Activity view with id navigationDrawer, found in setUp and passed to every DrawerLayout
     * call.
     */
    private View                       mFragmentContainerView      = null;
    private DrawerLayout               mDrawerLayout               = null;
    private NavigationDrawerAdapter    mNavigationDrawerAdapter    = null;
    private ListView                   mDrawerListView             = null;

    /**
     * Interface for activity to handle selected item
     */
    public interface OnNavigationDrawerListener {
        /**
         * Call when menu item selected
         * @param row Row view
         * @param position Position of menu item
         */
        void onNavigationDrawerItemSelected(View row, int position);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Turns on onCreateOptionsMenu callbacks for this fragment, which the row refresh there
        // depends on.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement OnNavigationDrawerListener is tolerated: the failed cast
        // leaves the listener null instead of throwing, so selections are just not passed on.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;

            try {
                mOnNavigationDrawerListener = (OnNavigationDrawerListener) activity;
            } catch (ClassCastException e) {
                mOnNavigationDrawerListener = null;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Passed on so the toggle can follow the new configuration; skipped if setUp has not run
        // yet.
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Every options-menu rebuild, which the drawer callbacks in setUp trigger through
        // invalidateOptionsMenu, also redraws the rows so their colors and enabled state follow
        // the current settings and loaded data.
        if (mNavigationDrawerAdapter != null) {
            mNavigationDrawerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root is the ListView itself; attachToRoot is false because the returned
        // view is added to the container by the framework.
        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast holds because getView hands out every row as the RelativeLayout root of
                // row_navigation_drawer.
                selectItem((RelativeLayout) view, position);
            }
        });

        // Items are the string resource ids from getMenuItemsResIds; each id is both the row's
        // title and, through the tag set in getView, the key that getChildListView searches for.
        mNavigationDrawerAdapter = new NavigationDrawerAdapter(getActivity(),
            R.layout.row_navigation_drawer,
            R.id.textViewTitle,
            getMenuItemsResIds());

        mDrawerListView.setAdapter(mNavigationDrawerAdapter);

        // Posted so it runs after the current pass, by which time setUp is expected to have filled
        // mDrawerLayout and mFragmentContainerView; if it has not, the null check skips the call.
        if (shouldOpenNavigationDrawerAtStartup(getActivity().getIntent())) {
            mDrawerListView.post(new Runnable() {
                public void run() {
                    if (mDrawerLayout != null && mFragmentContainerView != null) {
                        mDrawerLayout.openDrawer(mFragmentContainerView);
                    }
                }
            });
        }

        return mDrawerListView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Drops the activity reference so no selection callback reaches the activity after detach.
        mOnNavigationDrawerListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the first chance at the item; anything it does not consume goes to the
        // default handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Close navigation drawer
     */
    public void closeDrawer() {
        // As in openDrawer, nothing is posted before setUp has run, and the call is queued on the
        // list rather than run at once.
        if (mDrawerLayout != null && mFragmentContainerView != null) {
            mDrawerListView.post(new Runnable() {
                public void run() {
                    mDrawerLayout.closeDrawer(mFragmentContainerView, true);
                }
            });
        }
    }

    /**
     * Return a ListView child item with specific tag
     * @param tag Tag of view (menu item title resource identifier)
     * @return View
     */
    public View getChildListView(int tag) {
        // Only rows that currently exist as ListView children are scanned, so a row that is not
        // laid out gives null, as does a missing list.
        View view = null;

        if (mDrawerListView != null) {
            for (int i = 0; i < mDrawerListView.getChildCount(); i++) {
                View tmpView = mDrawerListView.getChildAt(i);

                if (tmpView != null) {
                    if (tmpView.getTag() instanceof Integer) {
                        // Tags are set in getView to the row's title resource id, so passing
                        // R.string.main_activity_menu_settings finds the settings row.
                        if ((Integer) tmpView.getTag() == tag) {
                            view = tmpView;
                            break;
                        }
                    }
                }
            }
        }

        return view;
    }

    /**
     * Return if is navigation drawer open
     * @return Is open?
     */
    public boolean isDrawerOpen() {
        // Always false before setUp; otherwise the result comes from DrawerLayout.l applied to the
        // container view.
        return (mDrawerLayout != null) && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Open navigation drawer
     */
    public void openDrawer() {
        if (mDrawerLayout != null && mFragmentContainerView != null) {
            mDrawerListView.post(new Runnable() {
                public void run() {
                    mDrawerLayout.openDrawer(mFragmentContainerView);
                }
            });
        }
    }

    /**
     * Refresh menu items in adapter
     */
    public void refreshItems() {
        // Rebinds the rows through getView, which reads the track and waypoint counts and the
        // toggle settings again.
        if (mNavigationDrawerAdapter != null) {
            mNavigationDrawerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Set top margin
     * @param margin Margin in pixels
     */
    public void setMargin(int margin) {
        // Needs onCreateView to have run and the list to sit in a DrawerLayout, since its layout
        // params are cast to DrawerLayout.LayoutParams.
        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) mDrawerListView.getLayoutParams();

        params.topMargin = margin;
        mDrawerListView.setLayoutParams(params);
    }

    /**
     * Set up navigation drawer in layout
     * @param toolbarView Toolbar
     */
    public void setUp(Toolbar toolbarView) {
        // Both views come from the activity's layout, so setUp must be called once the activity's
        // content contains navigationDrawer and drawerLayout.
        mFragmentContainerView = getActivity().findViewById(R.id.navigationDrawer);
        mDrawerLayout          = (DrawerLayout) getActivity().findViewById(R.id.drawerLayout);

        mDrawerToggle = new ActionBarDrawerToggle(
            getActivity(),
            mDrawerLayout,
            toolbarView,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                // Callbacks may still come after the fragment is removed; then only the toggle's
                // own handling runs and the activity is not touched.
                if (!isAdded()) {
                    return;
                }

                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                if (!isAdded()) {
                    return;
                }

                // Rebuilding the options menu also leads to onCreateOptionsMenu, which redraws the
                // rows.
                getActivity().invalidateOptionsMenu();

                // Allow camera updates again
                if (getActivity() instanceof MainActivity) {
                    // The setter is called only when the flag is currently false, so an opening
                    // drawer always leaves it true.
                    boolean canUpdateCameraExt = ((MainActivity) getActivity()).getCanUpdateCameraExt();

                    if (!canUpdateCameraExt) {
                        ((MainActivity) getActivity()).setCanUpdateCameraExt(true);
                    }
                }
            }
        };

        // syncState is posted so it runs on a later pass of the main thread, after the rest of
        // setUp has finished.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
    }

    /**
     * Select this drawer option and close drawer
     * @param row Row view
     * @param position Position of menu item
     */
    private void selectItem(RelativeLayout row, int position) {
        // Rows the adapter disabled, such as the tracks info row with no tracks loaded, ignore
        // clicks fully: no call on the layout and no callback.
        if (row.isEnabled()) {
            if (mDrawerLayout != null) {
                // Runs before the listener, so the layout call is made before the activity reacts
                // to the choice.
                mDrawerLayout.closeDrawer(mFragmentContainerView, true);
            }

            if (mOnNavigationDrawerListener != null) {
                mOnNavigationDrawerListener.onNavigationDrawerItemSelected(row, position);
            }
        }
    }

    /**
     * An adapter that shows all menu items
     */
    private class NavigationDrawerAdapter extends NavigationDrawerBaseAdapter {

        /**
         * Constructor
         * @param context Activity context
         * @param resourceItem Resource of the list item view
         * @param textViewItemResourceId Text view item
         * @param data Array of menu item titles resource identifiers
         */
        public NavigationDrawerAdapter(Context context, int resourceItem, int textViewItemResourceId, Integer[] data) {
            super(context, resourceItem, textViewItemResourceId, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The row comes from the base adapter, possibly reused from convertView; everything
            // below restyles it.
            View row = super.getView(position, convertView, parent);

            ImageView     imageView     = (ImageView)     row.findViewById(R.id.imageViewImage);
            TextView      textView      = (TextView)      row.findViewById(R.id.textViewTitle);
            ImageView     bottomDivider = (ImageView)     row.findViewById(R.id.imageViewBottomDivider);
            RelativeLayout rowLayout    = (RelativeLayout) row;

            // The shown title is copied to the content description so accessibility services read
            // the same text.
            CharSequence title = textView.getText();
            textView.setContentDescription(title);

            // Each branch sets image, colors, enabled state and divider because rows are reused;
            // an id that matches no branch keeps whatever the reused row had.
            int resId = (int) getItem(position);
            rowLayout.setTag(resId);

            // The color named disabled marks ordinary active rows here; the enabled color is kept
            // for settings that are switched on.
            if (resId == R.string.main_activity_menu_open_files) {
                imageView.setColorFilter(mColorMenuItemDisabled);
                imageView.setImageResource(2131231588);
                textView.setTextColor(mColorMenuItemDisabled);

                rowLayout.setEnabled(true);
                bottomDivider.setVisibility(View.GONE);
            } else if (resId == R.string.main_activity_menu_trackbook) {
                imageView.setColorFilter(mColorMenuItemDisabled);
                textView.setTextColor(mColorMenuItemDisabled);

                imageView.setImageResource(2131231611);

                rowLayout.setEnabled(true);
                bottomDivider.setVisibility(View.GONE);
            } else if (resId == R.string.main_activity_menu_tracks_routes_info) {
                // This row depends on loaded data: with 0 tracks it gets the unavailable color and
                // setEnabled(false), which makes selectItem ignore clicks on it; with 1 or more it
                // is clickable.
                int tracksCount = AppState.getInstance().getAllTracksFiles().getTracksCount();

                if (tracksCount > 0) {
                    imageView.setColorFilter(mColorMenuItemDisabled);
                    textView.setTextColor(mColorMenuItemDisabled);

                    rowLayout.setEnabled(true);
                } else {
                    imageView.setColorFilter(mColorMenuItemUnavailable);
                    textView.setTextColor(mColorMenuItemUnavailable);

                    rowLayout.setEnabled(false);
                }

                imageView.setImageResource(2131231613);
                bottomDivider.setVisibility(View.GONE);
            } else if (resId == R.string.main_activity_menu_waypoints_info) {
                int waypointsCount = AppState.getInstance().getAllTracksFiles().getWaypointsCount();

                if (waypointsCount > 0) {
                    imageView.setColorFilter(mColorMenuItemDisabled);
                    textView.setTextColor(mColorMenuItemDisabled);

                    rowLayout.setEnabled(true);
                } else {
                    imageView.setColorFilter(mColorMenuItemUnavailable);
                    textView.setTextColor(mColorMenuItemUnavailable);

                    rowLayout.setEnabled(false);
                }

                imageView.setImageResource(2131231617);
                // The divider is shown only under the waypoints info, waypoints and settings rows,
                // and hidden everywhere else.
                bottomDivider.setVisibility(View.VISIBLE);
            } else if (resId == R.string.main_activity_menu_follow_gps) {
                // Toggle rows: mFollowGPSPosition true gives the enabled color, false the ordinary
                // one, and the row stays clickable either way.
                if (AppSettings.getInstance().mFollowGPSPosition) {
                    imageView.setColorFilter(mColorMenuItemEnabled);
                    textView.setTextColor(mColorMenuItemEnabled);
                } else {
                    imageView.setColorFilter(mColorMenuItemDisabled);
                    textView.setTextColor(mColorMenuItemDisabled);
                }

                imageView.setImageResource(2131231577);

                rowLayout.setEnabled(true);
                bottomDivider.setVisibility(View.GONE);
            } else if (resId == R.string.main_activity_menu_rotate_map) {
                if (AppSettings.getInstance().mRotateMap) {
                    imageView.setColorFilter(mColorMenuItemEnabled);
                    textView.setTextColor(mColorMenuItemEnabled);
                } else {
                    imageView.setColorFilter(mColorMenuItemDisabled);
                    textView.setTextColor(mColorMenuItemDisabled);
                }

                imageView.setImageResource(2131231599);

                rowLayout.setEnabled(true);
                bottomDivider.setVisibility(View.GONE);
            } else if (resId == R.string.main_activity_menu_waypoints) {
                if (AppSettings.getInstance().mShowWaypoints) {
                    imageView.setColorFilter(mColorMenuItemEnabled);
                    textView.setTextColor(mColorMenuItemEnabled);
                } else {
                    imageView.setColorFilter(mColorMenuItemDisabled);
                    textView.setTextColor(mColorMenuItemDisabled);
                }

                imageView.setImageResource(2131231616);

                rowLayout.setEnabled(true);
                bottomDivider.setVisibility(View.VISIBLE);
            } else if (resId == R.string.main_activity_menu_settings) {
                imageView.setColorFilter(mColorMenuItemDisabled);
                imageView.setImageResource(2131231607);
                textView.setTextColor(mColorMenuItemDisabled);

                rowLayout.setEnabled(true);
                bottomDivider.setVisibility(View.VISIBLE);
            } else if (resId == R.string.other_online_services_name) {
                // Unlike the other toggle rows, this state is read from AppState rather than
                // AppSettings.
                if (AppState.getInstance().mOnlineServices) {
                    imageView.setColorFilter(mColorMenuItemEnabled);
                    textView.setTextColor(mColorMenuItemEnabled);
                } else {
                    imageView.setColorFilter(mColorMenuItemDisabled);
                    textView.setTextColor(mColorMenuItemDisabled);
                }

                imageView.setImageResource(2131231587);

                rowLayout.setEnabled(true);
                bottomDivider.setVisibility(View.GONE);
            } else if (resId == R.string.main_activity_menu_user_guide) {
                imageView.setColorFilter(mColorMenuItemDisabled);
                imageView.setImageResource(2131231615);
                textView.setTextColor(mColorMenuItemDisabled);

                rowLayout.setEnabled(true);
                bottomDivider.setVisibility(View.GONE);
            } else if (resId == R.string.main_activity_menu_about) {
                imageView.setColorFilter(mColorMenuItemDisabled);
                imageView.setImageResource(2131231570);
                textView.setTextColor(mColorMenuItemDisabled);

                rowLayout.setEnabled(true);
                bottomDivider.setVisibility(View.GONE);
            }

            return row;
        }
    }
}
