/*
 * Shows the change log as HTML in a WebView, with a progress bar centred over it while the page
 * loads. The view is built in onCreateView. Loading happens in onViewCreated, and again in
 * onAttach if a WebView already exists from an earlier view. The actual load is posted to the
 * WebView's queue and skipped if the fragment is no longer added. Link clicks go through the
 * client callback: Play Store links open the store, and all other links open in a browser or
 * e-mail app.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.model.ProgressOverrideUrlWebViewClient;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.util.Util;

//--------------------------------------------------------------------------------------------------
// Displays application "changes" information
//
//--------------------------------------------------------------------------------------------------
public class ChangesFragment extends Fragment
{
	private View mView = null;
	private WebView mWebView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		// Create views
		mView = inflater.inflate(R.layout.fragment_changes, container, false);

		mWebView = mView.findViewById(R.id.webViewChanges);

		// Built in code, not in the layout, and handed to the client, which controls it while
		// pages load.
		final ProgressBar progressBar = new ProgressBar(getContext(), null);
		RelativeLayout.LayoutParams progressBarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		progressBarLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(progressBarLayoutParams);
		RelativeLayout relativeLayout = mView.findViewById(R.id.relativeLayoutChanges);
		relativeLayout.addView(progressBar);

		// Set WebView client
		final ProgressOverrideUrlWebViewClient webViewClient = new ProgressOverrideUrlWebViewClient(progressBar);
		webViewClient.setOnUrlClickCallback(new ProgressOverrideUrlWebViewClient.OnUrlClickListener()
		{
			@Override
			public void onUrlClick(WebView view, String url)
			{
				// The callback can fire after the fragment has been detached, so with no activity
				// it does nothing.
				if (!isAdded() || getActivity() == null)
					return;

				if (url.startsWith("market://details?id="))
				{
					String packageName = url.substring("market://details?id=".length());
					Util.openPlayStore(getActivity(), packageName, 0);
				}
				else
					Util.openInternetOrEmailApplication(getActivity(), url);
			}
		});

		mWebView.setWebViewClient(webViewClient);

		// Set background color
		mWebView.setBackgroundColor(AppSettings.getInstance().getColor(R.attr.default_background));

		// Remove cached versions/history
		mWebView.clearCache(true);
		mWebView.clearHistory();

		return mView;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		// On the first attach the WebView does not exist yet and onViewCreated loads it instead;
		// this only reloads an existing view.
		if (mWebView != null)
			loadWebView();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		loadWebView();
	}

	private void loadWebView()
	{
		// Posting delays the load until the WebView's queue runs; by then the fragment may have
		// been removed, which is why isAdded is checked.
		mWebView.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isAdded())
					return;

				String textCurrent = getString(R.string.changes_text_current);
				String text2026 = getString(R.string.changes_text_2026);
				String text2025 = getString(R.string.changes_text_2025);
				String text2024 = getString(R.string.changes_text_2024);
				String text2023 = getString(R.string.changes_text_2023);
				String text2022 = getString(R.string.changes_text_2022);
				String text2021 = getString(R.string.changes_text_2021);
				String text2020 = getString(R.string.changes_text_2020);
				String text2019 = getString(R.string.changes_text_2019);
				String text2018 = getString(R.string.changes_text_2018);
				String text2017 = getString(R.string.changes_text_2017);
				String text2016 = getString(R.string.changes_text_2016);
				String text2015 = getString(R.string.changes_text_2015);

				String textWrapper = getString(R.string.changes_text_wrapper);
				// Sections are joined newest first, separated by newlines, and inserted as one
				// block into the wrapper.
				String text =
					textCurrent + "\n" +
					text2026 + "\n" +
					text2025 + "\n" +
					text2024 + "\n" +
					text2023 + "\n" +
					text2022 + "\n" +
					text2021 + "\n" +
					text2020 + "\n" +
					text2019 + "\n" +
					text2018 + "\n" +
					text2017 + "\n" +
					text2016 + "\n" +
					text2015;

				// Load HTML text into WebView
				mWebView.loadDataWithBaseURL("file:///android_res/drawable/", String.format(
					AppSettings.LOCALE,
					textWrapper,
					Util.color2rgb(AppSettings.getInstance().getColor(R.attr.link_text)),
					Util.color2rgb(AppSettings.getInstance().getColor(R.attr.changes_divider)),
					Util.color2rgb(AppSettings.getInstance().getColor(R.attr.default_text_primary)),
					text
				), "text/html", "utf-8", null);
			}
		});
	}

	public static WebView getWebView(ChangesFragment changesFragment)
	{
		return changesFragment.mWebView;
	}
}
