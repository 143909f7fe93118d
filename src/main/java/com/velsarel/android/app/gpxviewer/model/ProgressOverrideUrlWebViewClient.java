/*
 * WebView client that keeps link clicks inside the app. Instead of letting the WebView navigate,
 * it hands the URL to an optional OnUrlClickListener. The request-based callback and the older
 * string-based one do the same, so behaviour matches on every API level.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.annotation.SuppressLint;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ProgressBar;

public class ProgressOverrideUrlWebViewClient extends ProgressWebViewClient {
    private OnUrlClickListener mOnUrlClickListener = null;

    public ProgressOverrideUrlWebViewClient(ProgressBar progressBar) {
        super(progressBar);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (mOnUrlClickListener != null) {
            mOnUrlClickListener.onUrlClick(view, request.getUrl().toString());
        }

        // Returning true stops the WebView from loading the URL itself even when no listener is
        // set, in which case a click does nothing.
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (mOnUrlClickListener != null) {
            mOnUrlClickListener.onUrlClick(view, url);
        }

        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    public void setOnUrlClickCallback(OnUrlClickListener onUrlClickListener) {
        mOnUrlClickListener = onUrlClickListener;
    }

    public interface OnUrlClickListener {
        void onUrlClick(WebView view, String url);
    }
}
