/*
 * Shows the online services subscription screen: a status line, an HTML info page loaded into a
 * WebView, and a subscribe button. The status text and button label are rebuilt from AppState's
 * mOnlineServices flag in updateOnlineServicesState, which runs on resume, on every WebView touch
 * and after a billing callback. Clicking the status line or the button either opens subscription
 * management for an active subscriber or starts a Billing connection that launches the purchase
 * flow once setup reports code 0. Links clicked in the page are routed through onUrlClick to the
 * store or an external app.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.model.ProgressOverrideUrlWebViewClient;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Billing;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.util.Random;

import androidx.activity.OnBackPressedCallback;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.BillingClientStateListener;
import unnamed.ThemeTextColor;

public class OnlineServicesActivity extends AppCompatActivity {

    private RelativeLayout mRelativeLayoutOnlineServices = null;
    private Toolbar mToolbarActionbar = null;
    private TextView mTextViewOnlineServices = null;
    private WebView mWebView = null;
    private Button mButtonSubscribe = null;

    /**
     * Static accessor used by the Runnable that is posted to the WebView in onCreate.
     */
    public static WebView getWebView(OnlineServicesActivity instance) { return instance.mWebView; }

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

        // The theme is set before setContentView so the inflated views pick up its attributes.
        setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));
        setContentView(R.layout.activity_online_services);

        // Back press finishes the activity.
        getOnBackPressedDispatcher()
                .addCallback(this, new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        finish();
                    }
                });

        mRelativeLayoutOnlineServices = findViewById(R.id.relativeLayoutOnlineServices);
        // Window insets are applied only on API level 35 and above, and only when the layout was
        // found.
        if (mRelativeLayoutOnlineServices != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
            Util.setWindowInsets(mRelativeLayoutOnlineServices);
        mToolbarActionbar = findViewById(R.id.toolbarActionbar);
        setSupportActionBar(mToolbarActionbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Util.refreshAppCompatActivityLabel(this);

        mTextViewOnlineServices = findViewById(R.id.textViewOnlineServices);
        mWebView = findViewById(R.id.webViewOnlineServicesInfo);
        mButtonSubscribe = findViewById(R.id.buttonSubscribe);

        // The status string is filled with active or inactive. From character 17 to the end it is
        // underlined and given the success or error color, so the formatted text must be at least
        // 17 characters long or setSpan throws.
        SpannableString spannableString = new SpannableString(
                String.format(getString(R.string.other_online_services_subscription), AppState.getInstance().mOnlineServices ? getString(R.string.other_active) : getString(R.string.other_inactive)));
        spannableString.setSpan(new UnderlineSpan(), 17, spannableString.length(), 0);
        spannableString.setSpan(new ForegroundColorSpan(AppState.getInstance().mOnlineServices ? AppSettings.getInstance().getColor(R.attr.default_text_success) : AppSettings.getInstance().getColor(R.attr.default_text_error)), 17, spannableString.length(), 0);
        ThemeTextColor.apply(mTextViewOnlineServices, R.attr.default_text_primary);
        mTextViewOnlineServices.setText(spannableString);

        // A spinner created in code is centered over the layout and handed to the WebView client.
        final ProgressBar progressBar = new ProgressBar(this, null);
        RelativeLayout.LayoutParams progressLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(progressLayoutParams);
        ((RelativeLayout)findViewById(R.id.relativeLayoutOnlineServices)).addView(progressBar);

        ProgressOverrideUrlWebViewClient progressOverrideUrlWebViewClient = new ProgressOverrideUrlWebViewClient(progressBar);
        progressOverrideUrlWebViewClient.setOnUrlClickCallback(new ProgressOverrideUrlWebViewClient.OnUrlClickListener() {
            @Override
            public void onUrlClick(WebView webView, String url) {
                if (url.startsWith("market://details?id=")) {
                    Util.openPlayStore(OnlineServicesActivity.this, url.substring(20), 0);
                } else {
                    Util.openInternetOrEmailApplication(OnlineServicesActivity.this, url);
                }
            }
        });
        mWebView.setWebViewClient(progressOverrideUrlWebViewClient);

        mWebView.setBackgroundColor(AppSettings.getInstance().getColor(R.attr.default_background));

        // Padding shrinks as scaled density grows: 25 / 2.0 truncates to 12 and 25 / 3.0 to 8, and
        // the HTML receives it as a plain number.
        float density = Util.getDisplayMetrics(this).scaledDensity;
        final int padding = (int)(25 / density);

        String[] onlineServicesImages = new String[] {
                "online_services_01.jpg",
                "online_services_02.jpg"
        };
        // nextInt(2) returns 0 or 1, so each visit shows one of the two images at random.
        final String titleImage = onlineServicesImages[new Random().nextInt(onlineServicesImages.length)];

        // Cache and history are cleared before loading, so nothing from an earlier load is reused.
        mWebView.clearCache(true);
        mWebView.clearHistory();
        // Every touch re-reads the subscription state; returning false leaves the touch to the
        // WebView's own handling.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                updateOnlineServicesState();
                return false;
            }
        });
        // Loading is posted to run after the current onCreate pass. The format arguments are
        // image, link color, text color and padding in that order, and the image name resolves
        // against the drawable resource base URL.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                getWebView(OnlineServicesActivity.this).loadDataWithBaseURL("file:///android_res/drawable/", String.format(getString(R.string.online_services_info_text),
                                            titleImage,
                                            Util.color2rgb(AppSettings.getInstance().getColor(R.attr.link_text)),
                                            Util.color2rgb(AppSettings.getInstance().getColor(R.attr.default_text_primary)),
                                            padding), "text/html", "utf-8", null);
            }
        });

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view){
                // Subscribers go to subscription management; everyone else gets a new Billing
                // instance on each click.
                if (AppState.getInstance().mOnlineServices)
                    Util.openManageSubscription(OnlineServicesActivity.this, "sku_sub_online_services");
                else {
                    Billing billing = new Billing();

                    billing.init(
                            OnlineServicesActivity.this,
                            new BillingClientStateListener() {
                                @Override 
                                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                                    // Only a setup response code of 0 launches the subscription
                                    // purchase flow; other codes and a disconnect do nothing.
                                    if (billingResult.getResponseCode() == 0)
                                        billing.launchBillingFlow(OnlineServicesActivity.this, "subs", "sku_sub_online_services");
                                }
                                @Override 
                                public void onBillingServiceDisconnected() {}
                            },
                            new SimpleCallback() {
                                @Override
                                public void call() {
                                    // Routed through runOnUiThread so the views are changed on the
                                    // UI thread, whichever thread invokes the callback.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateOnlineServicesState();
                                        }
                                    });
                                }
                            }
                    );
                }
            }
        };

        // The status line and the button share one listener.
        mTextViewOnlineServices.setOnClickListener(onClickListener);
        mButtonSubscribe.setOnClickListener(onClickListener);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toolbar's home arrow finishes the activity like back.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // AppState is saved each time the screen leaves the foreground.
        AppState.getInstance().saveState();
    }

    @Override
    public void onResume() {
        super.onResume();
        Util.setWindowMode(this);
        // Refreshes the status when the user returns, for example from subscription management.
        updateOnlineServicesState();
    }

    /**
     * Rebuilds the status line the same way onCreate does and also sets the button label to manage
     * or subscribe. It reads mOnlineServices on every call, so it reflects changes made elsewhere.
     */
    public void updateOnlineServicesState() {
        SpannableString spannableString = new SpannableString(String.format(getString(R.string.other_online_services_subscription),
                        AppState.getInstance().mOnlineServices ? getString(R.string.other_active) : getString(R.string.other_inactive)));
        spannableString.setSpan(new UnderlineSpan(), 17, spannableString.length(), 0);
        spannableString.setSpan(new ForegroundColorSpan(AppState.getInstance().mOnlineServices ?
                        AppSettings.getInstance().getColor(R.attr.default_text_success) :
                        AppSettings.getInstance().getColor(R.attr.default_text_error)),
                17, spannableString.length(), 0);
        mTextViewOnlineServices.setText(spannableString);
        mButtonSubscribe.setText(AppState.getInstance().mOnlineServices ?
                getString(R.string.dialog_button_manage_subscription) :
                getString(R.string.dialog_button_subscribe));
    }
}
