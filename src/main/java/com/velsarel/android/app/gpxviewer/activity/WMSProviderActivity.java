/*
 * Shows one WMS provider's capabilities (service, contact and limits information) and lets the
 * user edit its connection, image format, tile size, transparency and layer settings. onCreate
 * reads the provider id from the intent, looks the provider up in AppSettings, and showWMSProvider
 * fills every view from it and wires the listeners. Edits are written straight onto the
 * mWMSProvider object; when that provider is the one in use, each edit sets the reload flags in
 * AppState so the manager and main screens refresh. Two background tasks share the activity:
 * WMSProviderLoaderTask downloads the capabilities again and replaces mWMSProvider, and
 * WMSSettingsTester requests one sample tile. onPause rebuilds the layer string, clears the in-use
 * id if the provider is not correctly set, and saves state and settings.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.model.WMSProvider;
import com.velsarel.android.app.gpxviewer.model.WMSTileProviderFactory;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.Text;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.worker.WMSProviderLoaderTask;

import java.util.ArrayList;

import org.apache.commons.text.StringEscapeUtils;

public class WMSProviderActivity extends AppCompatActivity
{

    /**
     * Intent extra holding the provider id as an int; when it is missing, onCreate reads -1, no
     * provider is loaded and showWMSProvider leaves the views unfilled.
     */
    public static final String EXTRA_WMS_PROVIDER_ID = "EXTRA_WMS_PROVIDER_ID";

    // WMS provider
    private WMSProvider mWMSProvider;

    // UI
    private LinearLayout mLinearLayoutWMSProvider;
    private Toolbar mToolbarActionbar;
    // Service Information
    private LinearLayout mLinearLayoutServiceInformationDescription;
    private TextView mTextViewServiceInformationTitleValue;
    private TextView mTextViewServiceInformationNameValue;
    private WebView mWebViewServiceInformationDescriptionValue;
    // Contact Information
    private LinearLayout mLinearLayoutContactInformationPerson;
    private LinearLayout mLinearLayoutContactInformationOrganization;
    private LinearLayout mLinearLayoutContactInformationAddress;
    private LinearLayout mLinearLayoutContactInformationZip;
    private LinearLayout mLinearLayoutContactInformationCity;
    private LinearLayout mLinearLayoutContactInformationState;
    private LinearLayout mLinearLayoutContactInformationCountry;
    private LinearLayout mLinearLayoutContactInformationPhone;
    private LinearLayout mLinearLayoutContactInformationEmail;
    private TextView mTextViewContactInformationPersonValue;
    private TextView mTextViewContactInformationOrganizationValue;
    private TextView mTextViewContactInformationAddressValue;
    private TextView mTextViewContactInformationZipValue;
    private TextView mTextViewContactInformationCityValue;
    private TextView mTextViewContactInformationStateValue;
    private TextView mTextViewContactInformationCountryValue;
    private TextView mTextViewContactInformationPhoneValue;
    private TextView mTextViewContactInformationEmailValue;
    // Limits Information
    private LinearLayout mLinearLayoutLimitsInformationAccessConstraints;
    private LinearLayout mLinearLayoutLimitsInformationFees;
    private WebView mWebViewLimitsInformationAccessConstraintsValue;
    private TextView mTextViewLimitsInformationFeesValue;
    // Connection Settings
    private EditText mEditTextConnectionSettingsUrl;
    private EditText mEditTextConnectionSettingsUsername;
    private EditText mEditViewConnectionSettingsPassword;
    // Buttons
    private Button mButtonConnectionSettingsRedownload;
    private Button mButtonConnectionSettingsTest;
    private Button mButtonConnectionSettingsUse;
    // Image Format Settings
    private TextView mTextViewImageFormatSettingsImageFormat;
    private TextView mTextViewImageFormatSettingsImageSize;
    private CheckBox mCheckBoxImageFormatSettingsImageTransparent;
    // Layers Settings
    private LinearLayout mLinearLayoutLayersSettingsContainer;

    /**
     * Whole-section containers, hidden by showWMSProvider when every row inside them is empty.
     */
    private LinearLayout mLinearLayoutContactInformationSection;
    private LinearLayout mLinearLayoutLimitsInformationSection;

    /**
     * True between onResume and onPause; the loader task callbacks read it to decide whether a
     * result dialog may be shown.
     */
    private boolean mIsApplicationInForeground = false;
    // AsyncTask
    private WMSProviderLoaderTask mWMSProviderLoaderTask = null;
    /**
     * Both task references are kept only so onDestroy can cancel whatever is still running; each
     * new start overwrites the field.
     */
    private WMSSettingsTester mWMSSettingsTester = null;

    // region Activity lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The theme must be set before setContentView so the inflated views resolve the theme's
        // attributes.
        setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));
        setContentView(R.layout.activity_wms_provider);

        // Back does not simply pop this screen: showWMSManagerActivity starts the manager screen
        // with a fade and then finishes this one, the same path as the Up button.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true)
        {
            @Override
            public void handleOnBackPressed()
            {
                showWMSManagerActivity();
            }
        });

        mLinearLayoutWMSProvider = findViewById(R.id.linearLayoutWMSProvider);
        // Window insets are applied to the root layout only on API level 35 and above, and only
        // when the layout has that view.
        if (mLinearLayoutWMSProvider != null && Build.VERSION.SDK_INT >= 35)
            Util.setWindowInsets(mLinearLayoutWMSProvider);

        mToolbarActionbar = findViewById(R.id.toolbarActionbar);
        setSupportActionBar(mToolbarActionbar);

        // Show 'Up' button in the action bar.
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Util.refreshAppCompatActivityLabel(this);
        // Views
        mLinearLayoutServiceInformationDescription = findViewById(R.id.linearLayoutServiceInformationDescription);
        mLinearLayoutContactInformationPerson = findViewById(R.id.linearLayoutContactInformationPerson);
        mLinearLayoutContactInformationOrganization = findViewById(R.id.linearLayoutContactInformationOrganization);
        mLinearLayoutContactInformationAddress = findViewById(R.id.linearLayoutContactInformationAddress);
        mLinearLayoutContactInformationZip = findViewById(R.id.linearLayoutContactInformationZip);
        mLinearLayoutContactInformationCity = findViewById(R.id.linearLayoutContactInformationCity);
        mLinearLayoutContactInformationState = findViewById(R.id.linearLayoutContactInformationState);
        mLinearLayoutContactInformationCountry = findViewById(R.id.linearLayoutContactInformationCountry);
        mLinearLayoutContactInformationPhone = findViewById(R.id.linearLayoutContactInformationPhone);
        mLinearLayoutContactInformationEmail = findViewById(R.id.linearLayoutContactInformationEmail);
        mLinearLayoutLimitsInformationAccessConstraints = findViewById(R.id.linearLayoutLimitsInformationAccessConstraints);
        mLinearLayoutLimitsInformationFees = findViewById(R.id.linearLayoutLimitsInformationFees);
        mLinearLayoutContactInformationSection = findViewById(R.id.linearLayoutContactInformationSection);
        mLinearLayoutLimitsInformationSection = findViewById(R.id.linearLayoutLimitsInformationSection);

        mTextViewServiceInformationTitleValue = findViewById(R.id.textViewServiceInformationTitleValue);
        mTextViewServiceInformationNameValue = findViewById(R.id.textViewServiceInformationNameValue);
        mWebViewServiceInformationDescriptionValue = findViewById(R.id.webViewServiceInformationDescriptionValue);
        mTextViewContactInformationPersonValue = findViewById(R.id.textViewContactInformationPersonValue);
        mTextViewContactInformationOrganizationValue = findViewById(R.id.textViewContactInformationOrganizationValue);
        mTextViewContactInformationAddressValue = findViewById(R.id.textViewContactInformationAddressValue);
        mTextViewContactInformationZipValue = findViewById(R.id.textViewContactInformationZipValue);
        mTextViewContactInformationCityValue = findViewById(R.id.textViewContactInformationCityValue);
        mTextViewContactInformationStateValue = findViewById(R.id.textViewContactInformationStateValue);
        mTextViewContactInformationCountryValue = findViewById(R.id.textViewContactInformationCountryValue);
        mTextViewContactInformationPhoneValue = findViewById(R.id.textViewContactInformationPhoneValue);
        mTextViewContactInformationEmailValue = findViewById(R.id.textViewContactInformationEmailValue);
        mWebViewLimitsInformationAccessConstraintsValue = findViewById(R.id.webViewLimitsInformationAccessConstraintsValue);
        mTextViewLimitsInformationFeesValue = findViewById(R.id.textViewLimitsInformationFeesValue);

        mEditTextConnectionSettingsUrl = findViewById(R.id.editTextConnectionSettingsUrl);
        mEditTextConnectionSettingsUsername = findViewById(R.id.editTextConnectionSettingsUsername);
        mEditViewConnectionSettingsPassword = findViewById(R.id.editViewConnectionSettingsPassword);
        mButtonConnectionSettingsRedownload = findViewById(R.id.buttonConnectionSettingsRefresh);
        mButtonConnectionSettingsTest = findViewById(R.id.buttonConnectionSettingsTest);
        mButtonConnectionSettingsUse = findViewById(R.id.buttonConnectionSettingsUse);

        mTextViewImageFormatSettingsImageFormat = findViewById(R.id.textViewImageFormatSettingsImageFormat);
        mTextViewImageFormatSettingsImageSize = findViewById(R.id.textViewImageFormatSettingsImageSize);
        mCheckBoxImageFormatSettingsImageTransparent = findViewById(R.id.checkBoxImageFormatSettingsImageTransparent);

        mLinearLayoutLayersSettingsContainer = findViewById(R.id.linearLayoutLayersSettingsContainer);

        // Data
        Intent intent = getIntent();
        // A missing extra yields -1, so only ids of 0 or more trigger the lookup; otherwise
        // mWMSProvider stays null and every action method returns early.
        int wmsId = intent.getIntExtra(EXTRA_WMS_PROVIDER_ID, -1);
        if (wmsId > -1)
            mWMSProvider = AppSettings.getInstance().getWMSProviderById(wmsId);

        // Runs after all views are bound, since showWMSProvider writes to each of them.
        showWMSProvider();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The inflated items map to the same three actions as the buttons; onOptionsItemSelected
        // dispatches them.
        getMenuInflater().inflate(R.menu.wms_provider, menu);
        return true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // cancel(true) interrupts the loader thread; its success or failure listeners are not told
        // about the cancellation here.
        if (mWMSProviderLoaderTask != null)
            mWMSProviderLoaderTask.cancel(true);

        // The progress dialog is closed directly because AsyncTask runs onCancelled only after
        // doInBackground has returned, which may be after this activity's window is gone.
        if (mWMSSettingsTester != null)
        {
            mWMSSettingsTester.cancelProgressDialog();
            mWMSSettingsTester.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Returns true for the four items handled here and defers anything else to the superclass.
        int itemId = item.getItemId();
        if (itemId == android.R.id.home)
        {
            showWMSManagerActivity();
        }
        else if (itemId == R.id.menu_refresh_wms_information)
        {
            redownloadWMSInformation();
        }
        else if (itemId == R.id.menu_test_this_wms)
        {
            testWMS();
        }
        else if (itemId == R.id.menu_use_this_wms)
        {
            useWMS();
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // generateLayersString is called before isCorrectlySet, in the same order testWMS and
        // useWMS use.
        if (mWMSProvider != null) {
            mWMSProvider.generateLayersString();

            // If the loaded wms was currently chosen to be used but it isn't correctly set then we
            // reset the current wms
            if (!mWMSProvider.isCorrectlySet()) {
                AppSettings appSettings = AppSettings.getInstance();
                // The in-use id is cleared only when it points at this provider; setting -1 plus
                // both flags makes the manager list refresh and the main map reload without this
                // WMS.
                if (appSettings.mWMSProviderId == mWMSProvider.mId) {
                    AppSettings.getInstance().mWMSProviderId = -1;
                    AppState.getInstance().mWMSManagerActivity.mProviderChanged = true;
                    AppState.getInstance().mMainActivity.mReloadWMSMap = true;
                }
            }
        }

        // Settings are saved on every pause, after the in-use id may have been reset above, so the
        // cleared selection is persisted as well.
        AppState.getInstance().saveState();
        AppSettings.getInstance().saveSettings(null);

        // Cleared last, after the save, so callbacks arriving during or after the pause skip their
        // dialogs.
        mIsApplicationInForeground = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Util.setWindowMode(this);

        // Set after the window mode is applied; loader callbacks may show dialogs again from here
        // on.
        mIsApplicationInForeground = true;
    }
    // endregion

    // region Callbacks

    /**
     * Apply the app language to the new base context
     */
    @Override
    public void attachBaseContext(Context newContextBase)
    {
        super.attachBaseContext(newContextBase);

        // The superclass must receive the base context first; the language is then applied using
        // both this activity and the new context.
        MainApplication.setLanguage(this, newContextBase);
    }
    // endregion

    // region Private methods
    /**
     * Redownload the wms capabilities information and refresh the activity
     */
    private void redownloadWMSInformation()
    {
        // Without a loaded provider there is no id to download for.
        if (mWMSProvider == null)
            return;

        // The URL is trimmed but username and password are passed as typed, since spaces may be
        // part of credentials; a null editor text becomes an empty string.
        String url = mEditTextConnectionSettingsUrl.getText() != null ? mEditTextConnectionSettingsUrl.getText().toString().trim() : "";
        String username = mEditTextConnectionSettingsUsername.getText() != null ? mEditTextConnectionSettingsUsername.getText().toString() : "";
        String password = mEditViewConnectionSettingsPassword.getText() != null ? mEditViewConnectionSettingsPassword.getText().toString() : "";

        // The values are taken from the editors, not from the stored provider, so an edited URL or
        // login is tried before being saved; the provider id ties the result to this entry.
        mWMSProviderLoaderTask = new WMSProviderLoaderTask(this, url, username, password, mWMSProvider.mId);
        mWMSProviderLoaderTask.setOnSuccessListener(new WMSProviderLoaderTask.OnSuccessListener()
        {
            @Override
            public void onSuccess(final WMSProvider wmsProvider)
            {
                // Only the dialog and the view refresh are posted to the UI thread; the dialog is
                // skipped while paused, but the provider swap and showWMSProvider always run.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (mIsApplicationInForeground)
                            Dialog.showOkDialog(WMSProviderActivity.this, R.string.dialog_wms_redownload_successfull);

                        mWMSProvider = wmsProvider;
                        showWMSProvider();
                    }
                });
                // Runs on the listener's calling thread, outside the posted runnable: if the
                // reloaded provider was in use, it is deselected and the user must press Use
                // again.
                if (AppSettings.getInstance().mWMSProviderId == wmsProvider.mId)
                {
                    // Deselect the provider currently in use
                    AppSettings.getInstance().mWMSProviderId = -1;
                    // Reload WMS map
                    AppState.getInstance().mWMSManagerActivity.mProviderChanged = true;
                    AppState.getInstance().mMainActivity.mReloadWMSMap = true;
                }
            }
        });

        mWMSProviderLoaderTask.setOnFailureListener(new WMSProviderLoaderTask.OnFailureListener()
        {
            @Override
            public void onFailure(final String message, String url, String username, String password)
            {
                // A failure while paused is dropped: no dialog is queued and the message is not
                // kept for later.
                if (mIsApplicationInForeground)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Dialog.showOkDialog(WMSProviderActivity.this, message);
                        }
                    });
                }
            }
        });

        // Each call starts a new task even if an earlier one is still running.
        mWMSProviderLoaderTask.execute();
    }

    /**
     * Show the wms manager activity
     */
    private void showWMSManagerActivity()
    {
        // A new manager activity is started rather than returning to an existing one; finish
        // removes this screen from the back stack.
        Intent i = new Intent(this, WMSManagerActivity.class);
        startActivity(i);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        finish();
    }

    /**
     * Show loaded wms provider capabilities and settings
     */
    private void showWMSProvider()
    {
        // Called from onCreate and again after every successful download, so every view write
        // below must tolerate repeating.
        if (mWMSProvider == null)
            return;

        // The first section background colour is converted for use inside the HTML pages, so the
        // WebViews blend with the surrounding rows.
        String color = Util.color2rgb(AppSettings.getInstance().getColor(R.attr.section_background_first));

        // Service Information
        mTextViewServiceInformationNameValue.setText(mWMSProvider.mService.mName);
        mTextViewServiceInformationTitleValue.setText(mWMSProvider.mService.mTitle);

        // The description is unescaped twice so doubly encoded entities become markup:
        // "&amp;lt;b&amp;gt;" becomes "&lt;b&gt;" and then "<b>". Links are then wrapped as HTML
        // before the page is formatted with the colour.
        String serviceDescription = Text.formatHTMLValue(this,
                Text.createHTMLLinks(StringEscapeUtils.unescapeHtml4(StringEscapeUtils.unescapeHtml4(mWMSProvider.mService.mDescription))),
                color);

        mWebViewServiceInformationDescriptionValue.loadData(serviceDescription, "text/html; charset=UTF-8", null);

        // Links are collected from the raw, still escaped description, and the click listener is
        // installed only when at least one is found.
        ArrayList<String> serviceDescriptionLinks = Text.extractLinks(mWMSProvider.mService.mDescription);
        if (serviceDescriptionLinks.size() > 0)
            Text.setLinksOnClickListener(this, mWebViewServiceInformationDescriptionValue, serviceDescriptionLinks);

        // Returning true from both overloads stops the WebView from following any link itself; the
        // String overload is the one older platforms call, the request overload exists from API 24
        // on.
        mWebViewServiceInformationDescriptionValue.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                return true;
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                return true;
            }
        });

        // Contact Information
        mTextViewContactInformationPersonValue.setText(mWMSProvider.mService.mContactPerson);
        mTextViewContactInformationOrganizationValue.setText(mWMSProvider.mService.mContactOrganization);
        mTextViewContactInformationAddressValue.setText(mWMSProvider.mService.mContactAddress);
        mTextViewContactInformationZipValue.setText(mWMSProvider.mService.mContactZip);
        mTextViewContactInformationCityValue.setText(mWMSProvider.mService.mContactCity);
        mTextViewContactInformationStateValue.setText(mWMSProvider.mService.mContactState);
        mTextViewContactInformationCountryValue.setText(mWMSProvider.mService.mContactCountry);
        mTextViewContactInformationPhoneValue.setText(mWMSProvider.mService.mContactPhone);

        // The value is compared with "" directly, so mContactEmail must not be null; when empty,
        // the view text is left unchanged and the row is hidden further down.
        if (!mWMSProvider.mService.mContactEmail.equals(""))
        {
            ArrayList<String> emailLink = new ArrayList<>();
            emailLink.add(mWMSProvider.mService.mContactEmail);
            Text.setLinksOnClickListener(this, mTextViewContactInformationEmailValue, emailLink);

            SpannableString spannableString = new SpannableString(mWMSProvider.mService.mContactEmail);
            // Span flags 0 over the whole string underline it and give it the theme's link colour
            // so it reads as tappable.
            spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
            spannableString.setSpan(new ForegroundColorSpan(AppSettings.getInstance().getColor(R.attr.link_text)), 0, spannableString.length(), 0);
            mTextViewContactInformationEmailValue.setText(spannableString);
        }

        // Limits Information
        String limitsInformation = Text.formatHTMLValue(this,
                Text.createHTMLLinks(StringEscapeUtils.unescapeHtml4(StringEscapeUtils.unescapeHtml4(mWMSProvider.mService.mAccessConstraints))),
                color);

        mWebViewLimitsInformationAccessConstraintsValue.loadData(limitsInformation, "text/html; charset=UTF-8", null);

        // As with the description, the listener is installed only when the raw text contains
        // links.
        ArrayList<String> limitsLinks = Text.extractLinks(mWMSProvider.mService.mAccessConstraints);
        if (limitsLinks.size() > 0)
            Text.setLinksOnClickListener(this, mWebViewLimitsInformationAccessConstraintsValue, limitsLinks);

        // Both overloads return true so links in the constraints page never load inside the
        // WebView.
        mWebViewLimitsInformationAccessConstraintsValue.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });

        // Fees are plain text, so no HTML processing is applied.
        mTextViewLimitsInformationFeesValue.setText(mWMSProvider.mService.mFees);

        // Connection Settings
        mEditTextConnectionSettingsUrl.setText(mWMSProvider.mService.mUrl);
        mEditTextConnectionSettingsUsername.setText(mWMSProvider.mService.mUsername);
        mEditViewConnectionSettingsPassword.setText(mWMSProvider.mService.mPassword);

        // Buttons
        mButtonConnectionSettingsRedownload.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                redownloadWMSInformation();
            }
        });

        mButtonConnectionSettingsTest.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                testWMS();
            }
        });

        mButtonConnectionSettingsUse.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                useWMS();
            }
        });

        // Image Format Settings
        if (mWMSProvider.mFormat != null && !mWMSProvider.mFormat.equals(""))
            mTextViewImageFormatSettingsImageFormat.setText(mWMSProvider.mFormat);
        else
            mTextViewImageFormatSettingsImageFormat.setText(getString(R.string.wms_provider_format_settings_image_format));

        mTextViewImageFormatSettingsImageFormat.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The format list is read at click time through getWMSProvider, so after a
                // download it reflects the replaced provider rather than the one present when the
                // listener was set.
                final String[] items = getWMSProvider().mCapability.mFormats.toArray
                        (
                                new String[getWMSProvider().mCapability.mFormats.size()]
                        );

                // Stays -1 when the stored format is not among the offered formats, so the dialog
                // opens with nothing preselected.
                int chosenItem = -1;
                for (int i = 0; i < items.length; i++)
                {
                    if (items[i].equals(getWMSProvider().mFormat))
                    {
                        chosenItem = i;
                        break;
                    }
                }

                Dialog.showListOneRowDialog
                (
                    WMSProviderActivity.this,
                    getString(R.string.wms_provider_format_settings_image_format),
                    items,
                    chosenItem,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int item)
                        {
                            // The choice is written to the provider and its label at once; it is
                            // saved only when onPause saves settings.
                            getWMSProvider().mFormat = items[item];
                            getImageFormatView().setText(getWMSProvider().mFormat);

                            // Reload current WMS layers
                            if (AppSettings.getInstance().mWMSProviderId == getWMSProvider().mId)
                            {
                                AppState.getInstance().mWMSManagerActivity.mProviderChanged = true;
                                AppState.getInstance().mMainActivity.mReloadWMSMap = true;
                            }
                        }
                    }
                );
            }
        });

        // Sizes are computed once per showWMSProvider call and captured by the size listener
        // below.
        final ArrayList<String> sizes = new ArrayList<>();
        // 512 is the fallback for both limits; if the width parses but the height throws, the
        // parsed width is kept with the default height.
        int maxWidth = 512;
        int maxHeight = 512;
        // If MaxWidth or MaxHeight values are invalid, then we use the default value
        try
        {
            // Integer.valueOf throws NumberFormatException on null, blank or non-numeric text,
            // which the empty catch absorbs.
            maxWidth = Integer.valueOf(mWMSProvider.mService.mMaxWidth);
            maxHeight = Integer.valueOf(mWMSProvider.mService.mMaxHeight);
        }
        catch (Exception e)
        {
        }

        // Use the smaller of the two dimensions
        maxHeight = (maxWidth <= maxHeight) ? maxWidth : maxHeight;

        // Round down to a power of two
        double log2 = Math.log(maxHeight) / Math.log(2);
        // For a limit of 1000: log2 is about 9.97, its fraction is positive, so the value becomes
        // 2^9 = 512.
        if (log2 - Math.floor(log2) > 0.0)
            maxHeight = (int)Math.pow(2, Math.floor(log2));

        // The list halves down to but excludes 64: 512 gives "512", "256", "128"; a limit of 64 or
        // less leaves the list empty.
        while (maxHeight > 64)
        {
            sizes.add(String.valueOf(maxHeight));
            maxHeight /= 2;
        }

        // An empty or null size shows the prompt string in place of a value.
        if (mWMSProvider.mSize != null && !mWMSProvider.mSize.equals(""))
            mTextViewImageFormatSettingsImageSize.setText(mWMSProvider.mSize);
        else
            mTextViewImageFormatSettingsImageSize.setText(getString(R.string.wms_provider_format_settings_image_size));

        mTextViewImageFormatSettingsImageSize.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final String[] sizesArray = sizes.toArray(new String[sizes.size()]);
                // Stays -1 when the stored size is not one of the computed sizes, so nothing is
                // preselected.
                int chosenItem = -1;
                for (int i = 0; i < sizesArray.length; i++)
                {
                    if (sizesArray[i].equals(getWMSProvider().mSize))
                    {
                        chosenItem = i;
                        break;
                    }
                }

                Dialog.showListOneRowDialog
                (
                    WMSProviderActivity.this,
                    getString(R.string.wms_provider_format_settings_image_size),
                    sizesArray,
                    chosenItem,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int item)
                        {
                            // The size is stored as the chosen string, e.g. "256", and the label
                            // is updated to match.
                            getWMSProvider().mSize = sizesArray[item];
                            getImageSizeView().setText(getWMSProvider().mSize);

                            // Reload current WMS layers
                            if (AppSettings.getInstance().mWMSProviderId == getWMSProvider().mId)
                            {
                                AppState.getInstance().mWMSManagerActivity.mProviderChanged = true;
                                AppState.getInstance().mMainActivity.mReloadWMSMap = true;
                            }
                        }
                    }
                );
            }
        });

        // Transparency is stored as the string "true" or "false"; the check box can be changed
        // only when the provider reports a requestable transparent layer.
        mCheckBoxImageFormatSettingsImageTransparent.setChecked(mWMSProvider.mTransparent.equals("true"));
        mCheckBoxImageFormatSettingsImageTransparent.setEnabled(mWMSProvider.hasRequestableTransparentLayer());
        // The initial state is set before this listener is attached, so on first display it does
        // not raise the reload flags.
        mCheckBoxImageFormatSettingsImageTransparent.setOnCheckedChangeListener
            (
                new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // Reads the provider at change time, which may have been replaced by a
                        // download.
                        if (getWMSProvider() == null) return;

                        getWMSProvider().mTransparent = isChecked ? "true" : "false";

                        // Reload current WMS layers
                        if (AppSettings.getInstance().mWMSProviderId == getWMSProvider().mId)
                        {
                            AppState.getInstance().mWMSManagerActivity.mProviderChanged = true;
                            AppState.getInstance().mMainActivity.mReloadWMSMap = true;
                        }
                    }
                }
            );

        // Layers Settings
        mLinearLayoutLayersSettingsContainer.removeAllViews();
        // Top-level layers start with no parent check box at indentation level 0; the returned
        // list is not needed here.
        createLayersLayouts
            (
                mLinearLayoutLayersSettingsContainer,
                null,
                mWMSProvider.mLayersList,
                0
            );

        // Hide empty rows and sections
        if (mWMSProvider.mService.mDescription.equals(""))
            {mLinearLayoutServiceInformationDescription.setVisibility(View.GONE);}
        else
            {mLinearLayoutServiceInformationDescription.setVisibility(View.VISIBLE);}

        // The two section colours alternate over the visible contact rows only, so hidden rows
        // leave no gap in the stripes.
        int[] sectionBackgrounds =
            {
                AppSettings.getInstance().getColor(R.attr.section_background_first),
                AppSettings.getInstance().getColor(R.attr.section_background_second)
            };

        // Starts at -1 so the first pre-increment yields index 0: with an empty person but a
        // visible organization and city, the organization gets the first colour and the city the
        // second.
        int backgroundCounter = -1;

        if (mWMSProvider.mService.mContactPerson.equals(""))
            {mLinearLayoutContactInformationPerson.setVisibility(View.GONE);}
        else
            {mLinearLayoutContactInformationPerson.setVisibility(View.VISIBLE); mLinearLayoutContactInformationPerson.setBackgroundColor(sectionBackgrounds[++backgroundCounter % 2]);}

        if (mWMSProvider.mService.mContactOrganization.equals(""))
            {mLinearLayoutContactInformationOrganization.setVisibility(View.GONE);}
        else
            {mLinearLayoutContactInformationOrganization.setVisibility(View.VISIBLE); mLinearLayoutContactInformationOrganization.setBackgroundColor(sectionBackgrounds[++backgroundCounter % 2]);}

        if (mWMSProvider.mService.mContactAddress.equals(""))
            {mLinearLayoutContactInformationAddress.setVisibility(View.GONE);}
        else
            {mLinearLayoutContactInformationAddress.setVisibility(View.VISIBLE); mLinearLayoutContactInformationAddress.setBackgroundColor(sectionBackgrounds[++backgroundCounter % 2]);}

        if (mWMSProvider.mService.mContactZip.equals(""))
            {mLinearLayoutContactInformationZip.setVisibility(View.GONE);}
        else
            {mLinearLayoutContactInformationZip.setVisibility(View.VISIBLE); mLinearLayoutContactInformationZip.setBackgroundColor(sectionBackgrounds[++backgroundCounter % 2]);}

        if (mWMSProvider.mService.mContactCity.equals(""))
            {mLinearLayoutContactInformationCity.setVisibility(View.GONE);}
        else
            {mLinearLayoutContactInformationCity.setVisibility(View.VISIBLE); mLinearLayoutContactInformationCity.setBackgroundColor(sectionBackgrounds[++backgroundCounter % 2]);}

        if (mWMSProvider.mService.mContactState.equals(""))
            {mLinearLayoutContactInformationState.setVisibility(View.GONE);}
        else
            {mLinearLayoutContactInformationState.setVisibility(View.VISIBLE); mLinearLayoutContactInformationState.setBackgroundColor(sectionBackgrounds[++backgroundCounter % 2]);}

        if (mWMSProvider.mService.mContactCountry.equals(""))
            {mLinearLayoutContactInformationCountry.setVisibility(View.GONE);}
        else
            {mLinearLayoutContactInformationCountry.setVisibility(View.VISIBLE); mLinearLayoutContactInformationCountry.setBackgroundColor(sectionBackgrounds[++backgroundCounter % 2]);}

        if (mWMSProvider.mService.mContactPhone.equals(""))
            {mLinearLayoutContactInformationPhone.setVisibility(View.GONE);}
        else
            {mLinearLayoutContactInformationPhone.setVisibility(View.VISIBLE); mLinearLayoutContactInformationPhone.setBackgroundColor(sectionBackgrounds[++backgroundCounter % 2]);}

        if (mWMSProvider.mService.mContactEmail.equals(""))
            {mLinearLayoutContactInformationEmail.setVisibility(View.GONE);}
        else
            {mLinearLayoutContactInformationEmail.setVisibility(View.VISIBLE); mLinearLayoutContactInformationEmail.setBackgroundColor(sectionBackgrounds[++backgroundCounter % 2]);}

        // The whole contact section is hidden only when all nine contact fields are empty.
        if (mWMSProvider.mService.mContactPerson.equals("") && mWMSProvider.mService.mContactOrganization.equals("") && mWMSProvider.mService.mContactAddress.equals("") && mWMSProvider.mService.mContactZip.equals("") && mWMSProvider.mService.mContactCity.equals("") && mWMSProvider.mService.mContactState.equals("") && mWMSProvider.mService.mContactCountry.equals("") && mWMSProvider.mService.mContactPhone.equals("") && mWMSProvider.mService.mContactEmail.equals(""))
            {mLinearLayoutContactInformationSection.setVisibility(View.GONE);}
        else
            {mLinearLayoutContactInformationSection.setVisibility(View.VISIBLE);}

        // Access constraints and fees are shown or hidden independently, without alternating
        // colours.
        if (mWMSProvider.mService.mAccessConstraints.equals(""))
            {mLinearLayoutLimitsInformationAccessConstraints.setVisibility(View.GONE);}
        else
            {mLinearLayoutLimitsInformationAccessConstraints.setVisibility(View.VISIBLE);}

        if (mWMSProvider.mService.mFees.equals(""))
            {mLinearLayoutLimitsInformationFees.setVisibility(View.GONE);}
        else
            {mLinearLayoutLimitsInformationFees.setVisibility(View.VISIBLE);}

        // The limits section disappears only when both of its rows are empty.
        if (mWMSProvider.mService.mAccessConstraints.equals("") && mWMSProvider.mService.mFees.equals(""))
            {mLinearLayoutLimitsInformationSection.setVisibility(View.GONE);}
        else
            {mLinearLayoutLimitsInformationSection.setVisibility(View.VISIBLE);}
    }

    /**
     * Test the wms by checking if the layers are properly set and trying to download a tile image
     */
    private void testWMS()
    {
        // Without a provider the test is skipped silently, with no dialog.
        if (mWMSProvider == null)
            return;

        // The layer string is rebuilt from the current selections before the configuration check,
        // so the test sees the latest check boxes.
        mWMSProvider.generateLayersString();

        if (mWMSProvider.isCorrectlySet())
        {
            // A new tester is created per run because an AsyncTask can be executed only once.
            mWMSSettingsTester = new WMSSettingsTester();
            mWMSSettingsTester.execute();
        }
        else
            Dialog.showOkDialog(this, R.string.dialog_wms_test_no_image_format_or_layers);
    }

    /**
     * Make the wms the currently used
     */
    private void useWMS()
    {
        if (mWMSProvider == null)
            return;

        mWMSProvider.generateLayersString();

        // Only a correctly set provider becomes the one in use; otherwise the user gets a dialog
        // and the selection is left unchanged.
        if (mWMSProvider.isCorrectlySet())
        {
            // Set the currently used WMS
            AppSettings.getInstance().mWMSProviderId = mWMSProvider.mId;
            // Both flags are set along with the id so the manager list and the main map refresh on
            // return.
            AppState.getInstance().mWMSManagerActivity.mProviderChanged = true;
            AppState.getInstance().mMainActivity.mReloadWMSMap = true;

            // Show the Main activity
            navigateUpTo(new Intent(this, MainActivity.class));
        }
        else
            Dialog.showOkDialog(this, R.string.dialog_wms_use_no_image_format_or_layers);
    }

    /**
     * Populate the layers settings tree with layers checkboxes and return them
     *
     * @param parentLayout LinearLayout that will contain the layers checkboxes
     * @param parentCheckBox CheckBox of the parent layer, or null for top-level layers
     * @param layersList ArrayList of Layer objects for the checkboxes generation
     * @param level Indentation level
     * @return ArrayList of the generated CheckBoxes
     */
    public ArrayList<CheckBox> createLayersLayouts(final LinearLayout parentLayout, final CheckBox parentCheckBox, final ArrayList<WMSProvider.Layer> layersList, int level)
    {
        // Builds the tree depth-first into one flat container: each layer's check box and divider
        // are followed by its whole subtree, indented by level. The returned list holds every
        // check box created at this level and below, in that same order.
        ArrayList<CheckBox> allCheckBoxes = new ArrayList<>();

        // Add a checkbox for each layer
        for (int i = 0; i < layersList.size(); i++)
        {
            final WMSProvider.Layer layer = layersList.get(i);

            // Create a new layer checkbox
            final CheckBox layerCheckBox = new AppCompatCheckBox(this);
            // The float overload of setTextSize uses scaled pixels, so this is 14sp.
            layerCheckBox.setTextSize(14f);
            layerCheckBox.setText(layer.mTitle);

            // Bold marks layers that have sub-layers.
            if (layer.mLayersList.size() > 0)
                layerCheckBox.setTypeface(Typeface.DEFAULT_BOLD);

            // A tag of true means a change to this box is passed down to its descendants; the
            // child handler below turns it off briefly while syncing the parent.
            layerCheckBox.setTag(true);

            // Only layers with a description get a long press; it shows that text in a dialog.
            if (!layer.mDescription.equals(""))
            {
                layerCheckBox.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        // Show the description
                        Dialog.showOkDialog(WMSProviderActivity.this, getString(R.string.wms_provider_service_description), layer.mDescription);

                        return true;
                    }
                });
            }

            // Indent
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // leftMargin is in pixels, so level 2 indents by 30 pixels regardless of screen
            // density.
            params.leftMargin = level * 15;
            allCheckBoxes.add(layerCheckBox);

            parentLayout.addView(layerCheckBox, params);

            // A one-pixel line in the theme's divider colour follows each check box.
            ImageView divider = new ImageView(this);
            divider.setBackgroundColor(AppSettings.getInstance().getColor(R.attr.wms_layers_checkbox_divider));
            parentLayout.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

            // Create and then add the chidren checkboxes if the layer has subLayers (meaning children layers)
            // Then add them to the allCheckBoxes list
            // Obviously this is a recursion
            ArrayList<CheckBox> tmpLayersList = new ArrayList<>();
            if (layer.mLayersList.size() > 0)
            {
                tmpLayersList = createLayersLayouts(parentLayout, layerCheckBox, layer.mLayersList, level + 1);
                allCheckBoxes.addAll(tmpLayersList);
            }

            // A final copy is needed for the anonymous listener; it holds all descendants, not
            // just direct children.
            final ArrayList<CheckBox> finalTmpLayersList = tmpLayersList;
            layerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // Reload current WMS layers
                    if (AppSettings.getInstance().mWMSProviderId == getWMSProvider().mId)
                    {
                        AppState.getInstance().mWMSManagerActivity.mProviderChanged = true;
                        AppState.getInstance().mMainActivity.mReloadWMSMap = true;
                    }

                    // Keep the layer's checked state updated
                    layer.mChecked = isChecked;

                    // If this layer has children layers then also mimic a click event on each of them
                    if (buttonView.getTag() == Boolean.TRUE)
                        for (int i = 0; i < finalTmpLayersList.size(); i++)
                            finalTmpLayersList.get(i).setChecked(isChecked);

                    // If this CheckBox has a parent CheckBox then according to the checked state
                    // of the children checkboxes the parent checkbox should be checked or unchecked
                    if (parentCheckBox != null)
                    {
                        // layersList is this box's sibling list: with siblings A and B, unchecking
                        // A makes the parent unchecked, and checking A again while B is checked
                        // makes it checked again.
                        boolean allChildCheckBoxesChecked = true;
                        for (int i = 0; i < layersList.size(); i++)
                        {
                            if (!layersList.get(i).mChecked)
                            {
                                allChildCheckBoxesChecked = false;
                                break;
                            }
                        }

                        // Keep the parent from passing its new state down to its children
                        parentCheckBox.setTag(false);
                        // The parent's own listener then updates its mChecked and, since it too
                        // may have a parent, the sync continues up to the top level.
                        if (allChildCheckBoxesChecked)
                            parentCheckBox.setChecked(true);
                        else
                            parentCheckBox.setChecked(false);
                        // The tag is restored so a direct tap on the parent still passes its state
                        // down.
                        parentCheckBox.setTag(true);
                    }
                }
            });

            // Now that the listener is set we check the initial checked state
            layerCheckBox.setChecked(layer.mChecked);
        }

        // Callers use the result to know each box's descendants; the top-level call discards it.
        return allCheckBoxes;
    }

    /**
     * Anonymous listeners use these accessors so they read the current fields when they fire
     * rather than values captured earlier.
     */
    private WMSProvider getWMSProvider()
    {
        return mWMSProvider;
    }

    private TextView getImageFormatView()
    {
        return mTextViewImageFormatSettingsImageFormat;
    }

    private TextView getImageSizeView()
    {
        return mTextViewImageFormatSettingsImageSize;
    }

    /**
     * Runs one WMS test: onPreExecute shows an indeterminate progress dialog, doInBackground
     * requests a sample tile and posts the result dialog, and onPostExecute or onCancelled closes
     * the progress dialog.
     */
    private class WMSSettingsTester extends AsyncTask<Void, String, Void>
    {
        /**
         * Stays null when onPreExecute skipped the dialog, which cancelProgressDialog allows for.
         */
        private ProgressDialog mProgressDialog = null;

        @Override
        public void onPreExecute()
        {
            // The dialog is not shown for a cancelled task or a finishing or destroyed activity,
            // since a dialog there cannot be attached to a live window.
            if (!this.isCancelled() && !WMSProviderActivity.this.isFinishing() && !WMSProviderActivity.this.isDestroyed())
                mProgressDialog = ProgressDialog.show(WMSProviderActivity.this, getString(R.string.dialog_please_wait), getString(R.string.dialog_testing), true);
        }

        @Override
        public Void doInBackground(Void... params)
        {
            // Stays false when the request throws or returns no usable image.
            boolean testOk = false;

            try
            {
                // Request a sample tile
                Tile tile = WMSTileProviderFactory.createWMSTileProvider(getWMSProvider()).getTile(4, 4, 3);

                // Success requires a real tile: not null, not the NO_TILE marker, and with
                // positive width and height.
                if ((tile != null) && (tile != TileProvider.NO_TILE) && (tile.width > 0) && (tile.height > 0))
                    testOk = true;
            }
            catch (Exception e)
            {
            }

            final boolean finalTestOk = testOk;

            // Dialogs must be shown on the UI thread; isCancelled refers to this task, while
            // isFinishing and isDestroyed resolve to the activity.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        if (!isCancelled() && !isFinishing() && !isDestroyed())
                        {
                            // The app name is formatted into both the success and failure
                            // messages.
                            if (finalTestOk)
                                Dialog.showOkDialog(getOuterActivity(), String.format(getOuterActivity().getString(R.string.dialog_wms_test_ok), getString(R.string.app_name)));
                            else
                                Dialog.showOkDialog(getOuterActivity(), String.format(getOuterActivity().getString(R.string.dialog_wms_test_not_ok), getString(R.string.app_name)));
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            });

            return null;
        }

        /**
         * Called from onPostExecute, onCancelled and the activity's onDestroy; any exception from
         * a window already gone is swallowed.
         */
        private void cancelProgressDialog()
        {
            try
            {
                if (mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.cancel();
            }
            catch (Exception e)
            {
            }
        }

        @Override
        public void onPostExecute(Void result)
        {
            // Both the result runnable and this method are queued on the main thread after the
            // tile request, the runnable first, so the result dialog appears as the progress
            // dialog closes.
            cancelProgressDialog();
        }

        @Override
        public void onCancelled(Void result)
        {
            // Covers tasks cancelled from onDestroy, where onPostExecute is not called.
            cancelProgressDialog();
        }
        /**
         * Inside the posted Runnable, this refers to the Runnable, so the activity is reached
         * through this method.
         */
        final WMSProviderActivity getOuterActivity() { return WMSProviderActivity.this; }
    }
    // endregion
}
