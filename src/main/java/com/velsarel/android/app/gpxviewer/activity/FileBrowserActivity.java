/*
 * Tabbed picker with a file browser page, a favorites page and a history page, each a fragment
 * served by a pager adapter and tied to a TabLayout. An optional EXTRA_SHOW_FILE_PATH from the
 * launching intent is passed to the file browser page and forces the first tab. Otherwise the tab
 * last chosen, kept in AppSettings, is restored, and every later selection is written back there.
 * A back press on the first tab is not handled here; it is queued as a local broadcast with action
 * BROADCAST_ACTION_BACK_PRESSED for registered receivers. On any other tab, back closes the
 * screen. The locale is forced when the context is attached and again on configuration changes.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserFilterType;
import com.velsarel.android.app.gpxviewer.fragment.FavoritesBrowserFragment;
import com.velsarel.android.app.gpxviewer.fragment.FileBrowserFragment;
import com.velsarel.android.app.gpxviewer.fragment.HistoryBrowserFragment;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import androidx.activity.OnBackPressedCallback;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class FileBrowserActivity extends AppCompatActivity
{
	public static final String BROADCAST_ACTION_BACK_PRESSED = "FILE_BROWSER_ACTION_BACK_PRESSED";

	public static final String EXTRA_DONT_CLOSE_OPENED_FILES = "EXTRA_DONT_CLOSE_OPENED_FILES";
	public static final String EXTRA_SHOW_FILE_PATH = "EXTRA_SHOW_FILE_PATH";
	public static final String EXTRA_FILE_PATHS = "EXTRA_FILE_PATHS";
	public static final String EXTRA_AUTH_USERNAME = "EXTRA_AUTH_USERNAME";
	public static final String EXTRA_AUTH_PASSWORD = "EXTRA_AUTH_PASSWORD";

	private LinearLayout mLinearLayoutFileBrowser = null;
	private TabLayout mTabLayout = null;
	private ViewPager mPager = null;
	private CustomPagerAdapter mAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String showFilePath = null;
		// Read before the layout is built because both the adapter and the initial tab depend on
		// it; with no intent, no extras or no key, it stays null.
		if (getIntent() != null && getIntent().getExtras() != null)
		{
			Bundle extras = getIntent().getExtras();
			if (extras.containsKey(EXTRA_SHOW_FILE_PATH))
				showFilePath = extras.getString(EXTRA_SHOW_FILE_PATH);
		}

		setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));
		setContentView(R.layout.activity_file_browser);

		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				// Back becomes a broadcast only on the first tab; on the favorites or history tab
				// it closes the screen.
				if (getTabLayout(FileBrowserActivity.this).getSelectedTabPosition() == 0) {
					// Deliver the back press as a local broadcast to the receivers registered for it
					Intent broadcastIntent = new Intent(FileBrowserActivity.BROADCAST_ACTION_BACK_PRESSED);
					LocalBroadcastManager.getInstance(FileBrowserActivity.this).sendBroadcast(broadcastIntent);
				} else {
					FileBrowserActivity.this.finish();
				}
			}
		});

		mLinearLayoutFileBrowser = findViewById(R.id.linearLayoutFileBrowser);
		if (mLinearLayoutFileBrowser != null && Build.VERSION.SDK_INT >= 35)
			Util.setWindowInsets(mLinearLayoutFileBrowser);

		mAdapter = new CustomPagerAdapter(getSupportFragmentManager(), showFilePath);
		mPager = findViewById(R.id.fragmentPagerFileBrowser);
		mPager.setAdapter(mAdapter);

		mTabLayout = findViewById(R.id.tabLayoutTabs);
		mTabLayout.setupWithViewPager(mPager);

		TabLayout.Tab tab;
		// A path to show takes precedence: with EXTRA_SHOW_FILE_PATH set and a saved tab of 2,
		// index 0 is looked up instead of 2.
		if (showFilePath != null)
			tab = mTabLayout.getTabAt(0);
		else
			tab = mTabLayout.getTabAt(AppSettings.getInstance().mFileBrowserActivitySelectedTab);

		if (tab != null)
			tab.select();

		// The listener is added only after the initial tab has been set up, so that set-up never
		// reaches it and cannot overwrite the saved tab; opening with a file path shows the first
		// tab yet keeps the stored index.
		mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				getPager(FileBrowserActivity.this).setCurrentItem(tab.getPosition());
				// Stored in AppSettings so that the next opening without a file path starts on
				// this tab.
				AppSettings.getInstance().mFileBrowserActivitySelectedTab = tab.getPosition();
			}
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {}
			@Override
			public void onTabReselected(TabLayout.Tab tab) {}
		});
	}

	@Override
	public void onPause()
	{
		super.onPause();
		AppState.getInstance().saveState();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Util.setWindowMode(this);
	}

	@Override
	public void attachBaseContext(Context baseContext)
	{
		super.attachBaseContext(baseContext);
		MainApplication.setLanguage(this, baseContext);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Reapplied here because the activity is not recreated for the configuration changes it
		// handles itself; setLanguage falls back to updating the resources if the override can no
		// longer be applied.
		MainApplication.setLanguage(this, getBaseContext());
	}

	/**
	 * Fixed three-page adapter whose positions 0 to 2 match the tab titles below, so getCount,
	 * getItem and getPageTitle must be changed together.
	 */
	private class CustomPagerAdapter extends FragmentStatePagerAdapter
	{
		private String mShowFilePath;

		private CustomPagerAdapter(FragmentManager fragmentManager, String showFilePath)
		{
			// Only the shown page is resumed, so a page refills in onResume when its reload flag was set on another page
			super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
			mShowFilePath = showFilePath;
		}

		@Override
		public int getCount()
		{
			return 3;
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0: {
					Bundle bundle = new Bundle();
					// Stores the enum ordinal, so reordering FileBrowserFilterType changes the
					// value this page receives.
					bundle.putInt("ARG_FILTER_TYPE", FileBrowserFilterType.TRACKS.ordinal());
					bundle.putBoolean("ARG_MULTISELECTION", true);
					// May be null when no path was passed in; the key is put either way.
					bundle.putString("ARG_SHOW_FILE_PATH", mShowFilePath);
					// The home directory is read from AppSettings each time the page fragment is
					// created, so a later change to the tracks folder shows up in new fragments.
					bundle.putString("ARG_HOME_DIRECTORY", AppSettings.getInstance().mTracksDir);

					Fragment fragment = new FileBrowserFragment();
					fragment.setArguments(bundle);
					return fragment;
				}
				case 1: {
					FavoritesBrowserFragment fragment = new FavoritesBrowserFragment();
					return fragment;
				}
				case 2: {
					HistoryBrowserFragment fragment = new HistoryBrowserFragment();
					return fragment;
				}
			}
			return null;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					return getString(R.string.file_browser_tab_file_browser);
				case 1:
					return getString(R.string.file_browser_tab_favorites);
				case 2:
					return getString(R.string.file_browser_tab_history);
			}

			return "";
		}
	}

	/**
	 * These static accessors let the anonymous back and tab callbacks reach the fields through the
	 * activity instance.
	 */
	public static ViewPager getPager(FileBrowserActivity activity)
	{
		return activity.mPager;
	}

	public static TabLayout getTabLayout(FileBrowserActivity activity)
	{
		return activity.mTabLayout;
	}
}
