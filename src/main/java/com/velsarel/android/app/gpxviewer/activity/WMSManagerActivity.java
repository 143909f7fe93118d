/*
 * Shows the saved WMS providers as a list and lets the user add, edit, re-download, select,
 * unselect and delete them. The list is rebuilt from AppSettings in fill() on every resume, and
 * each row's icon tint shows whether its id equals AppSettings.mWMSProviderId, where -1 means no
 * provider is in use. Adding and re-downloading run through the single WMSProviderLoaderTask
 * field, whose success and failure listeners move UI work back onto the UI thread; a failed add
 * can reopen the add dialog with the values already typed. Selection changes raise flags in
 * AppState for other screens, and the list's scroll position is saved in AppState when leaving and
 * restored on resume. A VIEW intent with the custom scheme pre-fills the add dialog.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.adapter.ListItemArrayAdapter;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.model.ListItem;
import com.velsarel.android.app.gpxviewer.model.ListItemWithIcon;
import com.velsarel.android.app.gpxviewer.model.WMSProvider;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.worker.WMSProviderLoaderTask;

import java.util.ArrayList;
import java.util.Collections;

public class WMSManagerActivity extends AppCompatActivity {
    private static final String HELP_LINK = "https://docs.mapapp.example/viewer/doku.php?id=docs:settings_maps_wms_manager";

    /**
     * Root layout, kept only so window insets can be applied to it on newer Android releases.
     */
    private RelativeLayout mRelativeLayoutWMSManager = null;

    private Toolbar               mToolbarActionbar = null;
    private ListView              mListView         = null;
    private ListItemArrayAdapter  mAdapter          = null;
    private FloatingActionButton  mFab              = null;

    /**
     * True between onResume and onPause; loader callbacks read it so they only show dialogs while
     * this screen is visible.
     */
    private boolean mIsApplicationInForeground = false;

    /**
     * Holds only the most recently started loader, for an add or a re-download; starting another
     * one replaces the reference, so onDestroy can only cancel the latest.
     */
    private WMSProviderLoaderTask mWMSProviderLoaderTask = null;

    @Override
    public void attachBaseContext(Context baseContext) {
        // The language is applied after the base context is attached, so resources loaded later by
        // this activity use the chosen locale.
        super.attachBaseContext(baseContext);

        MainApplication.setLanguage(this, baseContext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set after super.onCreate but before setContentView, so the inflated layout
        // picks up the themed attributes.
        setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));
        setContentView(R.layout.activity_wms_manager);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Leaving with back resets the saved scroll position, so the next time the manager
                // opens it starts at the top; the home button does the same.
                AppState.getInstance().mWMSManagerActivity.mScrollbarPositionIndex = 0;
                AppState.getInstance().mWMSManagerActivity.mScrollbarPositionTop = 0;

                // Save the state
                AppState.getInstance().saveState();

                finish();
            }
        });

        mRelativeLayoutWMSManager = findViewById(R.id.relativeLayoutWMSManager);

        // Insets are applied only on the newest SDK level and only if the layout really has this
        // view.
        if (mRelativeLayoutWMSManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            Util.setWindowInsets(mRelativeLayoutWMSManager);
        }

        // Toolbar
        mToolbarActionbar = findViewById(R.id.toolbarActionbar);
        setSupportActionBar(mToolbarActionbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Updates the AppCompat AppBar
        Util.refreshAppCompatActivityLabel(this);

        // The list uses the platform list id; short taps open the options menu, long taps go
        // straight to the provider's settings.
        mListView = findViewById(android.R.id.list);
        mListView.setOnItemClickListener(mOnClickListener);
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // Every row built by getListItem is a ListItemWithIcon whose id is the provider
                // id, so the cast and the id lookup hold as long as fill is the only thing filling
                // the adapter.
                final ListItemWithIcon item = (ListItemWithIcon) mAdapter.getItem(pos);

                // Open WMS provider settings
                openWMSProviderActivity(WMSManagerActivity.this, item.getId());

                return true;
            }
        });

        mFab = findViewById(R.id.fab);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddNewWMSDialog(WMSManagerActivity.this);
            }
        });

        // Handles the launching intent here and later ones in onNewIntent, so a link opens the add
        // dialog whether or not the activity already exists.
        handleIntent(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.wms_manager, menu);

        MenuItem itemMenuHelp = menu.findItem(R.id.menu_help);

        if (itemMenuHelp != null) {
            Drawable drwHelp = getDrawable(R.drawable.menu_help_padding);

            if (drwHelp != null) {
                // mutate() gives this drawable its own state, so tinting the help icon does not
                // tint other users of the same resource.
                drwHelp.mutate();
                Util.setColorFilter(drwHelp, AppSettings.getInstance().getColor(R.attr.default_text_primary));
                itemMenuHelp.setIcon(drwHelp);
            }
        }

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mWMSProviderLoaderTask != null) {
            // Cancelling with interruption stops a running download, so its listeners are less
            // likely to touch this activity after it is destroyed.
            mWMSProviderLoaderTask.cancel(true);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up arrow acts like back: it resets the saved scroll position, saves state and closes
        // the screen.
        if (itemId == android.R.id.home) {
            AppState.getInstance().mWMSManagerActivity.mScrollbarPositionIndex = 0;
            AppState.getInstance().mWMSManagerActivity.mScrollbarPositionTop = 0;

            // Save the state
            AppState.getInstance().saveState();

            finish();
            return true;
        } else if (itemId == R.id.menu_help) {
            Util.openInternetBrowser(this, HELP_LINK, 0);
            return true;
        } else if (itemId == R.id.menu_add_new_wms) {
            showAddNewWMSDialog();
            return true;
        } else if (itemId == R.id.menu_disable_using_of_wms) {
            // The provider is read before the id is cleared, because getWMSProvider presumably
            // looks it up by that id; afterwards it would not find it.
            WMSProvider wmsProvider = AppSettings.getInstance().getWMSProvider();

            // The id is cleared before getListItem builds the row, so the rebuilt row gets the
            // plain icon instead of the checked one.
            AppSettings.getInstance().mWMSProviderId = -1;

            if (wmsProvider != null) {
                ListItemWithIcon newItem = getListItem(wmsProvider);
                newItem.setId(wmsProvider.mId);

                // Searches the adapter by provider id rather than position, since the provider's
                // row can be anywhere in the sorted list; only the first match is replaced.
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    if (((ListItemWithIcon) mAdapter.getItem(i)).getId() == wmsProvider.mId) {
                        mAdapter.setItem(i, newItem);
                        mAdapter.notifyDataSetChanged();

                        break;
                    }
                }
            }

            // Both flags tell other screens in shared AppState that the active provider changed
            // and the map layer must be reloaded.
            AppState.getInstance().mWMSManagerActivity.mProviderChanged = true;
            AppState.getInstance().mMainActivity.mReloadWMSMap = true;

            return true;
        } else if (itemId == R.id.menu_delete_all_wmss) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setMessage(getString(R.string.dialog_confirm_delete_all_wms));
            alertDialogBuilder.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clears the provider list stored in AppSettings and the selection together,
                    // so no id is left pointing at a deleted provider; it is written out by
                    // saveSettings in onPause.
                    AppSettings.getInstance().mWMSProviders.clear();
                    AppSettings.getInstance().mWMSProviderId = -1;

                    AppState.getInstance().mWMSManagerActivity.mProviderChanged = true;
                    AppState.getInstance().mMainActivity.mReloadWMSMap = true;

                    mAdapter.clear();
                    mAdapter.notifyDataSetChanged();
                }
            });
            alertDialogBuilder.setNegativeButton(getString(R.string.dialog_button_no), null);
            alertDialogBuilder.show();

            return true;
        } else if (itemId == R.id.menu_show_list_of_wmss) {
            // NO_HISTORY keeps the browser page off the back stack once the user leaves it.
            Util.openInternetBrowser(this, getString(R.string.other_wms_list_website), Intent.FLAG_ACTIVITY_NO_HISTORY);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the state
        AppState.getInstance().saveState();

        // Save the settings
        AppSettings.getInstance().saveSettings(null);

        // Set after saving so loader callbacks arriving from now on skip their dialogs.
        mIsApplicationInForeground = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        Util.setWindowMode(this);

        // fill rebuilds the adapter from AppSettings, picking up providers added or edited in
        // WMSProviderActivity while this screen was hidden.
        fill();

        // Restores the position saved by showWMSProviderActivity, or the top if back or home reset
        // it, overriding the position fill itself kept.
        mListView.setSelectionFromTop(AppState.getInstance().mWMSManagerActivity.mScrollbarPositionIndex,
                AppState.getInstance().mWMSManagerActivity.mScrollbarPositionTop);

        mIsApplicationInForeground = true;
    }

    /**
     * Builds a five-entry options dialog for the tapped row; the index in onClick must match the
     * order of menuItemsArr, so reordering the array means renumbering the branches.
     */
    private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final ListItemWithIcon item         = (ListItemWithIcon) mAdapter.getItem(position);
            // May be null if no provider with this id is left in AppSettings; the refresh and use
            // branches then do nothing.
            final WMSProvider      wmsProvider  = AppSettings.getInstance().getWMSProviderById(item.getId());
            // Captured when the menu opens; the delete and refresh handlers use this snapshot even
            // if the selection changes before they run.
            final boolean          isUsed       = (AppSettings.getInstance().mWMSProviderId == item.getId());
            final CharSequence[]   menuItemsArr = {
                    getString(R.string.wms_manager_menu_add_new_wms),
                    getString(R.string.wms_manager_menu_edit_wms),
                    getString(R.string.wms_manager_menu_refresh_wms_information),
                    getString((!isUsed ? R.string.wms_manager_menu_use_this_wms : R.string.wms_manager_menu_stop_use_this_wms)),
                    getString(R.string.wms_manager_menu_delete_wms),
            };

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WMSManagerActivity.this);
            alertDialogBuilder.setTitle(getString(R.string.dialog_options));
            alertDialogBuilder.setItems(menuItemsArr, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        // Show dialog for adding a new WMS
                        openAddNewWMSDialog(WMSManagerActivity.this);
                    } else if (which == 1) {
                        // Open WMS provider settings
                        openWMSProviderActivity(WMSManagerActivity.this, item.getId());
                    } else if (which == 2) {
                        // Recheck the WMS server
                        if (wmsProvider != null) {
                            // Re-downloads the server's capabilities with the stored credentials,
                            // passing the existing id so the result is tied to this provider and
                            // not added as a new one.
                            setWMSProviderLoaderTask(WMSManagerActivity.this, new WMSProviderLoaderTask(WMSManagerActivity.this,
                                    wmsProvider.mService.mUrl, wmsProvider.mService.mUsername, wmsProvider.mService.mPassword,
                                    wmsProvider.mId));

                            getWMSProviderLoaderTask(WMSManagerActivity.this).setOnSuccessListener(new WMSProviderLoaderTask.OnSuccessListener() {
                                @Override
                                public void onSuccess(final WMSProvider wmsProvider) {
                                    // The loader can call back off the UI thread, so the dialog
                                    // and adapter update are posted to it.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Only open a new dialog if the application is in the foreground
                                            // During a long task, the user could pause the application
                                            if (isApplicationInForeground(WMSManagerActivity.this)) {
                                                Dialog.showOkDialog(WMSManagerActivity.this, R.string.dialog_wms_redownload_successfull);
                                            }

                                            ListItemWithIcon newItem = createListItem(WMSManagerActivity.this, wmsProvider);
                                            newItem.setId(wmsProvider.mId);

                                            // Replaces the original row object, found by
                                            // getPosition, with a row built from the refreshed
                                            // provider.
                                            getAdapter(WMSManagerActivity.this).setItem(getAdapter(WMSManagerActivity.this).getPosition(item), newItem);
                                            getAdapter(WMSManagerActivity.this).notifyDataSetChanged();
                                        }
                                    });

                                    // A refreshed provider that was in use is unselected; its
                                    // settings may have changed, so the user has to choose it
                                    // again.
                                    if (isUsed) {
                                        AppSettings.getInstance().mWMSProviderId = -1;

                                        AppState.getInstance().mWMSManagerActivity.mProviderChanged = true;
                                        AppState.getInstance().mMainActivity.mReloadWMSMap = true;
                                    }
                                }
                            });

                            getWMSProviderLoaderTask(WMSManagerActivity.this).setOnFailureListener(new WMSProviderLoaderTask.OnFailureListener() {
                                @Override
                                public void onFailure(final String message, String url, String username, String password) {
                                    // Only open a new dialog if the application is in the foreground
                                    // During a long task, the user could pause the application
                                    if (isApplicationInForeground(WMSManagerActivity.this)) {
                                        // Checked before posting, so nothing is queued when the
                                        // screen is paused.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Dialog.showOkDialog(WMSManagerActivity.this, message);
                                            }
                                        });
                                    }
                                }
                            });

                            getWMSProviderLoaderTask(WMSManagerActivity.this).execute();
                        }
                    } else if (which == 3) {
                        // Use or stop using this WMS
                        if (wmsProvider != null) {
                            if (!isUsed) {
                                // Only a provider passing isCorrectlySet can be selected; the
                                // dialog shown otherwise offers its settings screen instead.
                                if (wmsProvider.isCorrectlySet()) {
                                    AppSettings.getInstance().mWMSProviderId = wmsProvider.mId;

                                    AppState.getInstance().mWMSManagerActivity.mProviderChanged = true;
                                    AppState.getInstance().mMainActivity.mReloadWMSMap = true;

                                    // After selecting, the user goes straight back to
                                    // MainActivity, which sees mReloadWMSMap and can show the new
                                    // layer.
                                    navigateUpTo(new Intent(WMSManagerActivity.this, MainActivity.class));
                                } else {
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WMSManagerActivity.this);

                                    alertDialogBuilder.setMessage(getString(R.string.dialog_wms_use_no_image_format_or_layers));
                                    alertDialogBuilder.setNegativeButton(getString(R.string.dialog_button_cancel), null);
                                    alertDialogBuilder.setPositiveButton(getString(R.string.dialog_button_settings), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            openWMSProviderActivity(WMSManagerActivity.this, item.getId());
                                        }
                                    });
                                    alertDialogBuilder.show();
                                }
                            } else {
                                // Stopping use clears the id first, so createListItem builds the
                                // row with the plain icon.
                                AppSettings.getInstance().mWMSProviderId = -1;

                                AppState.getInstance().mWMSManagerActivity.mProviderChanged = true;
                                AppState.getInstance().mMainActivity.mReloadWMSMap = true;

                                getAdapter(WMSManagerActivity.this).setItem(position, createListItem(WMSManagerActivity.this, wmsProvider));
                                getAdapter(WMSManagerActivity.this).notifyDataSetChanged();
                            }
                        }
                    } else if (which == 4) {
                        // Delete this WMS
                        AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(WMSManagerActivity.this);

                        alertDialogBuilder1.setMessage(getString(R.string.dialog_confirm_delete_wms));
                        alertDialogBuilder1.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removes the provider from AppSettings by id and the same row
                                // object from the adapter, keeping both lists in step without a
                                // full refill.
                                AppSettings.getInstance().deleteWMSProviderById(item.getId());

                                if (isUsed) {
                                    AppSettings.getInstance().mWMSProviderId = -1;

                                    AppState.getInstance().mWMSManagerActivity.mProviderChanged = true;
                                    AppState.getInstance().mMainActivity.mReloadWMSMap = true;
                                }

                                getAdapter(WMSManagerActivity.this).remove(item);
                                getAdapter(WMSManagerActivity.this).notifyDataSetChanged();
                            }
                        });
                        alertDialogBuilder1.setNegativeButton(getString(R.string.dialog_button_no), null);
                        alertDialogBuilder1.show();
                    }
                }
            });

            alertDialogBuilder.show();
        }
    };

    /**
     * Rebuilds the adapter from AppSettings while keeping the list at the same visible row and
     * pixel offset, since swapping adapters would jump to the top.
     */
    private void fill() {
        ArrayList<ListItem>   items       = new ArrayList<>();
        ArrayList<WMSProvider> wmsProviders = AppSettings.getInstance().mWMSProviders;

        // Sorts the shared AppSettings list in place, so its stored order changes too, not just
        // the order shown.
        Collections.sort(wmsProviders);

        Drawable menuIcon = getDrawable(R.drawable.menu_icon_padding);
        Util.setColorFilter(menuIcon, AppSettings.getInstance().getColor(R.attr.default_text_primary));

        // mutate() gives the checked icon its own state, so its tint stays separate from
        // menuIcon's, which comes from the same resource.
        Drawable checkedMenuIcon = getDrawable(R.drawable.menu_icon_padding).mutate();
        Util.setColorFilter(checkedMenuIcon, AppSettings.getInstance().getColor(R.attr.menu_item_enabled));

        for (int i = 0; i < wmsProviders.size(); i++) {
            WMSProvider wmsProvider = wmsProviders.get(i);
            items.add(getListItem(wmsProvider, menuIcon, checkedMenuIcon));
        }

        // Reads the first visible row and its top offset before the adapter is replaced; with no
        // rows yet, getChildAt returns null and the offset falls back to 0.
        int index = mListView.getFirstVisiblePosition();
        View firstEntry = mListView.getChildAt(0);
        int top = ((firstEntry == null) ? 0 : firstEntry.getTop());

        mAdapter = new ListItemArrayAdapter(this, items);
        mListView.setAdapter(mAdapter);

        mListView.setSelectionFromTop(index, top);
    }

    /**
     * These static helpers reach the activity's private fields and methods through an explicit
     * instance, and the nested listeners use them.
     */
    public static ListItemArrayAdapter getAdapter(WMSManagerActivity activity) {
        return activity.mAdapter;
    }

    public static void refreshList(WMSManagerActivity activity) {
        activity.fill();
    }

    public static WMSProviderLoaderTask getWMSProviderLoaderTask(WMSManagerActivity activity) {
        return activity.mWMSProviderLoaderTask;
    }

    public static void setWMSProviderLoaderTask(WMSManagerActivity activity, WMSProviderLoaderTask wmsProviderLoaderTask) {
        activity.mWMSProviderLoaderTask = wmsProviderLoaderTask;
    }

    public static boolean isApplicationInForeground(WMSManagerActivity activity) {
        return activity.mIsApplicationInForeground;
    }

    public static void openWMSProviderActivity(WMSManagerActivity activity, int id) {
        activity.showWMSProviderActivity(id);
    }

    public static void openAddNewWMSDialog(WMSManagerActivity activity) {
        activity.showAddNewWMSDialog();
    }

    public static void reopenAddNewWMSDialog(WMSManagerActivity activity, String url, String username, String password) {
        activity.showAddNewWMSDialog(url, username, password);
    }

    public static void openFailureDialog(WMSManagerActivity activity, String message, String url, String username, String password) {
        activity.showFailureDialog(message, url, username, password);
    }

    public static ListItemWithIcon createListItem(WMSManagerActivity activity, WMSProvider wmsProvider) {
        return activity.getListItem(wmsProvider);
    }

    /**
     * Builds one row with freshly tinted icons; used for single-row updates, while fill builds the
     * icons once and reuses them for all rows.
     */
    private ListItemWithIcon getListItem(WMSProvider wmsProvider) {
        Drawable menuIcon = getDrawable(R.drawable.menu_icon_padding);
        Util.setColorFilter(menuIcon, AppSettings.getInstance().getColor(R.attr.default_text_primary));

        Drawable checkedMenuIcon = getDrawable(R.drawable.menu_icon_padding).mutate();
        Util.setColorFilter(checkedMenuIcon, AppSettings.getInstance().getColor(R.attr.menu_item_enabled));

        return getListItem(wmsProvider, menuIcon, checkedMenuIcon);
    }

    private ListItemWithIcon getListItem(WMSProvider wmsProvider, Drawable menuIcon, Drawable checkedMenuIcon) {
        ListItemWithIcon item = new ListItemWithIcon(null, this, wmsProvider.mService.mName,
                wmsProvider.mService.mTitle, wmsProvider.mService.mUrl,
                (wmsProvider.mId == AppSettings.getInstance().mWMSProviderId ? checkedMenuIcon : menuIcon));
        item.setId(wmsProvider.mId);

        return item;
    }

    private void showAddNewWMSDialog() {
        // The URL field starts with a scheme so the user only types the rest; the credentials
        // start empty.
        showAddNewWMSDialog("http://", "", "");
    }

    private void showAddNewWMSDialog(String wmsUrl, String wmsUsername, String wmsPassword) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(getString(R.string.dialog_wms_url));

        View linearLayoutDialogUrlAuth = View.inflate(this, R.layout.dialog_url_auth, null);

        final EditText editTextUrl = linearLayoutDialogUrlAuth.findViewById(R.id.editTextUrl);
        editTextUrl.setText(wmsUrl);
        // Moves the cursor to the end of the URL so typing continues after the pre-filled text.
        editTextUrl.setSelection(editTextUrl.getText().length());

        final EditText editTextUsername = linearLayoutDialogUrlAuth.findViewById(R.id.editTextUsername);
        editTextUsername.setText(wmsUsername);

        final EditText editTextPassword = linearLayoutDialogUrlAuth.findViewById(R.id.editTextPassword);
        editTextPassword.setText(wmsPassword);

        alertDialogBuilder.setView(linearLayoutDialogUrlAuth);
        alertDialogBuilder.setPositiveButton(getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the URL is trimmed; username and password are kept exactly as typed, spaces
                // included.
                String wmsUrl      = editTextUrl.getText().toString().trim();
                String wmsUsername = editTextUsername.getText().toString();
                String wmsPassword = editTextPassword.getText().toString();

                // A blank URL, after trimming, starts no task.
                if (!wmsUrl.equals("")) {
                    // An id of -1 makes the loader treat the server as a new provider.
                    setWMSProviderLoaderTask(WMSManagerActivity.this, new WMSProviderLoaderTask(WMSManagerActivity.this, wmsUrl, wmsUsername,
                            wmsPassword, -1));

                    getWMSProviderLoaderTask(WMSManagerActivity.this).setOnSuccessListener(new WMSProviderLoaderTask.OnSuccessListener() {
                        @Override
                        public void onSuccess(final WMSProvider wmsProvider) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The list is refreshed on the UI thread so the new provider
                                    // shows up, then its settings screen opens with the id the
                                    // loader assigned.
                                    refreshList(WMSManagerActivity.this);
                                }
                            });

                            openWMSProviderActivity(WMSManagerActivity.this, wmsProvider.mId);
                        }
                    });

                    getWMSProviderLoaderTask(WMSManagerActivity.this).setOnFailureListener(new WMSProviderLoaderTask.OnFailureListener() {
                        @Override
                        public void onFailure(final String message, String url, String username, String password) {
                            // The failure listener gets back the URL and credentials that were
                            // tried, so the retry dialog can pre-fill them.
                            openFailureDialog(WMSManagerActivity.this, message, url, username, password);
                        }
                    });

                    getWMSProviderLoaderTask(WMSManagerActivity.this).execute();
                }
            }
        });
        alertDialogBuilder.setNegativeButton(getString(R.string.dialog_button_cancel), null);
        alertDialogBuilder.show();
    }

    private void showFailureDialog(final String msg, final String url, final String username, final String password) {
        // Posted to the UI thread because loader failures can come in on a background thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(WMSManagerActivity.this);

                // The loader's message gets a try-again question appended; answering yes reopens
                // the add dialog with the same values so the user can correct them.
                String message = msg + " " + getString(R.string.dialog_try_again);
                alertDialogBuilder1.setMessage(message);
                alertDialogBuilder1.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reopenAddNewWMSDialog(WMSManagerActivity.this, url, username, password);
                    }
                });
                alertDialogBuilder1.setNegativeButton(getString(R.string.dialog_button_no), null);
                alertDialogBuilder1.show();
            }
        });
    }

    private void showWMSProviderActivity(int wmsProviderId) {
        // Saves the current scroll position in AppState before leaving, so onResume can bring the
        // user back to the same place after the settings screen closes.
        int index = mListView.getFirstVisiblePosition();
        View firstEntry = mListView.getChildAt(0);
        int top = ((firstEntry == null) ? 0 : firstEntry.getTop());

        AppState.getInstance().mWMSManagerActivity.mScrollbarPositionIndex = index;
        AppState.getInstance().mWMSManagerActivity.mScrollbarPositionTop = top;

        // Save the state
        AppState.getInstance().saveState();

        Intent intent = new Intent(this, WMSProviderActivity.class);
        // NO_HISTORY keeps the settings screen off the back stack once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.putExtra("EXTRA_WMS_PROVIDER_ID", wmsProviderId);
        // The request code 0 is fixed; onResume, not a result callback, refreshes the list when
        // this screen returns.
        startActivityForResult(intent, 0);
    }

    private void handleIntent(Intent intent) {
        // Only VIEW intents with data, a path and the matching scheme are handled; any other
        // intent leaves the screen as a plain list.
        if (Intent.ACTION_VIEW.equals(intent.getAction()))
             if (intent.getData() != null) {
                if (intent.getData().getPath() != null) {
                    String scheme = intent.getData().getScheme();
                    if (scheme != null) {
                        if (scheme.equals("gpxviewer-wms")) {
                            String intentDataString = intent.getDataString();

                            if (intentDataString != null) {
                                // Strip the "gpxviewer-wms://" prefix and restore the URL scheme separators
                                String wmsUrl = intentDataString.substring(16)
                                        .replace("http//", "http://")
                                        .replace("https//", "https://");

                                // Links carry no credentials, so the dialog opens with empty
                                // username and password fields for the user to fill in.
                                String wmsUsername = "";
                                String wmsPassword = "";

                                showAddNewWMSDialog(wmsUrl, wmsUsername, wmsPassword);
                            }
                        }
                    }
                }
            }
    }
}
