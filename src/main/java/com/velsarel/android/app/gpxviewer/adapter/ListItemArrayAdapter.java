/*
 * Binds ListItem objects to list or spinner rows. Each item builds its own view and reports its
 * own view type, and only rows of type LIST_ITEM are styled here. Styling depends on whether the
 * item is enabled and on one highlighted position. The highlight is drawn either as a background
 * color or as colored text and image, depending on the mode chosen at construction. Description
 * text held as a SpannedString has its color spans rebuilt in the new color, so the spanned parts
 * follow the state too. setItem replaces an item in place.
 */
package com.velsarel.android.app.gpxviewer.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.ListItemType;
import com.velsarel.android.app.gpxviewer.model.ListItem;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;

import java.util.List;

import unnamed.ThemeTextColor;

/**
 * Implementation of an Adapter which binds ListItem objects into a ListView, Spinner etc.
 */
public class ListItemArrayAdapter extends ArrayAdapter<ListItem> {

    //Use color of the item image or background of the whole item when highlighting view of menu item/spinner item
    public static final int HIGLIGHT_MODE_BACKGROUND = 0;
    /**
     * Selects highlighting by coloring the row's text and image instead of its background.
     */
    public static final int HIGLIGHT_MODE_TEXT = 1;

    private LayoutInflater mInflater;

    private int mHiglightMode = HIGLIGHT_MODE_BACKGROUND;
    /**
     * Position of the highlighted row; -1, which the short constructor uses, matches no position,
     * so no row is highlighted.
     */
    private int mHighlighted;

    public ListItemArrayAdapter(Context context, List<ListItem> list, int highlighted, int highlightMode) {
        super(context, 0, list);
        mInflater = LayoutInflater.from(context);

        mHiglightMode = highlightMode;
        mHighlighted = highlighted;
    }

    public ListItemArrayAdapter(Context context, List<ListItem> list) {
        // Defaults to no highlighted row and background highlighting.
        this(context, list, -1, HIGLIGHT_MODE_BACKGROUND);
    }

    /**
     * Updates color attribute of SpannedString text
     *
     * @param textView     TextView whose text will be modified
     * @param colorCode    Color to be applied to the text
     */
    private void updateTextViewSpannedStringColor(@NonNull TextView textView, @ColorInt int colorCode) {
        // Every caller checks that the text is a SpannedString before calling, so this cast holds
        // for them.
        SpannedString builder = (SpannedString) textView.getText();

        ForegroundColorSpan[] spans = (builder).getSpans(0, builder.length(), ForegroundColorSpan.class);
        // A new SpannableString holds only the plain characters. Only foreground-color spans are
        // re-created on it, at the old start, end and flags but in the new color, so other kinds
        // of span are not carried over.
        SpannableString text = new SpannableString(textView.getText().toString());
        for (ForegroundColorSpan span : spans) {
            text.setSpan(new ForegroundColorSpan(colorCode), builder.getSpanStart(span), builder.getSpanEnd(span), builder.getSpanFlags(span));
        }
        textView.setText(text);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the item's hashCode rather than from its position.
        return getItem(position).hashCode();
    }

    @Override
    @SuppressWarnings("DataFlowIssue")
    public int getItemViewType(int position) {
        // The value must lie between 0 and getViewTypeCount() - 1; getView compares it with a
        // ListItemType ordinal.
        return getItem(position).getViewType();
    }

    @NonNull
    @Override
    @SuppressWarnings("DataFlowIssue")
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // The item inflates or reuses the row itself, given the inflater and the recycled view.
        View view = getItem(position).getView(mInflater, convertView);

