/*
 * Lists the user's custom online map tile providers and lets the user add, edit, choose, stop
 * using and delete them, keeping the shared provider list in AppSettings up to date. An add or
 * edit goes through one dialog, which checks for an empty name and a duplicate URL and picks an
 * id. Then the provider is stored at once, or only after TMSSettingsTester has fetched a tile in
 * the background. Choosing, editing a URL or login, or deleting the chosen provider sets the
 * reload flags in AppState so the main map picks up the change. Settings are saved on pause, and
 * the list is rebuilt on resume and after each stored change.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.adapter.ListItemArrayAdapter;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.model.CustomTMSProvider;
import com.velsarel.android.app.gpxviewer.model.ListItem;
import com.velsarel.android.app.gpxviewer.model.ListItemWithIcon;
import com.velsarel.android.app.gpxviewer.model.TMSProvider;
import com.velsarel.android.app.gpxviewer.model.TMSTileProviderFactory;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Activity that allows the user to manage custom TMS providers.
 */
public class TMSManagerActivity extends AppCompatActivity {

    private static final String HELP_LINK = "https://docs.example/gpxviewer/doku.php?id=docs:settings_maps_custom_online_map_manager";

    /**
     * Floor for ids of new custom providers: a new id is one more than the larger of this value
     * and every existing id, so the first custom provider gets 10001.
     */
    public static final int STARTING_CUSTOM_TMS_PROVIDER_ID = 10000;

    private RelativeLayout mRelativeLayoutTMSManager = null;
    private Toolbar mToolbarActionbar = null;
    private ListView mListView = null;
    private FloatingActionButton mFab = null;
    /**
     * Holds the most recently started tester so onDestroy can cancel it; each new test replaces
     * it.
     */
    private TMSSettingsTester mTMSSettingsTester = null;
    /**
     * Replaced with a new adapter on every fill, so item positions always refer to the latest
     * rebuilt list.
     */
    private ListItemArrayAdapter mAdapter;

    /**
     * Tests a TMS provider in background by requesting tiles and stores the provider when the test succeeds.
     */
    private class TMSSettingsTester extends AsyncTask<Void, String, Void> {

        /**
         * A null old provider means the test is for an added provider; otherwise the new one
         * replaces the old one at the same list position.
         */
        private CustomTMSProvider mOldTMSProvider;
        private CustomTMSProvider mNewTMSProvider;
        /**
         * Built from the new provider; used only to fetch test tiles.
         */
        private TileProvider mTileProvider;
        private ProgressDialog mProgressDialog = null;

        public TMSSettingsTester(TileProvider tileProvider, CustomTMSProvider oldTMSProvider, CustomTMSProvider newTMSProvider) {
            mTileProvider = tileProvider;
            mOldTMSProvider = oldTMSProvider;
            mNewTMSProvider = newTMSProvider;
        }

        @Override
        protected void onPreExecute() {
            // isFinishing and isDestroyed here are the enclosing activity's methods, so no
            // progress dialog is shown for an activity that is going away.
            if (isCancelled() || isFinishing() || isDestroyed()) {
                return;
            }

            mProgressDialog = ProgressDialog.show(TMSManagerActivity.this, getString(R.string.dialog_please_wait),
                    getString(R.string.dialog_testing), true);
        }

        @Override
        protected void onProgressUpdate(String... strings) {
            super.onProgressUpdate(strings);
        }

