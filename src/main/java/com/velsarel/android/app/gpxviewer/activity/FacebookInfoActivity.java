/*
 * Shows a formatted HTML string from resources in a WebView, with a progress bar centered over it,
 * and a button that opens the site link from R.string.other_facebook_website. Link and text colors
 * come from the AppSettings theme. Links tapped inside the page are passed to
 * Util.openInternetOrEmailApplication through the web view client's callback. The locale is forced
 * in attachBaseContext and state is saved on pause, as in the other activities.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.model.ProgressOverrideUrlWebViewClient;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Util;

import androidx.activity.OnBackPressedCallback;

public class FacebookInfoActivity extends AppCompatActivity
{
	private RelativeLayout mRelativeLayoutFacebook = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));
		setContentView(R.layout.activity_facebook_info);

		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				FacebookInfoActivity.this.finish();
			}
		});

		mRelativeLayoutFacebook = findViewById(R.id.relativeLayoutFacebook);
		if (mRelativeLayoutFacebook != null && Build.VERSION.SDK_INT >= 35)
			Util.setWindowInsets(mRelativeLayoutFacebook);

		setSupportActionBar((Toolbar) findViewById(R.id.toolbarActionbar));

		Util.refreshAppCompatActivityLabel(this);

		final WebView webView = findViewById(R.id.webViewFacebookInfoInfo);

		// Created in code rather than in the layout, and handed to the web view client below.
		final ProgressBar progress = new ProgressBar(this, null);

		final RelativeLayout.LayoutParams lpView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpView.addRule(RelativeLayout.CENTER_IN_PARENT);
		progress.setLayoutParams(lpView);

		// Added as a child of the RelativeLayout with CENTER_IN_PARENT, so it sits over the middle
		// of the web view area.
		mRelativeLayoutFacebook.addView(progress);

		ProgressOverrideUrlWebViewClient progressOverrideUrlWebViewClient = new ProgressOverrideUrlWebViewClient(progress);
		progressOverrideUrlWebViewClient.setOnUrlClickCallback(new ProgressOverrideUrlWebViewClient.OnUrlClickListener() {
			@Override
			public void onUrlClick(WebView view, String url) {
				Util.openInternetOrEmailApplication(FacebookInfoActivity.this, url);
			}
		});
		webView.setWebViewClient(progressOverrideUrlWebViewClient);

		// The background follows the theme attribute so the page matches the screen behind it.
		webView.setBackgroundColor(AppSettings.getInstance().getColor(R.attr.default_background));

		final float scaleDisplay = Util.getDisplayMetrics(this).scaledDensity;
		// Both values are divided by scaledDensity and truncated: with scaledDensity 2.0, the
		// padding is 25 / 2 = 12.5 -> 12 and the image margin is 37 / 2 = 18.5 -> 18.
		final int paddingText = (int) (25 / scaleDisplay);
		final int marginImage = (int) (37 / scaleDisplay);

		// Cleared before loading, so nothing from an earlier load is reused or can be reached by
		// going back.
		webView.clearCache(true);
		webView.clearHistory();

		// Load the page content once the view has been laid out.
		webView.post(new Runnable() {
			@Override
			public void run() {
				// The argument order must match the placeholders in facebook_info_text: image
				// name, link color, text color, site link, padding, image margin.
				final String info = String.format(FacebookInfoActivity.this.getString(R.string.facebook_info_text), "adventure_awaits_01_b.jpg", Util.color2rgb(AppSettings.getInstance().getColor(R.attr.link_text)), Util.color2rgb(AppSettings.getInstance().getColor(R.attr.default_text_primary)), FacebookInfoActivity.this.getString(R.string.other_facebook_website), paddingText, marginImage);
				webView.loadDataWithBaseURL("file:///android_res/drawable/", info, "text/html", "utf-8", null);
			}
		});

		Button buttonProceed = findViewById(R.id.buttonOpenFacebook);
		buttonProceed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the same link that the page text is formatted with.
				Util.openInternetOrEmailApplication(FacebookInfoActivity.this, FacebookInfoActivity.this.getString(R.string.other_facebook_website));
			}
		});

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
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
		// Applied before onCreate so the formatted resource strings use the chosen locale.
		MainApplication.setLanguage(this, baseContext);
	}
}
