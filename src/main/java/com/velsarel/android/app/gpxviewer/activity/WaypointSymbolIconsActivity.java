/*
 * Shows the waypoint symbol-to-icon mappings held in AppSettings.mWaypointSymbolIcons as a list,
 * and lets the user add, rename, re-icon, reset and delete them. fill() rebuilds the list adapter
 * from that map, with the "default" key pinned first and all other keys sorted after it. Every
 * edit either goes through an AppSettings editor whose success listener calls refresh(), or
 * changes the map directly and then refreshes. File and image browser fragments send their picks
 * back through the two OnComplete callbacks. Changes also set AppState flags so other screens
 * redraw, and onPause writes state and settings to storage.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.adapter.ListItemArrayAdapter;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserFilterType;
import com.velsarel.android.app.gpxviewer.fragment.FileBrowserBaseFragment;
import com.velsarel.android.app.gpxviewer.fragment.FileBrowserFragment;
import com.velsarel.android.app.gpxviewer.fragment.ImageBrowserBaseFragment;
import com.velsarel.android.app.gpxviewer.model.ListItem;
import com.velsarel.android.app.gpxviewer.model.ListItemWithIcon;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import androidx.appcompat.app.AlertDialog;
import unnamed.FragmentTransactionHelper;
import androidx.activity.OnBackPressedCallback;

/**
 * Implements both browser completion listeners so the fragments opened from here can hand their
 * selection and original arguments back to this activity.
 */