        @Override
        protected Void doInBackground(Void... data) {
            boolean testOk;

            // The tile test is skipped for an edit whose old provider has no URLs or keeps the
            // same first URL; for example, renaming a provider while leaving its URL unchanged
            // counts as a pass without any network request.
            if (mOldTMSProvider != null && (mOldTMSProvider.mUrls.length <= 0 || mOldTMSProvider.mUrls[0].equals(mNewTMSProvider.mUrls[0]))) {
                // the first url did not change, so there is nothing new to test
                testOk = true;
            } else {
                testOk = false;

                // Any exception while fetching tiles is swallowed and leaves testOk false, so an
                // unreachable server reads as a failed test.
                try {
                    // check if any tile of zoom level 3 (x and y 0 to 7) has data
                    for (int z = 0; z < 8; z++) {
                        for (int x = 0; x < 8; x++) {
                            // The outer counter is passed as the row argument and 3 as the zoom,
                            // so up to 64 tiles are tried and the loops stop at the first tile
                            // with a positive width and height.
                            Tile tile = mTileProvider.getTile(x, z, 3);

                            if (tile != null && tile != TileProvider.NO_TILE && tile.width > 0 && tile.height > 0) {
                                testOk = true;
                                break;
                            }
                        }

                        if (testOk) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }
            }

            // thisActivity holds the tester itself, not the activity; the Runnable uses it to
            // check isCancelled and to reach the activity through getOuterActivity.
            final boolean finalTestOk = testOk;
            final TMSSettingsTester thisActivity = this;

            // The outcome is applied on the UI thread because it changes the shared provider list,
            // the adapter and dialogs.
            TMSManagerActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Drops the outcome if the test was cancelled in onDestroy or the activity
                        // is finishing, so nothing touches a dead activity.
                        if (thisActivity.isCancelled() || thisActivity.getOuterActivity().isFinishing() || thisActivity.getOuterActivity().isDestroyed()) {
                            return;
                        }

                        if (finalTestOk) {
                            if (mOldTMSProvider != null) {
                                // The new provider replaces the old one at the same index, so list
                                // order and the id are kept.
                                int index = AppSettings.getInstance().mTMSProviders.indexOf(mOldTMSProvider);
                                AppSettings.getInstance().mTMSProviders.set(index, mNewTMSProvider);

                                if (needsMapReload(mOldTMSProvider, mNewTMSProvider)) {
                                    AppState.getInstance().mTMSManagerActivity.mProviderChanged = true;
                                    AppState.getInstance().mMainActivity.mReloadTMSMap = true;
                                }
                            } else {
                                AppSettings.getInstance().mTMSProviders.add(mNewTMSProvider);
                            }

                            refreshList();
                        } else {
                            // On a failed test of an edit, the new name is still copied onto the
                            // old provider, so a rename survives while the untested URL is
                            // discarded.
                            if (mOldTMSProvider != null) {
                                mOldTMSProvider.mName = mNewTMSProvider.mName;
                                refreshList();
                            }

                            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(TMSManagerActivity.this);
                            alertBuilder.setMessage(getString(R.string.dialog_tms_test_not_ok) + " " + getString(R.string.dialog_try_again));
                            alertBuilder.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Yes reopens the edit dialog filled with the values that
                                    // failed, with the same old provider, so a retry stays an add
                                    // or an edit as before.
                                    showEditTMSDialog(thisActivity.getOuterActivity(), mNewTMSProvider.mName, mNewTMSProvider.mUrls[0],
                                            mNewTMSProvider.mUsername, mNewTMSProvider.mPassword, mOldTMSProvider);
                                }
                            });
                            alertBuilder.setNegativeButton(getString(R.string.dialog_button_no), null);
                            alertBuilder.show();
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
            });

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            cancelProgressDialog();
        }

        @Override
        protected void onCancelled(Void result) {
            cancelProgressDialog();
        }

        /**
         * Lets the anonymous Runnable and listener reach the activity, where this would mean the
         * inner object.
         */
        final TMSManagerActivity getOuterActivity() {
            return TMSManagerActivity.this;
        }

        /**
         * The dialog is cancelled only if it exists and is still showing; exceptions from a
         * detached window are swallowed.
         */
        private void cancelProgressDialog() {
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.cancel();
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Applies the app's chosen language to the base context before any resources are read.
        MainApplication.setLanguage(this, base);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set Theme for this Activity
        setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));

        setContentView(R.layout.activity_tms_manager);

        // Back simply finishes; all changes are already in AppSettings and get saved in onPause.
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true/* default to enabled */) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        };

        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        mRelativeLayoutTMSManager = findViewById(R.id.relativeLayoutTMSManager);

        // Window insets are applied only on API level 35 and later.
        if (mRelativeLayoutTMSManager != null && Build.VERSION.SDK_INT >= 35) {
            Util.setWindowInsets(mRelativeLayoutTMSManager);
        }

        // toolbar
        mToolbarActionbar = findViewById(R.id.toolbarActionbar);
        setSupportActionBar(mToolbarActionbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Util.refreshAppCompatActivityLabel(this);

        mListView = findViewById(android.R.id.list);
        mListView.setOnItemClickListener(mOnClickListener);
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // The list item's id leads back to the stored provider; the list holds only custom
                // providers, so the cast holds.
                ListItemWithIcon listItem = (ListItemWithIcon) mAdapter.getItem(position);
                CustomTMSProvider tmsProvider = (CustomTMSProvider) AppSettings.getInstance().getTMSProviderById(listItem.getId());

                showEditTMSDialog(tmsProvider);
                return true;
            }
        });

        mFab = findViewById(R.id.fab);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddNewTMSDialog();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tms_manager, menu);

        // set help Drawable
        MenuItem menuItem = menu.findItem(R.id.menu_help);

        if (menuItem != null) {
            Drawable drawable = getDrawable(R.drawable.menu_help_padding);
            if (drawable != null) {
                // Mutated so the tint does not alter other users of the same help drawable.
                drawable = drawable.mutate();
                Util.setColorFilter(drawable, AppSettings.getInstance().getColor(R.attr.default_text_primary));
                menuItem.setIcon(drawable);
            }
        }

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The progress dialog is closed first. Cancelling makes the tester's UI Runnable return
        // early, so no list or dialog work runs after the activity is destroyed.
        if (mTMSSettingsTester != null) {
            mTMSSettingsTester.cancelProgressDialog();
            mTMSSettingsTester.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.menu_help) {
            Util.openInternetBrowser(this, HELP_LINK, 0);
        } else if (id == R.id.menu_add_new_tms) {
            showAddNewTMSDialog();
        } else if (id == R.id.menu_delete_all_tmss) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setMessage(getString(R.string.dialog_confirm_delete_all_tms));
            alertBuilder.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // If the currently chosen provider is a custom one, the selection is reset to
                    // 0 before removal; ids are unique, so the loop stops at the first match.
                    ArrayList<CustomTMSProvider> allCustomTMSProviders = AppSettings.getInstance().getCustomTMSProviders();

                    for (int i = 0; i < allCustomTMSProviders.size(); i++) {
                        CustomTMSProvider tmsProvider = allCustomTMSProviders.get(i);

                        if (tmsProvider.mId == AppSettings.getInstance().mTMSProviderId) {
                            AppSettings.getInstance().mTMSProviderId = 0;
                            break;
                        }
                    }

                    // Only custom providers are removed; other entries in mTMSProviders stay.
                    AppSettings.getInstance().mTMSProviders.removeAll(allCustomTMSProviders);

                    AppState.getInstance().mTMSManagerActivity.mProviderChanged = true;
                    AppState.getInstance().mMainActivity.mReloadTMSMap = true;

                    // The adapter is emptied directly instead of rebuilt, since no custom
                    // providers remain.
                    mAdapter.clear();
                    mAdapter.notifyDataSetChanged();
                }
            });
            alertBuilder.setNegativeButton(getString(R.string.dialog_button_no), null);
            alertBuilder.show();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here persists every add, edit, delete and selection made on this screen, since
        // none of them saves on its own.
        AppState.getInstance().saveState();
        AppSettings.getInstance().saveSettings(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Util.setWindowMode(this);

        // The list is rebuilt every time the screen becomes visible, so changes made elsewhere
        // appear.
        fill();
    }

    /**
     * Builds one item per custom provider, tinting the chosen provider's icon differently, and
     * swaps in a new adapter while keeping the scroll position.
     */
    private void fill() {
        ArrayList<ListItem> tmsList = new ArrayList<>();

        ArrayList<CustomTMSProvider> allCustomTMSProviders = AppSettings.getInstance().getCustomTMSProviders();

        Drawable unchosenDrawable = getDrawable(R.drawable.ic_cloud);
        Util.setColorFilter(unchosenDrawable, AppSettings.getInstance().getColor(R.attr.default_text_primary));

        // Mutated so its tint differs from the unchosen icon taken from the same resource.
        Drawable chosenDrawable = getDrawable(R.drawable.ic_cloud).mutate();
        Util.setColorFilter(chosenDrawable, AppSettings.getInstance().getColor(R.attr.menu_item_enabled));

        for (int i = 0; i < allCustomTMSProviders.size(); i++) {
            CustomTMSProvider tmsProvider = allCustomTMSProviders.get(i);
            ListItemWithIcon item = getListItem(tmsProvider, unchosenDrawable, chosenDrawable);
            tmsList.add(item);
        }

        // The first visible index and its pixel offset are read before the adapter is replaced and
        // reapplied after it, so the list does not jump back to the top.
        int index = mListView.getFirstVisiblePosition();
        View topElementView = mListView.getChildAt(0);
        int top = topElementView != null ? topElementView.getTop() : 0;

        mAdapter = new ListItemArrayAdapter(this, tmsList);
        mListView.setAdapter(mAdapter);
        mListView.setSelectionFromTop(index, top);
    }

    private void refreshList() {
        fill();
    }

    /**
     * Unlike fill, leaves the unchosen icon untinted; used when the user stops using a provider so
     * its item loses the chosen colour.
     */
    private ListItemWithIcon getListItem(CustomTMSProvider tmsProvider) {
        Drawable unchosenDrawable = getDrawable(R.drawable.ic_cloud);

        Drawable chosenDrawable = getDrawable(R.drawable.ic_cloud).mutate();
        Util.setColorFilter(chosenDrawable, AppSettings.getInstance().getColor(R.attr.menu_item_enabled));

        return getListItem(tmsProvider, unchosenDrawable, chosenDrawable);
    }

    private ListItemWithIcon getListItem(CustomTMSProvider tmsProvider, Drawable unchosenDrawable, Drawable chosenDrawable) {
        // The chosen icon goes only to the provider whose id equals the stored selected id; the
        // full name fills both text fields.
        ListItemWithIcon item = new ListItemWithIcon(null, this,
                tmsProvider.getNameFull(this), tmsProvider.getNameFull(this),
                tmsProvider.getDesc(this), tmsProvider.mId == AppSettings.getInstance().mTMSProviderId ? chosenDrawable : unchosenDrawable);
        item.setId(tmsProvider.mId);

        return item;
    }

    private void showAddNewTMSDialog() {
        // Opens the dialog in add mode: empty name, a template URL, no credentials and a null old
        // provider.
        showEditTMSDialog(this, "", "http://online.map/{z}/{x}/{y}.png", "", "", null);
    }

    private void showEditTMSDialog(CustomTMSProvider oldTMSProvider) {
        // Only the first URL is shown for editing; saving stores a provider with that single URL.
        showEditTMSDialog(this, oldTMSProvider.mName, oldTMSProvider.mUrls[0], oldTMSProvider.mUsername, oldTMSProvider.mPassword, oldTMSProvider);
    }

    /**
     * Static so it can be called again from its own retry listener and from the tester, always
     * with an explicit activity; a null old provider means add, otherwise edit.
     */
    private static void showEditTMSDialog(final TMSManagerActivity activity, String tmsName, String tmsUrl, String tmsUsername,
                                          String tmsPassword, final CustomTMSProvider oldTMSProvider) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(activity.getString(R.string.dialog_tms_name_url));
        View nameView = View.inflate(activity, R.layout.dialog_edit_tms, null);

        final EditText editTextFileName = nameView.findViewById(R.id.editTextFileName);
        editTextFileName.setText(tmsName);

        final EditText editTextUrl = nameView.findViewById(R.id.editTextUrl);
        editTextUrl.setText(tmsUrl);
        // Puts the cursor at the end of the URL so typing continues the template.
        editTextUrl.setSelection(editTextUrl.getText().length());

        final CheckBox checkBoxTest = nameView.findViewById(R.id.checkboxTest);
        // Testing is on by default each time the dialog opens.
        checkBoxTest.setChecked(true);

        final EditText editTextUsername = nameView.findViewById(R.id.editTextUsername);
        editTextUsername.setText(tmsUsername);

        final EditText editTextPassword = nameView.findViewById(R.id.editTextPassword);
        editTextPassword.setText(tmsPassword);

        alertDialog.setView(nameView);

        alertDialog.setPositiveButton(activity.getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Name and URL are trimmed; username and password are kept exactly as typed.
                String tmsName = editTextFileName.getText().toString().trim();
                String tmsUrl = editTextUrl.getText().toString().trim();
                String tmsUsername = editTextUsername.getText().toString();
                String tmsPassword = editTextPassword.getText().toString();

                // A blank name opens a retry prompt; Yes reopens this dialog with the entered
                // values, and No drops them.
                if (tmsName.equals("")) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
                    alertBuilder.setMessage(activity.getString(R.string.dialog_tms_missing_name) + " " + activity.getString(R.string.dialog_try_again));
                    alertBuilder.setPositiveButton(activity.getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            showEditTMSDialog(activity, tmsName, tmsUrl, tmsUsername, tmsPassword, oldTMSProvider);
                        }
                    });
                    alertBuilder.setNegativeButton(activity.getString(R.string.dialog_button_no), null);
                    alertBuilder.show();
                } else {
                    boolean urlExists = false;

                    // A URL may not repeat across any provider, built-in or custom, except the one
                    // being edited; providers with null URLs are skipped, and any matching URL of
                    // a provider counts.
                    for (int j = 0; j < AppSettings.getInstance().mTMSProviders.size(); j++) {
                        TMSProvider compareTMSProvider = AppSettings.getInstance().mTMSProviders.get(j);

                        // ignore check for oldTMSProvider
                        if (oldTMSProvider == compareTMSProvider) {
                            continue;
                        }

                        if (compareTMSProvider.mUrls != null) {
                            for (int i = 0; i < compareTMSProvider.mUrls.length; i++) {
                                if (compareTMSProvider.mUrls[i].equals(tmsUrl)) {
                                    urlExists = true;
                                    break;
                                }
                            }

                            if (urlExists) {
                                break;
                            }
                        }
                    }

                    if (urlExists) {
                        Dialog.showOkDialog(activity, R.string.dialog_tms_is_added);
                    } else {
                        int newId;

                        // Example: with ids 1, 2 and 10003 the loop leaves 10003 and the new id is
                        // 10004; with no id above 10000 it is 10001.
                        if (oldTMSProvider == null) {
                            newId = STARTING_CUSTOM_TMS_PROVIDER_ID;

                            for (int i = 0; i < AppSettings.getInstance().mTMSProviders.size(); i++) {
                                TMSProvider tmsProviderItem = AppSettings.getInstance().mTMSProviders.get(i);

                                if (tmsProviderItem.mId > newId) {
                                    newId = tmsProviderItem.mId;
                                }
                            }

                            newId++;
                        } else {
                            // An edit keeps its id, so a stored selection of this provider stays
                            // valid.
                            newId = oldTMSProvider.mId;
                        }

                        // The new provider gets one URL, an empty description and a single true
                        // flag.
                        CustomTMSProvider newTMSProvider = new CustomTMSProvider(newId, tmsName, "", new String[]{tmsUrl},
                                new boolean[]{true}, tmsUsername, tmsPassword);

                        TileProvider tileProvider = TMSTileProviderFactory.createTMSTileProvider(newTMSProvider);

                        if (checkBoxTest.isChecked()) {
                            // Stored on the activity before starting, so onDestroy can cancel the
                            // running test.
                            TMSManagerActivity.setTMSSettingsTester(activity, activity.new TMSSettingsTester(tileProvider, oldTMSProvider, newTMSProvider));
                            TMSManagerActivity.getTMSSettingsTester(activity).execute();
                        } else {
                            // Without a test the provider is stored at once, with the same
                            // replace-or-append and reload rules as a passed test.
                            if (oldTMSProvider != null) {
                                int index = AppSettings.getInstance().mTMSProviders.indexOf(oldTMSProvider);
                                AppSettings.getInstance().mTMSProviders.set(index, newTMSProvider);

                                if (needsMapReload(oldTMSProvider, newTMSProvider)) {
                                    AppState.getInstance().mTMSManagerActivity.mProviderChanged = true;
                                    AppState.getInstance().mMainActivity.mReloadTMSMap = true;
                                }
                            } else {
                                AppSettings.getInstance().mTMSProviders.add(newTMSProvider);
                            }

                            refreshList(activity);
                        }
                    }
                }
            }
        });

        alertDialog.setNegativeButton(activity.getString(R.string.dialog_button_cancel), null);
        alertDialog.show();
    }

    /**
     * Tapping a provider opens a four-entry menu whose indexes match the order of tmsStringList.
     */
    private final AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapter, View view, final int position, long arg) {
            ListItemWithIcon listItem = (ListItemWithIcon) mAdapter.getItem(position);
            final CustomTMSProvider tmsProvider = (CustomTMSProvider) AppSettings.getInstance().getTMSProviderById(listItem.getId());

            // Captured at tap time; it decides both the toggle text and what the use and delete
            // entries do.
            final boolean isTMSProviderChosen = AppSettings.getInstance().mTMSProviderId == listItem.getId();

            final CharSequence[] tmsStringList = {
                    getString(R.string.tms_manager_menu_add_new_tms), getString(R.string.tms_manager_menu_edit_tms),
                    getString(!isTMSProviderChosen ? R.string.tms_manager_menu_use_this_tms : R.string.tms_manager_menu_stop_use_this_tms),
                    getString(R.string.tms_manager_menu_delete_tms)
            };

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(TMSManagerActivity.this);
            alertDialog.setTitle(getString(R.string.dialog_options));
            alertDialog.setItems(tmsStringList, new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int index) {
                    if (index == 0) {
                        openAddNewTMSDialog(TMSManagerActivity.this);
                    } else if (index == 1) {
                        if (tmsProvider != null) {
                            openEditTMSDialog(TMSManagerActivity.this, tmsProvider);
                        }
                    } else if (index == 2) {
                        if (tmsProvider != null) {
                            // Both choosing and un-choosing a provider flag the main map for
                            // reload.
                            AppState.getInstance().mTMSManagerActivity.mProviderChanged = true;
                            AppState.getInstance().mMainActivity.mReloadTMSMap = true;

                            if (!isTMSProviderChosen) {
                                AppSettings.getInstance().mTMSProviderId = listItem.getId();
                                // Choosing a provider returns straight to MainActivity, which will
                                // reload the map.
                                navigateUpTo(new Intent(TMSManagerActivity.this, MainActivity.class));
                            } else {
                                AppSettings.getInstance().mTMSProviderId = 0;
                                // remove colors
                                mAdapter.setItem(position, getListItem(TMSManagerActivity.this, tmsProvider));
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    } else if (index == 3) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(TMSManagerActivity.this);
                        alertDialog.setMessage(getString(R.string.dialog_confirm_delete_tms));
                        alertDialog.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Deleting the chosen provider also clears the selection and flags
                                // a reload; deleting any other provider leaves the map alone.
                                AppSettings.getInstance().deleteTMSProviderById(listItem.getId());

                                if (isTMSProviderChosen) {
                                    AppSettings.getInstance().mTMSProviderId = 0;
                                    AppState.getInstance().mTMSManagerActivity.mProviderChanged = true;
                                    AppState.getInstance().mMainActivity.mReloadTMSMap = true;
                                }

                                mAdapter.remove(listItem);
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                        alertDialog.setNegativeButton(getString(R.string.dialog_button_no), null);
                        alertDialog.show();
                    }
                }
            });
            alertDialog.show();
        }
    };

    /**
     * These static helpers forward to instance members so the static dialog code and the anonymous
     * listeners can reach them through an explicit activity.
     */
    private static void setTMSSettingsTester(TMSManagerActivity activity, TMSSettingsTester tmsSettingsTester) {
        activity.mTMSSettingsTester = tmsSettingsTester;
    }

    private static TMSSettingsTester getTMSSettingsTester(TMSManagerActivity activity) {
        return activity.mTMSSettingsTester;
    }

    private static ListItemWithIcon getListItem(TMSManagerActivity activity, CustomTMSProvider tmsProvider) {
        return activity.getListItem(tmsProvider);
    }

    /**
     * The map is reloaded only when the first URL, the username or the password actually changed;
     * a pure rename needs no reload.
     */
    private static boolean needsMapReload(CustomTMSProvider oldTMSProvider, CustomTMSProvider newTMSProvider) {
        return oldTMSProvider.mUrls.length > 0 && !oldTMSProvider.mUrls[0].equals(newTMSProvider.mUrls[0])
                || !Objects.equals(oldTMSProvider.mUsername, newTMSProvider.mUsername)
                || !Objects.equals(oldTMSProvider.mPassword, newTMSProvider.mPassword);
    }

    private static void refreshList(TMSManagerActivity activity) {
        activity.refreshList();
    }

    private static void openAddNewTMSDialog(TMSManagerActivity activity) {
        activity.showAddNewTMSDialog();
    }

    private static void openEditTMSDialog(TMSManagerActivity activity, CustomTMSProvider tmsProvider) {
        activity.showEditTMSDialog(tmsProvider);
    }
}
