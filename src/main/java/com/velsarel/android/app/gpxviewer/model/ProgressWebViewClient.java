/*
 * WebView client that lets the WebView load every URL itself and hides the given progress bar, if
 * there is one, once a page finishes loading. Subclasses reach the bar through the protected
 * mProgressBar.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.annotation.SuppressLint;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class ProgressWebViewClient extends WebViewClient {
    protected ProgressBar mProgressBar;

    public ProgressWebViewClient(ProgressBar progressBar) {
        mProgressBar = progressBar;
    }

    @SuppressLint("NewApi")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning false means the WebView handles the navigation in place.
        return false;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
    }
}
