/*
 * Shows the opened and trackbook waypoint lists as two tabs over a ViewPager fed by the base
 * class's CustomPagerAdapter. The selected tab is stored in AppSettings, reselected on creation
 * and updated on every change. App state is saved whenever the screen pauses. When a started
 * screen returns request 1006 with one of three actions, this list passes that result to its own
 * caller and closes.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Util;

/**
 * An activity which shows the opened and the trackbook waypoint lists in tabs.
 */
public class WaypointListActivity extends WaypointListBaseActivity {

    // Views
    private Toolbar mToolbarActionbar = null;
    private LinearLayout mLinearLayoutWaypointList = null;

    protected TabLayout mTabLayout = null;
    protected ViewPager mPager = null;
    protected CustomPagerAdapter mAdapter = null;

    // ================= OVERRIDDEN METHODS =================

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);

        MainApplication.setLanguage(this, newBase);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so that the inflated views use it.
        setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));
        setContentView(R.layout.activity_waypoint_list);

        // Handle phone back button
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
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

        mLinearLayoutWaypointList = findViewById(R.id.linearLayoutWaypointList);

        if (mLinearLayoutWaypointList != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                Util.setWindowInsets(mLinearLayoutWaypointList);
            }
        }

        mAdapter = new CustomPagerAdapter(getSupportFragmentManager());
        mPager = findViewById(R.id.listPager);
        mPager.setAdapter(mAdapter);

        mTabLayout = findViewById(R.id.tabLayoutTabs);
        // One tab per adapter page is created here, titled by getPageTitle, so the tabs exist only
        // after this call.
        mTabLayout.setupWithViewPager(mPager);

        // Restore the last selected tab
        TabLayout.Tab selectedTab = mTabLayout.getTabAt(
                AppSettings.getInstance().mWaypointListActivitySelectedTab);

        // getTabAt gives null for a stored index outside 0..1, and then no tab is explicitly
        // selected.
        if (selectedTab != null) {
            selectedTab.select();
        }

        // The listener is added after the restore, so the restoring select() does not pass through
        // it. Later choices move the pager and store the tab position.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mPager.setCurrentItem(tab.getPosition());
                AppSettings.getInstance().mWaypointListActivitySelectedTab =
                        tab.getPosition();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (getSupportActionBar() != null) {
            // The action bar is shown only in portrait with gesture navigation on; otherwise it is
            // hidden.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT &&
                    Util.isGestureNavigationEnabled(this)) {
                getSupportActionBar().show();
            } else {
                getSupportActionBar().hide();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the shared state each time the screen leaves the foreground.
        AppState.getInstance().saveState();
    }

    @Override
    public void onResume() {
        super.onResume();

        Util.setWindowMode(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reapplies the chosen language to the base context after a configuration change.
        MainApplication.setLanguage(this, getBaseContext());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if(id == android.R.id.home) {
            // Response to action bar up navigation
            finish();

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 1006 is handled here; every other result only reaches super.
        if (requestCode == 1006) {
            if (data != null && resultCode == RESULT_OK) {
                // Defaults to -1 when the extra is absent, which matches none of the forwarded
                // actions.
                int intentAction = data.getIntExtra("EXTRA_ACTION", -1);

                // Pass these actions on to the caller and close the list
                if (intentAction == 100 || intentAction == 0 || intentAction == 1) {

                    // The returned Intent is handed on unchanged to this activity's caller.
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        }

        // super runs for every result, including ones that were forwarded.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
