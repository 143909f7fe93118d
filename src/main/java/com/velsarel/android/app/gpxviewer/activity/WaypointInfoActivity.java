/*
 * Shows the details of one waypoint per pager page, taking all waypoints from the shared track
 * files held in AppState. The base class drives the pager through the overridden hooks. getCount,
 * getIndex and getPosition map between pager positions and global waypoint indexes, and
 * getNewFragment builds a page fragment that carries both. setCurrent and getCurrent keep the
 * selected waypoint in AppState, so a later start and getNext/getPrev work from it. Icon and file
 * picker results arrive through the two completion callbacks and go either to the current page's
 * fragment or to AppSettings, whose success callback refreshes that page's icon.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.fragment.FileBrowserBaseFragment;
import com.velsarel.android.app.gpxviewer.fragment.ImageBrowserBaseFragment;
import com.velsarel.android.app.gpxviewer.fragment.WaypointInfoFragment;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity which shows information about single waypoints, one per page
 * of a pager.
 */
public class WaypointInfoActivity extends InfoBaseActivity implements
        FileBrowserBaseFragment.OnCompleteListener, ImageBrowserBaseFragment.OnCompleteListener {
    // Extras
    public static final String EXTRA_SHOW_WAYPOINT = "EXTRA_SHOW_WAYPOINT";

    // Views
    private Toolbar mToolbarActionbar = null;
    private LinearLayout mLinearLayoutWaypointInfo = null;

    // Listeners
    private AppSettings.OnSuccessWaypointListener mOnSuccessWaypointListener =
            new AppSettings.OnSuccessWaypointListener() {
                // The iconFile argument is ignored. The fragment of the page on screen now is
                // looked up by tag and redraws its icon, so other pages are not refreshed here.
                @Override
                public void onSuccess(String iconFile) {
                    // Tag under which the pager adapter registers the current page fragment
                    Fragment f = getSupportFragmentManager().findFragmentByTag(
                            new StringBuilder("android:switcher:")
                                    .append(R.id.infoPager)
                                    .append(":")
                                    .append(mPager.getCurrentItem())
                                    .toString());

                    // f is null when the current page's fragment does not exist. The cast relies
                    // on every infoPager page being a WaypointInfoFragment, as getNewFragment
                    // creates.
                    if (f != null) {
                        ((WaypointInfoFragment) f).updateIcon();
                    }
                }
            };

    // ========================= OVERRIDDEN METHODS =========================

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);

        // Applies the app's chosen language once the base context is attached.
        MainApplication.setLanguage(this, newBase);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so that the inflated views pick it up.
        setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));
        setContentView(R.layout.activity_waypoint_info);

        // Handle phone back button
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back closes the screen directly, without any page navigation.
                finish();
            }
        });

        mToolbarActionbar = findViewById(R.id.toolbarActionbar);
        setSupportActionBar(mToolbarActionbar);

        // Enable up navigation button
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Util.refreshAppCompatActivityLabel(this);

        mLinearLayoutWaypointInfo = findViewById(R.id.linearLayoutWaypointInfo);

        if (mLinearLayoutWaypointInfo != null) {
            // Insets are applied only from Android 15 (API 35) on, where edge-to-edge display is
            // enforced.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                Util.setWindowInsets(mLinearLayoutWaypointInfo);
            }
        }

        // Runs before the mPager calls below.
        setUp();

        // The extra holds the index in string form; newIndex is checked for null before use.
        GlobalTracksFilesIndex newIndex = GlobalTracksFilesIndex.fromString(
                getIntent().getStringExtra(EXTRA_SHOW_WAYPOINT));

        TracksFiles filesList = AppState.getInstance().getAllTracksFiles();
        GlobalTracksFilesIndex lastWaypointIndex =
                AppState.getInstance().mWaypointInfoActivity.mCurrent;

        // The index from the intent wins only if it still resolves to a loaded waypoint. Otherwise
        // the remembered one is tried, then the first; for example, a stale index from the intent
        // falls through to the last viewed waypoint.
        if (newIndex != null && filesList.getWaypoint(newIndex) != null) {
            // Go to new waypoint from intent

            mPager.setCurrentItem(getPosition(newIndex));
            // The pager is moved first, then selectPage receives the same index.
            selectPage(newIndex);
        } else if (filesList.getWaypoint(lastWaypointIndex) != null) {
            // Go to last waypoint

            mPager.setCurrentItem(getPosition(lastWaypointIndex));
            selectPage(lastWaypointIndex);
        } else {
            // Go to first waypoint

            selectPage(getFirst());
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (getSupportActionBar() != null) {
            // The action bar is shown only when gesture navigation is on.
            if (Util.isGestureNavigationEnabled(this)) {
                getSupportActionBar().show();
            } else {
                getSupportActionBar().hide();
            }
        }
    }

    @Override
    public void onFileBrowserBaseComplete(ArrayList<String> selectedItems, Bundle args) {
        // An empty selection or missing args ends the method with no action.
        if (selectedItems.size() > 0 && args != null) {
            String directoryValue = args.getString("ARG_DIRECTORY");

            // Picks from the map screenshots directory go to the waypoint page on screen. Any
            // other file pick is treated as a new waypoint icon.
            if (directoryValue != null &&
                    directoryValue.equals("VALUE_ARG_DIRECTORY_MAP_SCREENSHOTS") &&
                    selectedItems.get(0) != null) {
                // Pass the result to the waypoint fragment on the current page
                List<Fragment> fragments = getSupportFragmentManager().getFragments();

                // A page is matched by comparing the ARG_FRAGMENT_POSITION set in getNewFragment
                // with the pager's current item. Fragments without arguments, or of other types,
                // are skipped.
                for(Fragment f : fragments) {
                    if (f.getArguments() != null) {

                        if (f instanceof WaypointInfoFragment) {
                            if (f.getArguments().getInt("ARG_FRAGMENT_POSITION") ==
                                    mPager.getCurrentItem()) {

                                ((WaypointInfoFragment) f).onFileBrowserBaseComplete(
                                        selectedItems, args);
                            }
                        }
                    }
                }
            } else {
                AppSettings.getInstance().setWaypointIcon(
                        selectedItems, args, mOnSuccessWaypointListener);
            }
        }
    }

    @Override
    public void onImageBrowserBaseComplete(ArrayList<String> selectedItems, Bundle args) {
        if (selectedItems.size() > 0 && args != null) {
            // Image picks always set a waypoint icon, and the listener then refreshes the current
            // page.
            AppSettings.getInstance().setWaypointIcon(
                    selectedItems, args, mOnSuccessWaypointListener);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Response to action bar up navigation
            finish();

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    // ========================= INFO BASE METHODS =========================

    @Override
    public GlobalTracksFilesIndex getFirst() {
        return AppState.getInstance().getAllTracksFiles().getWaypointFirstIndex();
    }

    @Override
    public GlobalTracksFilesIndex getLast() {
        return AppState.getInstance().getAllTracksFiles().getWaypointLastIndex();
    }

    @Override
    public Fragment getNewFragment(int position) {
        // A position with no waypoint gives a null index, which is stored as a null ARG_INDEX
        // string.
        GlobalTracksFilesIndex index = getIndex(position);

        Bundle arguments = new Bundle();
        arguments.putString("ARG_INDEX", index != null ? index.toString() : null);
        // The position is stored so that onFileBrowserBaseComplete can find the fragment of the
        // page on screen.
        arguments.putInt("ARG_FRAGMENT_POSITION", position);

        Fragment fragment = new WaypointInfoFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public int getCount() {
        return AppState.getInstance().getAllTracksFiles().getWaypointsCount();
    }

    @Override
    public void setCurrent(GlobalTracksFilesIndex index) {
        // Kept in AppState rather than in the activity, so onCreate can restore it and
        // getNext/getPrev step from it.
        AppState.getInstance().mWaypointInfoActivity.mCurrent = index;
    }

    @Override
    public String getTitle(GlobalTracksFilesIndex index) {
        Waypoint waypoint = AppState.getInstance().getAllTracksFiles().getWaypoint(index);

        if (waypoint != null) {
            // A waypoint with an empty name gets the not-available text. An index with no waypoint
            // gives an empty title.
            if (!waypoint.mName.equals("") && !waypoint.mName.equals("")) {
                return waypoint.mName;
            } else {
                return getString(R.string.other_not_available);
            }
        } else {
            return "";
        }
    }

    @Override
    public GlobalTracksFilesIndex getNext() {
        GlobalTracksFilesIndex currentIndex =
                AppState.getInstance().mWaypointInfoActivity.mCurrent;

        if (currentIndex != null) {
            // Returns null when no waypoint is current; otherwise the track files compute the
            // neighbour of the stored index.
            return AppState.getInstance().getAllTracksFiles().getWaypointNextIndex(currentIndex);
        } else {
            return null;
        }
    }

    @Override
    public GlobalTracksFilesIndex getPrev() {
        GlobalTracksFilesIndex currentIndex =
                AppState.getInstance().mWaypointInfoActivity.mCurrent;

        if (currentIndex != null) {
            return AppState.getInstance().getAllTracksFiles().getWaypointPrevIndex(currentIndex);
        } else {
            return null;
        }
    }

    @Override
    public int getPosition(GlobalTracksFilesIndex index) {
        return AppState.getInstance().getAllTracksFiles().getWaypointPosition(index);
    }

    @Override
    public GlobalTracksFilesIndex getCurrent() {
        return AppState.getInstance().mWaypointInfoActivity.mCurrent;
    }

    @Override
    public String getNothingToShowText() {
        return getString(R.string.waypoints_info_no_waypoints_loaded);
    }

    @Override
    public boolean getVisible(GlobalTracksFilesIndex index) {
        // A waypoint counts as visible only if both it and its file's waypoints are visible. An
        // index that resolves to no waypoint is treated as visible.
        Waypoint waypoint = AppState.getInstance().getAllTracksFiles().getWaypoint(index);

        if (waypoint != null) {
            TracksFile file = AppState.getInstance().getAllTracksFiles()
                    .getTracksFileForWaypoint(waypoint);

            return waypoint.mVisible && file.mWaypointsVisible;
        } else {
            return true;
        }
    }

    @Override
    public GlobalTracksFilesIndex getIndex(int position) {
        return AppState.getInstance().getAllTracksFiles().getWaypointIndex(position);
    }

    /**
     * Waypoint pages use no bottom divider colour.
     */
    @Override
    public void setColorBottomDivider(GlobalTracksFilesIndex index) {
        // Do nothing
    }
}
