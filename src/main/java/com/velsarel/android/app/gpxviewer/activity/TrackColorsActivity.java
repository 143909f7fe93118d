/*
 * Presents an editable, drag-reorderable list of track colors for one TrackColorType and keeps
 * mTrackColors and the list adapter in step. onCreate loads the colors, builds the rows through
 * fill() and wires taps, long presses, the floating button and drags. Adding, editing, inserting
 * and deleting go through the color picker or confirmation dialogs, each changing mTrackColors
 * first and then the adapter rows, with row indices renumbered afterwards. Every edit marks the
 * type's colors as changed in AppState, and settings and state are saved on pause or after a
 * reset.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.adapter.DragAndDropAdapter;
import com.velsarel.android.app.gpxviewer.dialog.ColorPickerDialog;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.enumeration.TrackColorType;
import com.velsarel.android.app.gpxviewer.model.ListItemDragAndDrop;
import com.velsarel.android.app.gpxviewer.model.ListItemDragAndDropColor;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.util.ArrayList;

import androidx.appcompat.app.AlertDialog;
import androidx.activity.OnBackPressedCallback;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.TouchViewDraggableManager;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.OnItemMovedListener;

public class TrackColorsActivity extends TrackColorsBaseActivity
{
    /**
     * Intent extra key; its int value is used as an ordinal of TrackColorType, so it must be a
     * valid index into values().
     */
    public static final String EXTRA_TRACK_COLOR_TYPE = "EXTRA_TRACK_COLOR_TYPE";

    private RelativeLayout mRelativeLayoutTrackColors = null;
    private Toolbar mToolbarActionbar = null;
    private DynamicListView mListView = null;
    private DragAndDropAdapter mAdapter = null;
    private FloatingActionButton mFab = null;

    /**
     * Stays TRACK_ROUTE when the launching intent carries no EXTRA_TRACK_COLOR_TYPE.
     */
    protected TrackColorType mTrackColorType = TrackColorType.TRACK_ROUTE;
    /**
     * Color values in list order; position i here must match adapter row i, which the edit, delete
     * and move handlers rely on.
     */
    protected ArrayList<Integer> mTrackColors = null;

    @Override
    public void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // Applies the app's chosen language to the base context so that resources resolve in that
        // language.
        MainApplication.setLanguage(this, base);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getIntent() != null && getIntent().getExtras() != null)
        {
            Bundle extras = getIntent().getExtras();
            // The extra is read as an ordinal, so a value outside 0..values().length-1 would throw
            // ArrayIndexOutOfBoundsException here.
            if (extras.containsKey(EXTRA_TRACK_COLOR_TYPE))
                mTrackColorType = TrackColorType.values()[extras.getInt(EXTRA_TRACK_COLOR_TYPE)];
        }

        // Loaded after the type is known, because getTrackColors depends on mTrackColorType.
        mTrackColors = AppSettings.getInstance().getTrackColors(mTrackColorType);

        int themeResId = AppSettings.getInstance().getThemeId(AppTheme.APP_BASE);
        // The theme is set before setContentView so that the inflated layout uses it.
        setTheme(themeResId);

        setContentView(R.layout.activity_track_colors);

        // Setup the OnBackPressedCallback
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true)
        {
            @Override
            public void handleOnBackPressed()
            {
                TrackColorsActivity.this.finish();
            }
        });

        mRelativeLayoutTrackColors = (RelativeLayout) findViewById(R.id.relativeLayoutTrackColors);
        // Window insets are applied only on API levels from VANILLA_ICE_CREAM up, and only if the
        // layout has that root view.
        if (mRelativeLayoutTrackColors != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
            Util.setWindowInsets(mRelativeLayoutTrackColors);

        mToolbarActionbar = findViewById(R.id.toolbarActionbar);
        setSupportActionBar(mToolbarActionbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Refresh the activity label
        Util.refreshAppCompatActivityLabel(this);

        mListView = findViewById(android.R.id.list);
        // A long press skips the options dialog and opens the color picker directly on that row.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                pickColorAt(TrackColorsActivity.this, position);

                return true;
            }
        });

        mFab = findViewById(R.id.fab);
        // The floating button appends a color at the end of the list, the same as the Add menu
        // item.
        mFab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startAddColor(TrackColorsActivity.this);
            }
        });

        // Builds the adapter and installs it on the list before the drag handling is attached
        // below.
        fill();

        mListView.enableDragAndDrop();
        mListView.setDraggableManager(new TouchViewDraggableManager(R.id.grip));
        // Drag moves are reported to CustomOnItemMovedListener, which reorders mTrackColors to
        // match.
        mListView.setOnItemMovedListener(new CustomOnItemMovedListener());
        mListView.setOnItemClickListener(mOnClickListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.tracks_colors, menu);

        MenuItem menuItemGripLeft = menu.findItem(R.id.menu_grip_left);
        // The checked state mirrors the saved grip-side setting, which also decides the row layout
        // in fill().
        if (menuItemGripLeft != null)
            menuItemGripLeft.setChecked(AppSettings.getInstance().mTrackColorsGripLeft);

        MenuItem menuItemHelp = menu.findItem(R.id.menu_help);
        if (menuItemHelp != null)
        {
            Drawable drawableHelp = getDrawable(R.drawable.menu_help_padding);
            if (drawableHelp != null)
            {
                // mutate() gives this drawable its own state, so tinting it does not change other
                // users of the same resource.
                drawableHelp.mutate();
                Util.setColorFilter(drawableHelp, AppSettings.getInstance().getColor(R.attr.default_text_primary));

                menuItemHelp.setIcon(drawableHelp);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The toolbar's up arrow only closes this screen, the same as the back callback.
        if (id == android.R.id.home)
        {
            finish();
            return true;
        }
        else if (id == R.id.menu_help)
        {
            Util.openInternetBrowser(this, getHelpLink(), 0);
            return true;
        }
        else if (id == R.id.menu_add_new_color)
        {
            addNewColor();
            return true;
        }
        else if (id == R.id.menu_reset_to_default_colors)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.dialog_confirm_reset_track_route_colors));
            builder.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Resets the stored colors, rebuilds the list, flags the change, then
                    // persists, all only after the user confirms.
                    AppSettings.getInstance().resetTrackColorsToDefaultBase(mTrackColorType);
                    refillList(TrackColorsActivity.this);
                    AppState.getInstance().updateColorsChanged(mTrackColorType);
                    AppSettings.getInstance().saveSettings(null);
                }
            });
            builder.setNegativeButton(getString(R.string.dialog_button_no), null);
            builder.show();
            return true;
        }
        else if (id == R.id.menu_grip_left)
        {
            // Flips the check mark, stores it, and rebuilds through fill() so that rows use the
            // other grip layout.
            item.setChecked(!item.isChecked());
            AppSettings.getInstance().mTrackColorsGripLeft = item.isChecked();
            fill();
            AppSettings.getInstance().saveSettings(null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // State and settings are saved every time the screen is paused, so edits are written
        // without an explicit save action.
        AppState.getInstance().saveState();
        AppSettings.getInstance().saveSettings(null);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Util.setWindowMode(this);
    }

    private void addNewColor()
    {
        // Position -1 means append at the end of the list.
        addNewColor(-1, false);
    }

    /**
     * The dialog is only shown here; the list changes later, in the picker callback, while the
     * changed flag is set right away.
     */
    private void addNewColor(int position, boolean forceNewColor)
    {
        showColorPickerDialog(position, forceNewColor);

        AppState.getInstance().updateColorsChanged(mTrackColorType);
    }

    /**
     * A plain tap opens an options dialog for that row: item 0 inserts a new color at the row,
     * item 1 edits it, item 2 deletes it.
     */
    private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
        {
            final String[] actions = {
                    getString(R.string.track_route_colors_menu_add_new_color),
                    getString(R.string.track_route_colors_menu_edit_color),
                    getString(R.string.track_route_colors_menu_delete_color)
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(TrackColorsActivity.this);
            builder.setTitle(getString(R.string.dialog_options));
            builder.setItems(actions, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (which == 0)
                    {
                        insertColorAt(TrackColorsActivity.this, position);
                    }
                    else if (which == 1)
                    {
                        pickColorAt(TrackColorsActivity.this, position);
                    }
                    else if (which == 2)
                    {
                        // At least one color must remain, so deleting the last one shows a message
                        // instead.
                        if (mTrackColors.size() > 1)
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(TrackColorsActivity.this);
                            builder.setMessage(getString(R.string.dialog_confirm_delete_color));
                            builder.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // The color is removed from both the data list and the adapter
                                    // at the same index so that the two stay aligned.
                                    mTrackColors.remove(position);

                                    getDragAdapter(TrackColorsActivity.this).remove(position);
                                    // Every later row moved up one place, so each row's extra
                                    // index is rewritten to its new position.
                                    for (int index = 0; index < getDragAdapter(TrackColorsActivity.this).getCount(); index++)
                                    {
                                        ListItemDragAndDropColor colorItem = (ListItemDragAndDropColor) getDragAdapter(TrackColorsActivity.this).getItem(index);
                                        colorItem.setDataExtra(index);
                                    }
                                    getDragAdapter(TrackColorsActivity.this).notifyDataSetChanged();

                                    AppState.getInstance().updateColorsChanged(mTrackColorType);
                                }
                            });
                            builder.setNegativeButton(getString(R.string.dialog_button_no), null);
                            builder.show();
                        }
                        else
                        {
                            Dialog.showOkDialog(TrackColorsActivity.this, R.string.dialog_one_color_must_be_defined);
                        }
                    }
                }
            });
            builder.show();
        }
    };

    private void showColorPickerDialog(int position)
    {
        // Edit mode: forceNewColor false means the row's current color is changed.
        showColorPickerDialog(position, false);
    }

    private void showColorPickerDialog(final int position, final boolean forceNewColor)
    {
        int trackColor = AppSettings.getInstance().getColor(R.attr.tracks_colors_picker_default);
        int colorNum = -1;
        // Only an existing row in edit mode seeds the picker; inserts and appends start from the
        // theme's default picker color.
        if (position != -1 && !forceNewColor)
        {
            ListItemDragAndDropColor colorItem = (ListItemDragAndDropColor) mAdapter.getItem(position);
            trackColor = colorItem.getData();
            colorNum = colorItem.getData2();
        }
        ColorPickerDialog colorPickerDialog = new ColorPickerDialog(TrackColorsActivity.this, trackColor);
        // Title number: the row's stored number plus one, else the insert position plus one, else
        // the next number after the end; for example, appending to 4 colors titles it color 5.
        colorPickerDialog.setTitle(formatColorName(colorNum > -1 ? colorNum + 1 : (position != -1 ? position + 1 : mTrackColors.size() + 1)));
        final int finalColorNum = colorNum;
        colorPickerDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener()
        {
            @Override
            public void onColorChanged(int color)
            {
                // Three outcomes: insert at position, replace at position, or append when position
                // is -1.
                if (position != -1)
                {
                    if (forceNewColor)
                    {
                        String name = formatColorName(position + 1);
                        String desc = formatColorDesc(position + 1);
                        // Inserting at position 2 in [A,B,C] gives [A,B,new,C]; the adapter gets a
                        // matching row, then all extra indices are renumbered.
                        mTrackColors.add(position, color);
                        getDragAdapter(TrackColorsActivity.this).add(position, createListItem(TrackColorsActivity.this, name, desc, color, position));
                        for (int index = 0; index < getDragAdapter(TrackColorsActivity.this).getCount(); index++)
                        {
                            ListItemDragAndDropColor colorItem = (ListItemDragAndDropColor) getDragAdapter(TrackColorsActivity.this).getItem(index);
                            colorItem.setDataExtra(index);
                        }
                        getDragAdapter(TrackColorsActivity.this).notifyDataSetChanged();
                    }
                    else
                    {
                        // Replaces the value at the index kept in the row's getData2(), sets the
                        // row's color, and clears its bitmap.
                        mTrackColors.set(finalColorNum, color);
                        ListItemDragAndDropColor colorItem = (ListItemDragAndDropColor) getDragAdapter(TrackColorsActivity.this).getItem(position);
                        colorItem.setData(color);
                        colorItem.setDataExtra(finalColorNum);
                        colorItem.setBitmap(null);

                        getDragAdapter(TrackColorsActivity.this).notifyDataSetChanged();
                    }
                }
                else
                {
                    // The new color's index is the old size, so with 3 colors it becomes index 3
                    // and is shown as number 4.
                    int colorId = mTrackColors.size();
                    String name = formatColorName(colorId + 1);
                    String desc = formatColorDesc(colorId + 1);
                    mTrackColors.add(color);
                    getDragAdapter(TrackColorsActivity.this).add(createListItem(TrackColorsActivity.this, name, desc, color, colorId));
                    getDragAdapter(TrackColorsActivity.this).notifyDataSetChanged();
                }

                AppState.getInstance().updateColorsChanged(mTrackColorType);
            }
        });
        // Show full color dialog
        colorPickerDialog.setAlphaSliderVisible(true);
        colorPickerDialog.setHexValueEnabled(true);
        colorPickerDialog.show();
    }

    /**
     * Rebuilds every row from mTrackColors and replaces mAdapter, so any earlier adapter reference
     * stops being the one in use.
     */
    private void fill()
    {
        final ArrayList<ListItemDragAndDrop> items = new ArrayList<>();

        for (int index = 0; index < mTrackColors.size(); index++)
            items.add(getListItem(formatColorName(index + 1), formatColorDesc(index + 1), mTrackColors.get(index), index));

        // The row layout depends on the grip-side setting, which is why toggling it calls fill()
        // again.
        int layout = AppSettings.getInstance().mTrackColorsGripLeft ? R.layout.row_two_rows_image_right_grip_left : R.layout.row_two_rows_image_grip_right;
        mAdapter = new DragAndDropAdapter(this, items, layout);

        // The drag adapter is wrapped in ListAnimationAdapter, whose view animator starts with a
        // 50 ms initial delay.
        AlphaInAnimationAdapter animAdapter = new AlphaInAnimationAdapter(mAdapter);
        animAdapter.setAbsListView(mListView);
        animAdapter.getViewAnimator().setInitialDelayMillis(50);
        mListView.setAdapter(animAdapter);
    }

    private ListItemDragAndDrop getListItem(final String name, final String desc, int color, int id)
    {
        // Each row carries its display name, description, color and list index; the last argument
        // is null.
        return new ListItemDragAndDropColor(name, desc, color, id, null);
    }

    /**
     * Moves the dragged color within mTrackColors to the same place it now has in the list, then
     * relabels every row.
     */
    private class CustomOnItemMovedListener implements OnItemMovedListener
    {
        @Override
        public void onItemMoved(int originalPosition, int newPosition)
        {
            final ArrayList<Integer> data = mTrackColors;

            // Skips the update when the data and adapter sizes differ, since the positions could
            // not be matched.
            if (data.size() != getDragAdapter(TrackColorsActivity.this).getCount())
                return;

            int originalData = data.get(originalPosition);

            // Shifts the colors between the two positions by one place toward the old slot; moving
            // index 3 to 1 in [A,B,C,D] gives [A,B,B,C] before the write below.
            if (originalPosition > newPosition)
            {
                for (int up = originalPosition; up > newPosition && up > 0; up--)
                    data.set(up, data.get(up - 1));
            }
            else if (originalPosition < newPosition)
            {
                for (int down = originalPosition; down < newPosition && down < data.size() - 1; down++)
                    data.set(down, data.get(down + 1));
            }

            // Puts the dragged value in its new slot, finishing the example as [A,D,B,C].
            data.set(newPosition, originalData);

            // Row names, descriptions and colors are re-derived from their positions, so numbering
            // stays 1..n after the move.
            refreshList(TrackColorsActivity.this);

            AppState.getInstance().updateColorsChanged(mTrackColorType);
        }
    }

    /**
     * Static helpers that forward to the instance methods; the inner listeners call these with
     * this activity.
     */
    public static DragAndDropAdapter getDragAdapter(TrackColorsActivity trackColorsActivity)
    {
        return trackColorsActivity.mAdapter;
    }

    public static void startAddColor(TrackColorsActivity trackColorsActivity)
    {
        trackColorsActivity.addNewColor();
    }

    public static void insertColorAt(TrackColorsActivity trackColorsActivity, int position)
    {
        trackColorsActivity.addNewColor(position, true);
    }

    public static void refillList(TrackColorsActivity trackColorsActivity)
    {
        trackColorsActivity.fill();
    }

    public static ListItemDragAndDrop createListItem(TrackColorsActivity trackColorsActivity, final String name, final String desc, int color, int id)
    {
        return trackColorsActivity.getListItem(name, desc, color, id);
    }

    public static void pickColorAt(TrackColorsActivity trackColorsActivity, int position)
    {
        trackColorsActivity.showColorPickerDialog(position);
    }

    public static void refreshList(TrackColorsActivity trackColorsActivity)
    {
        trackColorsActivity.refresh();
    }

    /**
     * Rewrites each row in place from mTrackColors using its index, without creating a new
     * adapter, and assumes both lists have the same length.
     */
    private void refresh()
    {
        for (int index = 0; index < mAdapter.getCount(); index++)
        {
            ListItemDragAndDropColor colorItem = (ListItemDragAndDropColor) mAdapter.getItem(index);
            colorItem.setName(formatColorName(index + 1));
            colorItem.setDescription(formatColorDesc(index + 1));
            colorItem.setData(mTrackColors.get(index));
            colorItem.setDataExtra(index);
        }
        mAdapter.notifyDataSetChanged();
    }
}
