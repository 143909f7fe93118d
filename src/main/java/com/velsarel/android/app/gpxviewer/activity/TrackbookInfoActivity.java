/*
 * Shows an HTML page about the trackbook in a WebView, plus a button that opens the trackbook
 * website. onCreate fills a string-resource template with a randomly chosen header image, the
 * theme's colors, a padding value and the app name. It then posts the load so it runs after the
 * current onCreate pass, while a centered progress bar is handed to the web view client. Links
 * tapped in the page go to the client's click callback, which opens them through
 * Util.openInternetOrEmailApplication. Back and home both finish, and onPause saves app state.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.model.ProgressOverrideUrlWebViewClient;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.util.Random;

/**
 * Activity displaying information about the trackbook.
 *
 */
public class TrackbookInfoActivity extends AppCompatActivity {

    /* ************************************************ GLOBAL VARIABLES ************************************************ */

    private RelativeLayout mRelativeLayoutTrackbookInfo = null;

    /* ************************************************* OVERRIDDEN METHODS ************************************************* */

    @Override
    public void attachBaseContext(Context context) {
        super.attachBaseContext(context);

        MainApplication.setLanguage(this, context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set app theme
        setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));

        setContentView(R.layout.activity_trackbook_info);

        // handle backpress via onBackPressedDispatcher
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });

        // setting padding for cutouts on Android 15 and newer
        mRelativeLayoutTrackbookInfo = findViewById(R.id.relativeLayoutTrackbookInfo);

        // Insets are applied only when the layout exists and the device runs VANILLA_ICE_CREAM or
        // later.
        if (mRelativeLayoutTrackbookInfo != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                Util.setWindowInsets(mRelativeLayoutTrackbookInfo);
            }
        }

        setSupportActionBar((Toolbar)findViewById(R.id.toolbarActionbar));
        Util.refreshAppCompatActivityLabel(this);

        final WebView webView = findViewById(R.id.webViewTrackbookInfo);

        // loading progress bar centered over the page
        final ProgressBar progressBar = new ProgressBar(this, null);
        // The bar is created in code and added to the RelativeLayout root, so the CENTER_IN_PARENT
        // rule places it over the page.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(params);

        ((RelativeLayout)findViewById(R.id.relativeLayoutTrackbookInfo)).addView(progressBar);

        // The client receives the progress bar, linking page loading to its display.
        final ProgressOverrideUrlWebViewClient client = new ProgressOverrideUrlWebViewClient(progressBar);
        client.setOnUrlClickCallback(new ProgressOverrideUrlWebViewClient.OnUrlClickListener() {
            @Override
            public void onUrlClick(WebView webView, String url) {
                Util.openInternetOrEmailApplication(TrackbookInfoActivity.this, url);
            }
        });

        webView.setWebViewClient(client);

        // set WebView colors according to app theme
        webView.setBackgroundColor(AppSettings.getInstance().getColor(R.attr.default_background));

        DisplayMetrics displayMetrics = Util.getDisplayMetrics(this);
        // The padding is derived from the scaled density; for example, a scaledDensity of 2.0
        // gives 12.5, which the format call below truncates to 12.
        final float contentPadding = (25 / displayMetrics.scaledDensity);

        String[] images = {"trackbook_info_01.jpg", "trackbook_info_02.jpg", "trackbook_info_03.jpg", "trackbook_info_04.jpg"};

        Random rand = new Random();
        // nextInt(4) returns 0 to 3, so each of the four image names has an equal chance each time
        // the screen is created. The chosen name resolves against the drawable base URL passed to
        // loadDataWithBaseURL.
        final String titleImage = images[rand.nextInt(images.length)];

        // Cache and history are cleared before every load, so the page is built fresh each time.
        webView.clearCache(true);
        webView.clearHistory();
        webView.post(new Runnable() {
            @Override
            public void run() {
                // The argument order must match the placeholders in trackbook_info_text: image
                // name, link color, text color, integer padding, app name. A placeholder whose
                // type does not match its argument makes String.format throw.
                webView.loadDataWithBaseURL(
                    "file:///android_res/drawable/",
                    String.format(
                        getString(R.string.trackbook_info_text),
                        titleImage,
                        Util.color2rgb(AppSettings.getInstance().getColor(R.attr.link_text)),
                        Util.color2rgb(AppSettings.getInstance().getColor(R.attr.default_text_primary)),
                        (int)contentPadding,
                        getString(R.string.app_name)),
                    "text/html",
                    "utf-8",
                    null);
            }
        });

        Button buttonOpenTrackbook = findViewById(R.id.buttonOpenTrackbook);
        buttonOpenTrackbook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button opens the website string through the same helper that handles links
                // tapped in the page.
                Util.openInternetOrEmailApplication(TrackbookInfoActivity.this, getString(R.string.other_trackbook_website));
            }
        });

        if (getSupportActionBar() != null) {
            // Done after the toolbar is installed at setSupportActionBar, so it applies to that
            // toolbar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem pMenuItem) {
        if (pMenuItem.getItemId() == android.R.id.home) {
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

        // Saved on every pause, so state persists even if the activity is then destroyed.
        AppState.getInstance().saveState();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Window mode is re-applied on each resume.
        Util.setWindowMode(this);
    }
}
