/*
 * Shows two tabbed pages of track lists under a toolbar and remembers which tab was chosen last in
 * the shared AppSettings singleton. onCreate connects the adapter to the pager and the tab layout
 * to the pager, then selects the stored tab before it registers its own listener, so the restore
 * does not go through the code that writes the setting. An accepted result for request 1004 is
 * forwarded to this activity's caller and the list closes. Back, the home button and that
 * forwarding all end in finish(), and onPause persists app state.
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

import com.google.android.material.tabs.TabLayout.OnTabSelectedListener;

/**
 * Activity displaying the list of opened tracks and the trackbook.
 *
 */
public class TrackListActivity extends TrackListBaseActivity {

    /* ************************************************ GLOBAL VARIABLES ************************************************ */

    private Toolbar                     mToolbarActionbar                           = null;
    /**
     * Root layout that receives window insets on newer Android versions; it stays null if the
     * layout lacks the view.
     */
    private LinearLayout                mLinearLayoutTrackList                      = null;

    protected TabLayout                 mTabLayout                                  = null;
    protected ViewPager                 mPager                                      = null;
    /**
     * Adapter from TrackListBaseActivity that supplies the two pages; it must be set on the pager
     * before the tabs are built from it.
     */
    protected CustomPagerAdapter        mAdapter                                    = null;

    /* ************************************************* OVERRIDDEN METHODS ************************************************* */

    @Override
    public void attachBaseContext(Context context) {
        super.attachBaseContext(context);

        // The language is applied on every context attach and again in onConfigurationChanged, so
        // a rotation or locale change keeps the app's chosen language.
        MainApplication.setLanguage(this, context);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1004 is examined; a null intent or a non-OK result falls through to
        // super untouched.
        if (requestCode == 1004) {
            if (data != null) {
                if (resultCode == RESULT_OK) {
                    // The default of -1 matches none of the accepted actions, so an intent without
                    // the extra leaves the list open.
                    int requestType = data.getIntExtra("EXTRA_ACTION", -1);

                    // pass the chosen action back to the caller and close the list
                    if ((requestType == 100) ||
                        (requestType == 0) ||
                        (requestType == 1)) {
                        // The received intent is passed on as it is, so the caller gets the same
                        // extras.
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }
            }
        }

        // Reached on every path, including after finish().
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (getSupportActionBar() != null) {
            // Only portrait with gesture navigation takes the first branch; landscape, and
            // portrait with button navigation, share the other call.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (Util.isGestureNavigationEnabled(this)) {
                    getSupportActionBar().show();
                }
                else {
                    getSupportActionBar().hide();
                }
            }
            else {
                getSupportActionBar().hide();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        MainApplication.setLanguage(this, getBaseContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set app theme
        setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));

        setContentView(R.layout.activity_track_list);

        // handle backpress via onBackPressedDispatcher
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });

        mToolbarActionbar = findViewById(R.id.toolbarActionbar);
        setSupportActionBar(mToolbarActionbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Called after setSupportActionBar so that the installed toolbar is the one refreshed.
        Util.refreshAppCompatActivityLabel(this);

        // setting padding for cutouts on Android 15 and newer
        mLinearLayoutTrackList = findViewById(R.id.linearLayoutTrackList);

        // Insets are applied only when the layout exists and the device runs VANILLA_ICE_CREAM or
        // later.
        if (mLinearLayoutTrackList != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                Util.setWindowInsets(mLinearLayoutTrackList);
            }
        }

        mAdapter = new CustomPagerAdapter(getSupportFragmentManager());
        mPager = findViewById(R.id.listPager);
        mPager.setAdapter(mAdapter);
        mTabLayout = findViewById(R.id.tabLayoutTabs);
        // setupWithViewPager creates one tab per adapter page, labelled from getPageTitle.
        mTabLayout.setupWithViewPager(mPager);

        TabLayout.Tab tab = mTabLayout.getTabAt(AppSettings.getInstance().mTrackListActivitySelectedTab);
        // If no tab comes back for the saved index, the pager's default page stays selected.
        if (tab != null) {
            tab.select();
        }

        mTabLayout.addOnTabSelectedListener(new OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab pTab) {
                // The same value moves the pager and is stored, so the next launch reopens on that
                // page.
                mPager.setCurrentItem(pTab.getPosition());

                AppSettings.getInstance().mTrackListActivitySelectedTab = pTab.getPosition();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab pTab) {
                // do nothing
            }

            @Override
            public void onTabReselected(TabLayout.Tab pTab) {
                // do nothing
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem pMenuItem) {
        if (pMenuItem.getItemId() == android.R.id.home) {
            // The home arrow closes the screen in the same way as back.
            finish();

            return true;
        }
        else {
            return super.onOptionsItemSelected(pMenuItem);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause, so changes made on either page persist even if the activity is
        // then destroyed.
        AppState.getInstance().saveState();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Window mode is re-applied on each resume, since it may have changed while another screen
        // was shown.
        Util.setWindowMode(this);
    }
}