public class WaypointSymbolIconsActivity extends AppCompatActivity implements
        FileBrowserBaseFragment.OnCompleteListener, ImageBrowserBaseFragment.OnCompleteListener {

    /** Waypoint symbol icons help link */
    private static final String HELP_LINK = "https://help.example/app/doku.php?id=docs:settings_waypoint_icons";

    /* Layout references */
    private RelativeLayout mRelativeLayoutWaypointSymbolIcons = null;
    private Toolbar mToolbarActionbar = null;
    private ListView mListView = null;
    /**
     * Replaced by a new instance on every fill(), so a reference to the adapter taken before a
     * refresh no longer belongs to the visible list.
     */
    private ListItemArrayAdapter mAdapter = null;
    private FloatingActionButton mFab = null;

    /**
     * Used after a rename or after an icon is chosen, when the list only needs rebuilding; the
     * symbol name it receives is not used.
     */
    private AppSettings.OnSuccessWaypointListener mOnSuccessWaypointListener = new AppSettings.OnSuccessWaypointListener() {
        @ Override
        public void onSuccess(String symbolName) {
            refresh(WaypointSymbolIconsActivity.this);
        }
    };

    /**
     * Used when a new symbol name has just been entered: it refreshes the list, then asks where
     * the new symbol's icon should come from, passing the name on.
     */
    private AppSettings.OnSuccessWaypointListener mOnSuccessWaypointListenerSetIcon = new AppSettings.OnSuccessWaypointListener() {
        @ Override
        public void onSuccess(final String symbolName) {
            refresh(WaypointSymbolIconsActivity.this);

            CharSequence[] items = {
                getString(R.string.waypoint_icons_menu_choose_from_filesystem),
                getString(R.string.waypoint_icons_menu_choose_from_library)
            };

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WaypointSymbolIconsActivity.this);
            alertDialogBuilder.setTitle(getString(R.string.dialog_options));
            // Set an items to choose from a list.
            alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0) {
                            // The last argument follows the order of items: 0 goes with the
                            // filesystem entry and 1 with the library entry.
                            AppSettings.getInstance().editWaypointSymbolIcon(WaypointSymbolIconsActivity.this, null, symbolName, 0);
                        }
                        else if (item == 1) {
                            AppSettings.getInstance().editWaypointSymbolIcon(WaypointSymbolIconsActivity.this, null, symbolName, 1);
                        }
                    }
            });
            alertDialogBuilder.show();
        }
    };

    /**
     * Opens an options menu for the tapped row. The "default" row gets a shorter menu without
     * rename and delete, so the same action has different indices in the two menus. For example,
     * choosing from the filesystem is index 1 for "default" but index 2 for any other row.
     */
    private AdapterView.OnItemClickListener onClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Reads from the current adapter, which fill() built in the same order as the rows on
            // screen.
            final ListItemWithIcon listItem = (ListItemWithIcon) getAdapter(WaypointSymbolIconsActivity.this).getItem(position);

            CharSequence[] itemsDefault = {
                getString(R.string.waypoint_icons_menu_add_new_mapping),
                getString(R.string.waypoint_icons_menu_choose_from_filesystem),
                getString(R.string.waypoint_icons_menu_choose_from_library),
                getString(R.string.waypoint_icons_menu_reset_to_default)
            };
            CharSequence[] itemsOthers = {
                getString(R.string.waypoint_icons_menu_add_new_mapping),
                getString(R.string.waypoint_icons_menu_change_name),
                getString(R.string.waypoint_icons_menu_choose_from_filesystem),
                getString(R.string.waypoint_icons_menu_choose_from_library),
                getString(R.string.waypoint_icons_menu_reset_to_default),
                getString(R.string.waypoint_icons_menu_delete_mapping),
            };

            // Picks the menu by internal name, not by the localized label, because fill() shows
            // "default" under a translated string.
            CharSequence [] items = listItem.getInternalName().equals("default") ? itemsDefault : itemsOthers;

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WaypointSymbolIconsActivity.this);
            alertDialogBuilder.setTitle(getString(R.string.dialog_options));
            // Set an items to choose from a list.
            alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // Repeats the test from the menu choice so that each index is read against the
                    // same array that was shown; the two must stay in step.
                    if (listItem.getInternalName().equals("default")) {
                        if (item == 0) {
                            // Adding a mapping starts from an empty name and uses the set-icon
                            // listener, so picking an icon source follows once the name is
                            // accepted.
                            AppSettings.getInstance().editWaypointSymbolName(WaypointSymbolIconsActivity.this, "", mOnSuccessWaypointListenerSetIcon);
                        }
                        else if (item == 1) {
                            AppSettings.getInstance().editWaypointSymbolIcon(WaypointSymbolIconsActivity.this, null, listItem.getInternalName(), 0);
                        }
                        else if (item == 2) {
                            AppSettings.getInstance().editWaypointSymbolIcon(WaypointSymbolIconsActivity.this, null, listItem.getInternalName(), 1);
                        }
                        else if (item == 3) {
                            // Reset to default
                            AppState.getInstance().mCaching.mCachedBitmaps.remove("default");

                            // Puts back the value "default" under the "default" key, the same
                            // value that the delete-all path writes.
                            AppSettings.getInstance().mWaypointSymbolIcons.put("default", "default");

                            // Rebuilds the list from the updated map so the row shows its new icon
                            // at once.
                            refresh(WaypointSymbolIconsActivity.this);

                            // Notify WaypointIconsActivity after closing
                            AppState.getInstance().mWaypointIconsActivity.mSymbolsChanged = true;
                            // Mark markers for redraw in MainActivity
                            AppState.getInstance().mMainActivity.mRedrawMarkers = true;
                        }
                    }
                    else {
                        if (item == 0) {
                            AppSettings.getInstance().editWaypointSymbolName(WaypointSymbolIconsActivity.this, "", mOnSuccessWaypointListenerSetIcon);
                        }
                        else if (item == 1) {
                            // Renaming starts from the current internal name and uses the plain
                            // listener, because the icon is already set and only the list needs
                            // rebuilding.
                            AppSettings.getInstance().editWaypointSymbolName(WaypointSymbolIconsActivity.this, listItem.getInternalName(), mOnSuccessWaypointListener);
                        }
                        else if (item == 2) {
                            AppSettings.getInstance().editWaypointSymbolIcon(WaypointSymbolIconsActivity.this, null, listItem.getInternalName(), 0);
                        }
                        else if (item == 3) {
                            AppSettings.getInstance().editWaypointSymbolIcon(WaypointSymbolIconsActivity.this, null, listItem.getInternalName(), 1);
                        }
                        else if (item == 4) {
                            // Reset to default
                            AppState.getInstance().mCaching.mCachedBitmaps.remove(listItem.getName());

                            // Keyed by getName(), which for these rows is the map key that fill()
                            // passed in.
                            AppSettings.getInstance().mWaypointSymbolIcons.put(listItem.getName(), "default");

                            refresh(WaypointSymbolIconsActivity.this);

                            // Notify WaypointIconsActivity after closing
                            AppState.getInstance().mWaypointIconsActivity.mSymbolsChanged = true;
                            // Mark markers for redraw in MainActivity
                            AppState.getInstance().mMainActivity.mRedrawMarkers = true;
                        }
                        else if (item == 5) {
                            // Deleting asks for confirmation first; the No button has no listener,
                            // so declining changes nothing.
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WaypointSymbolIconsActivity.this);
                            alertDialogBuilder.setMessage(getString(R.string.dialog_confirm_delete_waypoint_symbol_setting));
                            alertDialogBuilder.setPositiveButton(getString(R.string.dialog_button_yes),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            AppState.getInstance().mCaching.mCachedBitmaps.remove(listItem.getDescription());

                                            // Removes the mapping by its map key; this path does
                                            // not add back a default value.
                                            AppSettings.getInstance().mWaypointSymbolIcons.remove(listItem.getInternalName());

                                            // Updates the current adapter in place instead of
                                            // calling fill(), so the other rows and the scroll
                                            // position stay as they were.
                                            getAdapter(WaypointSymbolIconsActivity.this).remove(listItem);
                                            getAdapter(WaypointSymbolIconsActivity.this).notifyDataSetChanged();

                                            // Notify WaypointIconsActivity after closing
                                            AppState.getInstance().mWaypointIconsActivity.mSymbolsChanged = true;
                                            // Mark markers for redraw in MainActivity
                                            AppState.getInstance().mMainActivity.mRedrawMarkers = true;
                                        }
                                    });
                            alertDialogBuilder.setNegativeButton(getString(R.string.dialog_button_no), null);
                            alertDialogBuilder.show();
                        }
                    }
                }
            });
            alertDialogBuilder.show();
        }
    };

    /**
     * Registers every plain file in the directory as a symbol, named after the file name without
     * its last extension. For example, "camp.site.png" becomes "camp.site". If listFiles() throws
     * or returns null, nothing is added. A file name with no dot is used whole as the name.
     * fill() always runs at the end, whatever happened before.
     */
    private void addFromDirectory(String directory) {
        File dir = new File(directory);
        File[] files = null;
        try {
            files = dir.listFiles();
        }
        catch (Exception exception) {}

        if (files != null) {
            try {
                for (File file : files) {
                    if (file != null && !file.isDirectory()) {
                        // Remove file extension
                        String title = file.getName();
                        int dotIndex = title.lastIndexOf(".");
                        String name = dotIndex >= 0 ? title.substring(0, dotIndex) : title;

                        // Add as new waypoint symbol
                        AppSettings.getInstance().setWaypointIcon(null, name, file.getAbsolutePath(), true, null);
                    }
                }
            }
            catch (Exception exception) {}
        }

        fill();
    }

    /**
     * Static accessors give code that holds an activity reference the current adapter and both
     * success listeners.
     */
    public static ListItemArrayAdapter getAdapter(WaypointSymbolIconsActivity activity) {
        return activity.mAdapter;
    }

    public static AppSettings.OnSuccessWaypointListener getOnSuccessWaypointListener(WaypointSymbolIconsActivity activity) {
        return activity.mOnSuccessWaypointListener;
    }

    public static AppSettings.OnSuccessWaypointListener getOnSuccessWaypointListenerSetIcon(WaypointSymbolIconsActivity activity) {
        return activity.mOnSuccessWaypointListenerSetIcon;
    }

    /**
     * Builds one row per map entry. Non-default keys are sorted by the natural order of
     * ListItemWithIcon, and then the "default" entry, if present, is put in front with a localized
     * label. The scroll position is saved before the adapter is replaced and restored afterwards,
     * so refreshing does not jump back to the top.
     */
    private void fill() {
        // Get the list of symbols first
        ArrayList<ListItemWithIcon> listItemsWithoutDefault = new ArrayList<>();
        Resources r = getResources();
        for (Map.Entry<String, String> entry : AppSettings.getInstance().mWaypointSymbolIcons.entrySet()) {
            if (!entry.getKey().equals("default")) {
                // Resolves the stored icon value to a bitmap for the row image and a path string
                // for the row text.
                Pair<Bitmap, String> resultPair = Waypoint.getBitmapAndFilePath(this, r, entry.getValue());
                Bitmap bitmapFinal = resultPair.first;
                String icon = resultPair.second;

                listItemsWithoutDefault.add(
                    new ListItemWithIcon(null, this, entry.getKey(), entry.getKey(), icon, new BitmapDrawable(getResources(), bitmapFinal)));
            }
        }

        // Sorting happens before the default row is added, so "default" stays first whatever its
        // label would sort to.
        Collections.sort(listItemsWithoutDefault);

        ArrayList<ListItem> listItems = new ArrayList<>(listItemsWithoutDefault);

        // The default row appears only while the key exists; delete-all puts it back so the list
        // is never left without it.
        if (AppSettings.getInstance().mWaypointSymbolIcons.containsKey("default")) {
            Pair<Bitmap, String> resultPair = Waypoint.getBitmapAndFilePath(this, r, AppSettings.getInstance().mWaypointSymbolIcons.get("default"));
            Bitmap bitmapFinal = resultPair.first;
            String icon = resultPair.second;

            listItems.add(
                0,
                new ListItemWithIcon(
                    null,
                    this,
                    "default",
                    getString(R.string.other_default),
                    icon,
                    new BitmapDrawable(getResources(), bitmapFinal)));
        }

        // Save the scroll position
        int index = mListView.getFirstVisiblePosition();
        // Keeps the pixel offset of the first visible row as well as its index. For example, row 5
        // scrolled 12 px off the top gives index 5 and top -12, which setSelectionFromTop restores
        // exactly. An empty list gives 0 and 0.
        View view = mListView.getChildAt(0);
        int top = (view == null ? 0 : view.getTop());

        // Must happen after the scroll position is read, because setAdapter resets the list's
        // scroll state.
        mAdapter = new ListItemArrayAdapter(this, listItems);
        mListView.setAdapter(mAdapter);

        // Set the scroll position
        mListView.setSelectionFromTop(index, top);
    }

    /**
     * Static entry point used by the listeners and dialogs to rebuild the list for a given
     * activity.
     */
    public static void refresh(WaypointSymbolIconsActivity activity) {
        activity.fill();
    }

    public static void openDirectoryDialog(WaypointSymbolIconsActivity activity) {
        activity.showSelectWaypointSymbolsDirectoryDialog();
    }

    /**
     * Opens the file browser set up to pick a directory of marker images instead of a single file.
     */
    private void showSelectWaypointSymbolsDirectoryDialog() {
        // DialogFragment.show() will take care of adding the fragment in a transaction. We also want to remove any currently showing dialog.
        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction ft = FragmentTransactionHelper.beginTransaction(fm, fm);

        // The tag looked up here must match the tag used in show() below, so an earlier browser
        // dialog is found.
        Fragment prev = getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_DIRECTORY");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        FileBrowserFragment dialogFragment = new FileBrowserFragment();

        final Bundle args = new Bundle();
        // The filter is sent as the enum's ordinal, so the receiver has to read it back by
        // ordinal.
        args.putInt("ARG_FILTER_TYPE", FileBrowserFilterType.MARKER_IMAGES.ordinal());
        args.putBoolean("ARG_MULTISELECTION", false);
        // This marker value is what onFileBrowserBaseComplete checks to tell a directory pick from
        // a single-file pick.
        args.putString("ARG_DIRECTORY", "VALUE_ARG_DIRECTORY_NON_SPECIFIC");
        dialogFragment.setArguments(args);

        // Keeps the fragment instance across configuration changes such as rotation, so the
        // browser's state is not rebuilt.
        dialogFragment.setRetainInstance(true);

        dialogFragment.show(ft, "TAG_DIALOG_DIRECTORY");
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Applies the app language to this activity's context once the base context is attached.
        MainApplication.setLanguage(this, base);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the theme before the content view is set
        int themeId = AppSettings.getInstance().getThemeId(AppTheme.APP_BASE);
        setTheme(themeId);

        setContentView(R.layout.activity_waypoint_symbol_icons);

        // Back always finishes the activity; no other back handling applies while this callback is
        // enabled.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });

        /* RelativeLayout */
        mRelativeLayoutWaypointSymbolIcons = findViewById(R.id.relativeLayoutWaypointSymbolIcons);
        // Window insets are applied only on API 35 or later, and only when the layout contains
        // this view.
        if (mRelativeLayoutWaypointSymbolIcons != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            Util.setWindowInsets(mRelativeLayoutWaypointSymbolIcons);
        }

        /* Toolbar */
        mToolbarActionbar = findViewById(R.id.toolbarActionbar);
        setSupportActionBar(mToolbarActionbar);

        // Enable the Up button
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Refresh the activity window title
        Util.refreshAppCompatActivityLabel(this);

        /* ListView */
        mListView = findViewById(android.R.id.list);
        // Taps on rows go to the options menu listener defined above.
        mListView.setOnItemClickListener(onClickListener);

        /* fab */
        mFab = findViewById(R.id.fab);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The floating button does the same thing as the "add new symbol" menu item.
                AppSettings.getInstance().editWaypointSymbolName(WaypointSymbolIconsActivity.this, "", mOnSuccessWaypointListenerSetIcon);
            }
        });

        // Must run after mListView is assigned, because fill() reads its scroll position and sets
        // its adapter.
        fill();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.waypoint_icons, menu);

        // Support color changes
        MenuItem item = menu.findItem(R.id.menu_help);
        if (item != null) {
            // mutate() gives this drawable its own state, so the colour filter does not tint other
            // users of the same resource.
            Drawable drawable = getDrawable(R.drawable.menu_help_padding);
            if (drawable != null) {
                drawable.mutate();
                Util.setColorFilter(drawable, AppSettings.getInstance().getColor(R.attr.default_text_primary));
                item.setIcon(drawable);
            }
        }

        return true;
    }

    @Override
    public void onFileBrowserBaseComplete(ArrayList<String> selection, Bundle arguments) {
        // Ignores an empty selection or missing arguments, for example when the browser is
        // cancelled.
        if (selection.size() > 0 && arguments != null) {
            String directory = arguments.getString("ARG_DIRECTORY");
            // The marker set in showSelectWaypointSymbolsDirectoryDialog() means a directory was
            // chosen; any other value means a single icon file was picked for a symbol.
            if (directory != null && directory.equals("VALUE_ARG_DIRECTORY_NON_SPECIFIC")) {
                // Selected a directory
                // Check the selected directory is not the root
                if (selection.get(0) != null) {
                    // Only the first entry is used, since the browser was opened without
                    // multiselection.
                    directory = selection.get(0);

                    // The root directory is refused, compared without case, and the user is shown
                    // a failure dialog instead.
                    if (!directory.equalsIgnoreCase(AppSettings.ROOT_DIR)) {
                        addFromDirectory(directory);
                    }
                    else {
                        Dialog.showOkDialog(this, R.string.dialog_failure_select_directory);
                    }
                }
            }
            else {
                // Selected a file
                AppSettings.getInstance().setWaypointIcon(selection, arguments, mOnSuccessWaypointListener);
            }
        }
    }

    @Override
    public void onImageBrowserBaseComplete(ArrayList<String> selection, Bundle arguments) {
        if (selection.size() > 0 && arguments != null) {
            // Icons chosen from the library go through the same AppSettings path as icons chosen
            // as single files.
            AppSettings.getInstance().setWaypointIcon(selection, arguments, mOnSuccessWaypointListener);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Respond to the action bar's Up/Home button (same as hardware Back)
            finish();
        }
        else if (id == R.id.menu_help) {
            // Opens the help page for this screen in an external browser.
            Util.openInternetBrowser(this, HELP_LINK, 0);
        }
        else if (id == R.id.menu_add_new_symbol) {
            AppSettings.getInstance().editWaypointSymbolName(this, "", mOnSuccessWaypointListenerSetIcon);
        }
        else if (id == R.id.menu_add_from_directory) {
            // An explanation is shown before the directory browser until the user ticks "don't
            // show again"; after that the browser opens straight away.
            if (AppSettings.getInstance().mWaypointShowInfoWaypointSymbolsFromDirectory) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                // Create and inflate the layout
                final View layout = getLayoutInflater().inflate(R.layout.dialog_checkbox, null);

                // Set the dialog message
                TextView textViewMessage = layout.findViewById(R.id.textViewMessage);
                final CheckBox checkboxDontShowAgain = layout.findViewById(R.id.checkboxDontShowAgain);

                textViewMessage.setText(R.string.dialog_info_waypoint_symbols_from_directory);
                alertDialogBuilder.setView(layout);

                alertDialogBuilder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    // Saves the checkbox result to the flag before opening the browser, so the
                    // choice applies on the next tap too.
                    AppSettings.getInstance().mWaypointShowInfoWaypointSymbolsFromDirectory = !checkboxDontShowAgain.isChecked();
                    openDirectoryDialog(WaypointSymbolIconsActivity.this);
                    }
                });
                alertDialogBuilder.show();
            }
            else {
                showSelectWaypointSymbolsDirectoryDialog();
            }
        }
        else if (id == R.id.menu_reset_to_default_mappings) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(getString(R.string.dialog_confirm_reset_waypoint_symbol_icons));
            alertDialogBuilder.setPositiveButton(getString(R.string.dialog_button_yes),
                                                 new DialogInterface.OnClickListener() {
                                                     @Override
                                                     public void onClick(DialogInterface dialog, int id) {
                                                         // Resetting lets AppSettings rebuild the whole map,
                                                         // then rebuilds the list from it.
                                                         AppSettings.getInstance().resetWaypointIconsToDefault();

                                                         refresh(WaypointSymbolIconsActivity.this);

                                                         // Notify WaypointIconsActivity after closing
                                                         AppState.getInstance().mWaypointIconsActivity.mSymbolsChanged = true;
                                                         // Mark markers for redraw in MainActivity
                                                         AppState.getInstance().mMainActivity.mRedrawMarkers = true;
                                                     }
                                                 });
            alertDialogBuilder.setNegativeButton(getString(R.string.dialog_button_no), null);
            alertDialogBuilder.show();
        }
        else if (id == R.id.menu_delete_all_mappings) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(getString(R.string.dialog_confirm_delete_all_waypoint_symbol_icons));
            alertDialogBuilder.setPositiveButton(getString(R.string.dialog_button_yes),
                                                 new DialogInterface.OnClickListener() {
                                                     @Override
                                                     public void onClick(DialogInterface dialog, int id) {
                                                         // The cached bitmaps are keyed here by the icon
                                                         // value, so they have to be removed before clear()
                                                         // drops the values.
                                                         for (String key : AppSettings.getInstance().mWaypointSymbolIcons.keySet()) {
                                                             String icon = AppSettings.getInstance().mWaypointSymbolIcons.get(key);

                                                             AppState.getInstance().mCaching.mCachedBitmaps.remove(icon);
                                                         }

                                                         AppSettings.getInstance().mWaypointSymbolIcons.clear();
                                                         // Puts "default" back right after clearing so that
                                                         // fill() still shows the default row.
                                                         AppSettings.getInstance().mWaypointSymbolIcons.put("default", "default");

                                                         refresh(WaypointSymbolIconsActivity.this);

                                                         // Notify WaypointIconsActivity after closing
                                                         AppState.getInstance().mWaypointIconsActivity.mSymbolsChanged = true;
                                                         // Mark markers for redraw in MainActivity
                                                         AppState.getInstance().mMainActivity.mRedrawMarkers = true;
                                                     }
                                                 });
            alertDialogBuilder.setNegativeButton(getString(R.string.dialog_button_no), null);
            alertDialogBuilder.show();
        }
        else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Map edits made on this screen exist only in memory until they are saved here, when the
        // activity goes to the background.
        AppState.getInstance().saveState();
        AppSettings.getInstance().saveSettings(null);
    }

    @Override
    public void onResume() {
         super.onResume();

         // Applies the window mode again each time the activity comes back to the foreground.
         Util.setWindowMode(this);
     }
}
