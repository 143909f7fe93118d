/*
 * Shows the pro version info screen. An HTML page with a randomly chosen title image is formatted
 * from a string resource and loaded into a WebView, and a purchase button opens the store listing
 * of the pro package. A spinner added over the layout is handed to the WebView client, and clicked
 * links go to the store or to an external app. AppState is saved on pause.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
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

import androidx.activity.OnBackPressedCallback;

public class ProVersionActivity extends AppCompatActivity {

    private RelativeLayout mRelativeLayoutProVersion = null;

    @Override
    public void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Calls MainApplication.setLanguage with the base context right after it is attached,
        // before onCreate loads any strings.
        MainApplication.setLanguage(this, context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));
        setContentView(R.layout.activity_pro_version);

        getOnBackPressedDispatcher()
                .addCallback(this, new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        finish();
                    }
                });

        mRelativeLayoutProVersion = findViewById(R.id.relativeLayoutProVersion);
        // Insets are applied only on API level 35 and above, and only when the layout exists.
        if (mRelativeLayoutProVersion != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
            Util.setWindowInsets(mRelativeLayoutProVersion);
        Toolbar toolbarActionbar = findViewById(R.id.toolbarActionbar);
        setSupportActionBar(toolbarActionbar);
        Util.refreshAppCompatActivityLabel(this);

        WebView webViewProVersion = findViewById(R.id.webViewProVersionInfo);

        // A spinner created in code is centered over the layout and handed to the WebView client.
        final ProgressBar progressBar = new ProgressBar(this, null);
        RelativeLayout.LayoutParams progressLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(progressLayoutParams);
        ((RelativeLayout)findViewById(R.id.relativeLayoutProVersion)).addView(progressBar);

        ProgressOverrideUrlWebViewClient progressOverrideUrlWebViewClient = new ProgressOverrideUrlWebViewClient(progressBar);
        progressOverrideUrlWebViewClient.setOnUrlClickCallback(new ProgressOverrideUrlWebViewClient.OnUrlClickListener() {
            @Override
            public void onUrlClick(WebView webView, String url) {
                if (url.startsWith("market://details?id=")) {
                    Util.openPlayStore(ProVersionActivity.this, url.substring(20), 0);
                } else {
                    Util.openInternetOrEmailApplication(ProVersionActivity.this, url);
                }
            }
        });
        webViewProVersion.setWebViewClient(progressOverrideUrlWebViewClient);

        webViewProVersion.setBackgroundColor(AppSettings.getInstance().getColor(R.attr.default_background));

        DisplayMetrics displayMetrics = Util.getDisplayMetrics(this);
        float density = displayMetrics.scaledDensity;
        // Both values shrink with scaled density: at 2.0 the padding is 12 and the right margin
        // 18, because 37 / 2.0 = 18.5 truncates to 18.
        final int padding = (int)(25 / density);
        final int textRightMargin = (int)(37 / density);

        String[] proVersionImages = new String[] {
                "adventure_awaits_01_b.jpg",
                "adventure_awaits_02_b.jpg"
        };
        // One of the two title images, each chosen with equal chance.
        final String titleImage = proVersionImages[new Random().nextInt(proVersionImages.length)];

        webViewProVersion.clearCache(true);
        webViewProVersion.clearHistory();
        // The format arguments in order are image, link color, text color, pro package name,
        // padding and right margin; the image resolves against the drawable base URL.
        webViewProVersion.post(new Runnable() {
            @Override
            public void run() {
                webViewProVersion.loadDataWithBaseURL("file:///android_res/drawable/", String.format(getString(R.string.pro_version_info_text),
                                                titleImage,
                                                Util.color2rgb(AppSettings.getInstance().getColor(R.attr.link_text)),
                                                Util.color2rgb(AppSettings.getInstance().getColor(R.attr.default_text_primary)),
                                                "com.velsarel.android.app.gpxviewer.pro",
                                                padding, textRightMargin), "text/html", "utf-8", null);
            }
        });

        Button buttonPurchase = findViewById(R.id.buttonPurchase);
        // The button opens the store page of the pro package directly; no billing flow is started
        // here.
        buttonPurchase.setOnClickListener(view -> Util.openPlayStore(ProVersionActivity.this, "com.velsarel.android.app.gpxviewer.pro", 0));

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The home arrow finishes the activity like back.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppState.getInstance().saveState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On resume only the window mode is reapplied; this screen keeps no status to refresh.
        Util.setWindowMode(this);
    }
}
