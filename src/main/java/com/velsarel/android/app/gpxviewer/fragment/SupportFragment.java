/*
 * Shows a support page in a WebView, built by filling an HTML string resource with colours, app
 * name, package id and site addresses. A progress spinner is added in code, centred in the layout,
 * and passed to ProgressOverrideUrlWebViewClient. Link clicks are intercepted: a share: address
 * opens a share dialog, a market address opens the store page for its id, and anything else goes
 * to a browser or mail app. Loading is posted to the WebView's queue from onViewCreated, and again
 * from onAttach when the view already exists, and each posted job first checks that the fragment
 * is still added.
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
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.Util;

@SuppressWarnings("ConstantConditions")
public class SupportFragment extends Fragment
{
    private View mView = null;
    private WebView mWebView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.fragment_support, container, false);

        mWebView = mView.findViewById(R.id.webViewSupport);

        ProgressBar progressBar = new ProgressBar(getContext(), null);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(lp);

        ((RelativeLayout)mView.findViewById(R.id.relativeLayoutSupport)).addView(progressBar);

        ProgressOverrideUrlWebViewClient client = new ProgressOverrideUrlWebViewClient(progressBar);
        client.setOnUrlClickCallback(new ProgressOverrideUrlWebViewClient.OnUrlClickListener()
        {
            @Override
            public void onUrlClick(WebView webView, String url)
            {
                // A click arriving after the fragment left its activity does nothing.
                if (isAdded()  &&  getActivity() != null)
                {
                    if (url.equals("share:gpxviewer"))
                    {
                        // The share text format receives the package name as its only argument.
                        String shareText = String.format(getString(R.string.about_tab_share_text),
                                "com.velsarel.android.app.gpxviewer");
                        Dialog.showShareTextDialog(getActivity(), shareText);
                    }
                    else if (url.startsWith("market://details?id="))
                    {
                        Util.openPlayStore(getActivity(), url.substring(20), 0);
                    }
                    else Util.openInternetOrEmailApplication(getActivity(), url);
                }
            }
        });
        mWebView.setWebViewClient(client);

        mWebView.setBackgroundColor(AppSettings.getInstance().getColor(R.attr.default_background));

        // Clearing the cache and history each time the view is created means content and back
        // history from earlier loads are not kept.
        mWebView.clearCache(true);
        mWebView.clearHistory();

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        loadWebView();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // On the first attach the view does not exist yet, so loading waits for onViewCreated; it
        // only reloads here when a view was created earlier.
        if (mWebView != null)
            loadWebView();
    }

    private void loadWebView()
    {
        // post runs the job later on the UI thread, so isAdded is checked again when it actually
        // runs.
        mWebView.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (isAdded())
                {
                    String appName = getString(R.string.app_name);
                    String appUrl = "com.velsarel.android.app.gpxviewer";
                    String forumUrl = getString(R.string.other_forum_website);
                    String translationsUrl = getString(R.string.other_translations_website);

                    String aboutTabSupportInfoTextHtml = getString(R.string.about_tab_support_info_text);
                    // The arguments must follow the order of the placeholders in the resource:
                    // link colour, text colour, app name, package id, forum site, translations
                    // site.
                    String newValue = String.format(aboutTabSupportInfoTextHtml, Util.color2rgb(AppSettings.getInstance().getColor(R.attr.link_text)), Util.color2rgb(AppSettings.getInstance().getColor(R.attr.default_text_primary)), appName, appUrl, forumUrl, translationsUrl);

                    // The base URL points at the app's drawable resources, so relative image
                    // references in the HTML load from there.
                    mWebView.loadDataWithBaseURL("file:///android_res/drawable/", newValue, "text/html", "utf-8", null);
                }
            }
        });
    }
}