        // Rows of any other view type are returned as the item built them, with no state or
        // highlight styling.
        if (getItemViewType(position) == ListItemType.LIST_ITEM.ordinal()) {
            TextView textViewTitle = view.findViewById(R.id.textViewTitle);
            TextView textViewDescription = view.findViewById(R.id.textViewDescription);
            ImageView imageViewImage = view.findViewById(R.id.imageViewImage);
            SwitchCompat switchCompat = view.findViewById(R.id.switchButton);

            // Disabled rows get the disabled text color, a disabled switch and no highlight; a
            // highlight left on a recycled view is cleared.
            if (!isEnabled(position)) { // disabled item
                if (textViewTitle != null) {
                    ThemeTextColor.apply(textViewTitle, R.attr.settings_item_disabled);
                }
                if (textViewDescription != null) {
                    if (textViewDescription.getText() instanceof SpannedString) {
                        updateTextViewSpannedStringColor(textViewDescription, AppSettings.getInstance().getColor(R.attr.settings_item_disabled));
                    }
                    ThemeTextColor.apply(textViewDescription, R.attr.settings_item_disabled);
                }
                if (switchCompat != null) {
                    switchCompat.setEnabled(false);
                }
                if (mHiglightMode == HIGLIGHT_MODE_BACKGROUND) {
                    view.setBackgroundColor(Color.TRANSPARENT);
                } else if (mHiglightMode == HIGLIGHT_MODE_TEXT && imageViewImage != null) {
                    imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.default_text_primary));
                }
            } else { // enabled item
                if (textViewTitle != null) {
                    ThemeTextColor.apply(textViewTitle, R.attr.default_text_primary);
                }
                if (textViewDescription != null) {
                    if (textViewDescription.getText() instanceof SpannedString) {
                        // Spans are recolored here too, so the spanned parts of a recycled row
                        // drop the color they had for an earlier state.
                        updateTextViewSpannedStringColor(textViewDescription, AppSettings.getInstance().getColor(R.attr.settings_item_selected));
                    }
                    ThemeTextColor.apply(textViewDescription, R.attr.default_text_secondary);
                }
                if (switchCompat != null) {
                    switchCompat.setEnabled(true);
                }

                // Both branches set a background on every row, so a recycled view that was
                // highlighted loses that color. For example, with mHighlighted 2 only row 2 gets
                // menu_item_enabled_background and every other row becomes transparent.
                if (mHiglightMode == HIGLIGHT_MODE_BACKGROUND) {
                    if (position == mHighlighted) {
                        view.setBackgroundColor(AppSettings.getInstance().getColor(R.attr.menu_item_enabled_background));
                    } else {
                        view.setBackgroundColor(Color.TRANSPARENT);
                    }
                } else if (mHiglightMode == HIGLIGHT_MODE_TEXT) {
                    // In text mode the highlighted row's title, description spans and image filter
                    // all take menu_item_enabled; every other row is set back to the default
                    // colors.
                    if (position == mHighlighted) {
                        if (textViewTitle != null) {
                            ThemeTextColor.apply(textViewTitle, R.attr.menu_item_enabled);
                        }
                        if (textViewDescription != null) {
                            if (textViewDescription.getText() instanceof SpannedString) {
                                updateTextViewSpannedStringColor(textViewDescription, AppSettings.getInstance().getColor(R.attr.menu_item_enabled));
                            }
                            ThemeTextColor.apply(textViewDescription, R.attr.menu_item_enabled);
                        }
                        if (imageViewImage != null) {
                            imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_enabled));
                        }
                    } else {
                        if (textViewTitle != null) {
                            ThemeTextColor.apply(textViewTitle, R.attr.default_text_primary);
                        }
                        if (textViewDescription != null) {
                            if (textViewDescription.getText() instanceof SpannedString) {
                                updateTextViewSpannedStringColor(textViewDescription, AppSettings.getInstance().getColor(R.attr.default_text_secondary));
                            }
                            ThemeTextColor.apply(textViewDescription, R.attr.default_text_secondary);
                        }
                        if (imageViewImage != null) {
                            imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.default_text_primary));
                        }
                    }
                }
            }
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        // There is one view type per ListItemType constant, so every ordinal that getItemViewType
        // returns is a valid type.
        return ListItemType.values().length;
    }

    @Override
    public boolean areAllItemsEnabled() {
        for (int i = 0; i < getCount(); i++) {
            if (!isEnabled(i)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        // The item decides whether it is enabled; getView also uses this to choose the disabled
        // styling.
        return getItem(position).isEnabled();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Sets the position of item that is the currently highlighted
     *
     * @param highlighted Position of item that is the currently highlighted
     */
    public void setHighlighted(int highlighted) {
        // Only the position is stored; getView reads it when it binds a row, so rows already on
        // screen keep their old colors until they are bound again.
        mHighlighted = highlighted;
    }

    public void setItem(int position, ListItem item) {
        // The current item is removed and the new one is inserted at the same index, so the list
        // size stays the same.
        remove(getItem(position));
        insert(item, position);
    }
}
