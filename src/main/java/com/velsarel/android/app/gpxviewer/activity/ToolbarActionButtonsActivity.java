/*
 * Lets the user reorder and reassign the toolbar action buttons kept in
 * AppSettings.mToolbarActionButtons, showing only the trailing entries that fit a portrait-width
 * toolbar. Every read goes through getToolbarActionButtons(), a subList view, so set() calls from
 * drag moves and picker choices write straight into the settings list. fill() builds a fresh
 * animated adapter, while refresh() and the click handler update rows in place. Each change raises
 * mRefreshToolbarActionButtons on the main activity, and settings are saved on pause or after a
 * reset.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.adapter.DragAndDropAdapter;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.model.ListItemDragAndDrop;
import com.velsarel.android.app.gpxviewer.model.ToolbarActionButtonBase;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.util.ArrayList;
import java.util.List;

import androidx.appcompat.app.AlertDialog;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.TouchViewDraggableManager;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.OnItemMovedListener;

public class ToolbarActionButtonsActivity extends AppCompatActivity {

    private static final String HELP_LINK = "https://docs.app-vendor.example/gpxviewer/doku.php?id=docs:settings_user_interface_toolbar_action_buttons";

    private RelativeLayout mRelativeLayoutToolbarActionButtons = null;

    private Toolbar mToolbarActionbar = null;
    private DynamicListView mListView = null;
    private DragAndDropAdapter mAdapter = null;

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Applies the app's chosen language to the base context before any resources are loaded.
        MainApplication.setLanguage(this, base);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so the inflated layout picks up the theme's
        // attributes.
        setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));
        setContentView(R.layout.activity_toolbar_action_buttons);

        registerOnBackPressedCallback();

        mRelativeLayoutToolbarActionButtons = findViewById(R.id.relativeLayoutToolbarActionButtons);

        // Window insets are applied only from API 35 upward, and only when the layout has this
        // root view.
        if (mRelativeLayoutToolbarActionButtons != null && Build.VERSION.SDK_INT >= 35) {
            Util.setWindowInsets(mRelativeLayoutToolbarActionButtons);
        }

        mToolbarActionbar = findViewById(R.id.toolbarActionbar);
        setSupportActionBar(mToolbarActionbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Util.refreshAppCompatActivityLabel(this);

        mListView = findViewById(android.R.id.list);
        // fill() needs mListView already found, because it sets the adapter on it.
        fill();

        mListView.enableDragAndDrop();
        mListView.setDraggableManager(new TouchViewDraggableManager(R.id.grip));
        mListView.setOnItemMovedListener(new SimpleOnItemMovedListener());
        mListView.setOnItemClickListener(mOnClickListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_action_buttons, menu);

        final MenuItem helpMenuItem = menu.findItem(R.id.menu_help);
        if (helpMenuItem != null) {
            final Drawable helpIcon = getDrawable(R.drawable.menu_help_padding);
            if (helpIcon != null) {
                // mutate() gives this drawable its own state, so the color filter does not tint
                // other users of the same resource.
                helpIcon.mutate();
                Util.setColorFilter(helpIcon, AppSettings.getInstance().getColor(R.attr.default_text_primary));
                helpMenuItem.setIcon(helpIcon);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            finish();
        }
        else if (itemId == R.id.menu_help) {
            Util.openInternetBrowser(this, HELP_LINK, 0);
        }
        else if (itemId == R.id.menu_reset_to_default_settings) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(getString(R.string.dialog_confirm_reset_toolbar_action_buttons));

            builder.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    AppSettings.getInstance().resetToolbarActionButtonsToDefault();
                    // fill() rebuilds the adapter because the reset can change every entry in the
                    // shown range.
                    fill();

                    AppState.getInstance().mMainActivity.mRefreshToolbarActionButtons = true;

                    // Saves at once instead of waiting for onPause, so the reset persists even if
                    // the activity is not paused normally.
                    AppSettings.getInstance().saveSettings(null);
                }
            });

            builder.setNegativeButton(getString(R.string.dialog_button_no), null);

            builder.show();
        }
        else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Persists state and settings whenever the screen leaves the foreground, so drag and
        // picker edits survive.
        AppState.getInstance().saveState();
        AppSettings.getInstance().saveSettings(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        Util.setWindowMode(this);
    }

    private void registerOnBackPressedCallback() {
        OnBackPressedCallback onBackPressedCallback;

        // The callback is created enabled, so back always closes this screen.
        onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        };

        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    /**
     * Builds the row for position idx of the visible sublist. An id with no entry in NAME_RES_ID
     * or IMAGE_RES_ID, such as -1, gets the "none" label and a null image.
     */
    private ListItemDragAndDrop getListItem(int idx) {
        final Integer data = getToolbarActionButtons().get(idx);
        final int buttonId = data;
        final String none = getString(R.string.other_none);
        final Integer buttonNameResId = ToolbarActionButtonBase.NAME_RES_ID.get(data);
        final String buttonName = buttonNameResId != null ? getString(buttonNameResId) : none;
        final Integer buttonImageResId = ToolbarActionButtonBase.IMAGE_RES_ID.get(data);
        final Drawable buttonImage = buttonImageResId != null ? getDrawable(buttonImageResId) : null;

        // The same label is passed for both text arguments, and the raw button id is the row's
        // data.
        return new ListItemDragAndDrop(buttonName, buttonName, buttonId, AppSettings.getInstance().getColor(R.attr.default_text_primary), buttonImage);
    }

    /**
     * Copies fresh values into the existing row objects instead of creating a new adapter, so the
     * list is not rebuilt and its entry animation does not replay. It expects the adapter to hold
     * at least as many rows as the sublist.
     */
    private void refresh() {
        final List<Integer> buttons = getToolbarActionButtons();

        for (int i = 0; i < buttons.size(); i++) {
            final ListItemDragAndDrop newItem = getListItem(i);
            final ListItemDragAndDrop oldItem = mAdapter.getItem(i);

            oldItem.setName(newItem.getName());
            oldItem.setData(newItem.getData());
            oldItem.setDrawable(newItem.getDrawable());
        }

        mAdapter.notifyDataSetChanged();
    }

    private void fill() {
        final List<Integer> buttons = getToolbarActionButtons();
        final ArrayList<ListItemDragAndDrop> items = new ArrayList<>();

        for (int i = 0; i < buttons.size(); i++) {
            items.add(getListItem(i));
        }

        // A new adapter replaces any earlier one, so mAdapter always matches the rows on screen.
        mAdapter = new DragAndDropAdapter(this, items, R.layout.row_one_row_image_grip_right);

        // Prepare for animation
        final AlphaInAnimationAdapter animationAdapter = new AlphaInAnimationAdapter(mAdapter);

        // The animation adapter wraps mAdapter, and only the wrapper is given to the list view.
        animationAdapter.setAbsListView(mListView);
        animationAdapter.getViewAnimator().setInitialDelayMillis(50);

        mListView.setAdapter(animationAdapter);
    }

    private List<Integer> getToolbarActionButtons() {
        final int actionButtonsStartIdx = getToolbarActionButtonsStartIdx();

        // The sublist is a view backed by the settings list, so set() on it changes the stored
        // buttons. Its range is recomputed on every call from the current display size.
        return AppSettings.getInstance().mToolbarActionButtons.subList(actionButtonsStartIdx, AppSettings.getInstance().mToolbarActionButtons.size());
    }

    /**
     * Gets how many buttons fit the shorter screen side, minus two slots, and skips the rest from
     * the front. Example: a shorter side of 1080 px and a minimum width of 144 px give 1080 / 144
     * - 2 = 5, so with 8 buttons the start index is 3 and indices 3 to 7 are shown. If the count
     * fits, the start is 0.
     */
    private int getToolbarActionButtonsStartIdx() {
        final Point size = Util.getDisplaySize(this);
        final int minActionBarWidthPortrait = (int)getResources().getDimension(R.dimen.abc_action_button_min_width_material);
        final int maxActionButtonsPortrait = Math.min(size.x, size.y) / minActionBarWidthPortrait - 2;
        final int actionButtonsStartIdx = Math.max(AppSettings.getInstance().mToolbarActionButtons.size() - maxActionButtonsPortrait, 0);

        return actionButtonsStartIdx;
    }

    private class SimpleOnItemMovedListener implements OnItemMovedListener {

        @Override
        public void onItemMoved(int oldPosition, int newPosition) {
            final List<Integer> buttons = getToolbarActionButtons();

            // If the visible range has changed size since the adapter was filled, for example
            // after a display change, the move is ignored so positions are not mismatched.
            if (buttons.size() != mAdapter.getCount()) {
                return;
            }

            // Shifts the entries between the two positions by one and puts the moved entry at
            // newPosition. Example: [A,B,C,D] moved from 3 to 1 saves D, copies C to 3 and B to 2,
            // then sets 1 to D, giving [A,D,B,C].
            final Integer buttonTemp = buttons.get(oldPosition);

            if (oldPosition > newPosition) {
                while (oldPosition > newPosition && oldPosition > 0) {
                    buttons.set(oldPosition, buttons.get(oldPosition - 1));
                    oldPosition--;
                }
            }
            else if (oldPosition < newPosition) {
                while (oldPosition < newPosition && oldPosition < buttons.size() - 1) {
                    buttons.set(oldPosition, buttons.get(oldPosition + 1));
                    oldPosition++;
                }
            }

            buttons.set(newPosition, buttonTemp);

            // Redraws the rows from the reordered sublist so labels and images follow the new
            // order.
            refresh();

            AppState.getInstance().mMainActivity.mRefreshToolbarActionButtons = true;
        }
    }

    /**
     * Opens a picker of all button types for the tapped row. The picker's last entry stands for
     * "no button", which is stored as -1.
     */
    private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
            final List<Integer> toolbarActionButtons = getToolbarActionButtons();
            final String[] actionButtonsNames = ToolbarActionButtonBase.getNames(ToolbarActionButtonsActivity.this);
            final Integer[] actionButtonsImages = ToolbarActionButtonBase.getImageResIds();
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which != toolbarActionButtons.get(position)) {
                        // Example: with 10 names, choosing index 9 stores -1, and any other index
                        // is stored as is.
                        final int value = which == (actionButtonsNames.length - 1) ? -1 : which;

                        toolbarActionButtons.set(position, value);
                        // Only the tapped row is replaced, and its new item is rebuilt from the
                        // just-updated sublist.
                        mAdapter.remove(position);
                        mAdapter.add(position, getListItem(position));
                        mAdapter.notifyDataSetChanged();

                        AppState.getInstance().mMainActivity.mRefreshToolbarActionButtons = true;
                    }
                }
            };
            // A stored -1 preselects the picker's last entry. Any other stored id is used directly
            // as the picker index.
            final int selectedIdx = toolbarActionButtons.get(position) > -1 ? toolbarActionButtons.get(position) : (actionButtonsNames.length - 1);

            Dialog.showListOneRowImageDialog(ToolbarActionButtonsActivity.this, getString(R.string.settings_item_user_interface_toolbar_action_buttons_name), actionButtonsNames, actionButtonsImages, selectedIdx, listener);
        }
    };

}
