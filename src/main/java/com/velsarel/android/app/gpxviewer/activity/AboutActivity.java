/*
 * Screen with six tabbed pages (about, changes, support, thanks, third parties, EULA) shown
 * through a ViewPager tied to a TabLayout. The locale is forced in attachBaseContext before
 * onCreate, and the theme from AppSettings is set before the layout is inflated. Both the back
 * callback and the Up item simply finish the activity. App state is saved on every pause, and the
 * window mode is reapplied on every resume.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.fragment.AboutFragment;
import com.velsarel.android.app.gpxviewer.fragment.ChangesFragment;
import com.velsarel.android.app.gpxviewer.fragment.EULAFragment;
import com.velsarel.android.app.gpxviewer.fragment.SupportFragment;
import com.velsarel.android.app.gpxviewer.fragment.ThanksFragment;
import com.velsarel.android.app.gpxviewer.fragment.ThirdPartiesFragment;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Util;

import androidx.activity.OnBackPressedCallback;

public class AboutActivity extends AppCompatActivity
{
	private Toolbar mToolbarActionbar = null;
	private LinearLayout mLinearLayoutAbout = null;
	private TabLayout mTabLayout = null;
	private ViewPager mPager = null;
	private CustomPagerAdapter mAdapter = null;

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		// The theme has to be set before setContentView so the inflated views pick up its
		// attributes.
		setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));
		setContentView(R.layout.activity_about);

		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				AboutActivity.this.finish();
			}
		});

		mToolbarActionbar = findViewById(R.id.toolbarActionbar);
		setSupportActionBar(mToolbarActionbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		Util.refreshAppCompatActivityLabel(this);

		mLinearLayoutAbout = findViewById(R.id.linearLayoutAbout);
		// Insets are applied only on API 35 and above, and only when the layout actually contains
		// this view.
		if (mLinearLayoutAbout != null && Build.VERSION.SDK_INT >= 35) {
			Util.setWindowInsets(mLinearLayoutAbout);
		}

		mAdapter = new CustomPagerAdapter(getSupportFragmentManager());
		mPager = findViewById(R.id.fragmentPagerAbout);
		// The adapter must be attached before setupWithViewPager, which builds the tabs from its
		// count and page titles.
		mPager.setAdapter(mAdapter);

		mTabLayout = findViewById(R.id.tabLayoutTabs);
		mTabLayout.setupWithViewPager(mPager);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// State is saved on every pause, not only when the screen closes.
		AppState.getInstance().saveState();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Util.setWindowMode(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Respond to the action bar's Up/Home button
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void attachBaseContext(Context baseContext)
	{
		super.attachBaseContext(baseContext);
		// Runs before onCreate, so every resource lookup in this screen already uses the locale
		// from AppSettings.
		MainApplication.setLanguage(this, baseContext);
	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		if (getSupportActionBar() != null)
		{
			if (Util.isGestureNavigationEnabled(this))
				getSupportActionBar().show();
			else
				getSupportActionBar().hide();
		}
	}

	/**
	 * Positions 0 to 5 map one-to-one to fragments and titles, so getCount, getItem and
	 * getPageTitle must be changed together when a page is added or moved.
	 */
	private class CustomPagerAdapter extends FragmentPagerAdapter
	{
		private CustomPagerAdapter(FragmentManager fragmentManager)
		{
			super(fragmentManager);
		}

		@Override
		public int getCount()
		{
			return 6;
		}

		@Override
		public Fragment getItem(int position) {
			switch (position)
			{
				case 0:
					return new AboutFragment();
				case 1:
					return new ChangesFragment();
				case 2:
					return new SupportFragment();
				case 3:
					return new ThanksFragment();
				case 4:
					return new ThirdPartiesFragment();
				case 5:
					return new EULAFragment();
			}
			// Positions outside 0 to 5 give null; with getCount returning 6 the pager never asks
			// for them.
			return null;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			switch (position)
			{
				case 0:
					return getString(R.string.about_tab_about);
				case 1:
					return getString(R.string.about_tab_changes);
				case 2:
					return getString(R.string.about_tab_support);
				case 3:
					return getString(R.string.about_tab_thanks);
				case 4:
					return getString(R.string.about_tab_3rd_parties);
				case 5:
					return getString(R.string.about_tab_eula);
			}

			// An unknown position yields an empty title rather than null.
			return "";
		}
	}
}
