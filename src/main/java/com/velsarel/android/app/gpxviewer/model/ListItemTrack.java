/*
 * Builds one row of a track list and wires its buttons back to the caller. The row holds only an
 * index into the track files in AppState, plus a label, a selection flag and three optional
 * callbacks. Each getView looks the Track up again, so the name, statistics, preview and
 * visibility styling always show the current state. Clicks on the show or delete icon, and
 * checkbox changes, pass mIndex back through the callbacks. The checkbox also writes mIsSelected
 * so the tick survives when the row is rebound. In each bind the row shows either the action icons
 * or the checkbox, depending on selection mode.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.ListItemType;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;

import java.io.ByteArrayInputStream;

/**
 * List entry for a single track, sharing the ListItem contract with the file header and waypoint
 * rows.
 */
public class ListItemTrack implements ListItem {

    /**
     * Inflated only when the adapter passes no recycled view, so the layout must contain every
     * view id that getView looks up.
     */
    private int mLayoutResId;
    private final String mName;
    /**
     * Tick state kept here rather than in the view, because the same CheckBox may be rebound to
     * other items; changed by the checkbox listener and by setSelected.
     */
    private boolean mIsSelected;
    /**
     * Shows the checkbox instead of the action icons, but only when mOnSelectClickCallback is also
     * non-null.
     */
    private final boolean mSelectionMode;
    /**
     * Key used to fetch the Track from AppState on every bind and handed unchanged to every
     * callback.
     */
    private final GlobalTracksFilesIndex mIndex;

    /**
     * May be null; the click handler checks it before calling.
     */
    private SimpleCallbackParam<GlobalTracksFilesIndex> mOnShowClickCallback;
    /**
     * A null callback hides the delete icon entirely.
     */
    private SimpleCallbackParam<GlobalTracksFilesIndex> mOnDeleteClickCallback;
    /**
     * Receives the new tick state paired with mIndex; a null callback turns selection mode off for
     * this row.
     */
    private SimpleCallbackParam<Pair<Boolean, GlobalTracksFilesIndex>> mOnSelectClickCallback;

    public ListItemTrack(String name,
                         GlobalTracksFilesIndex index,
                         boolean showCheckbox,
                         int layoutId,
                         SimpleCallbackParam<GlobalTracksFilesIndex> onShowClickCallback,
                         SimpleCallbackParam<GlobalTracksFilesIndex> onDeleteClickCallback,
                         SimpleCallbackParam<Pair<Boolean, GlobalTracksFilesIndex>> onSelectClickCallback) {
        this.mName = name;
        this.mIndex = index;
        this.mSelectionMode = showCheckbox;
        this.mLayoutResId = layoutId;
        this.mOnShowClickCallback = onShowClickCallback;
        this.mOnDeleteClickCallback = onDeleteClickCallback;
        this.mOnSelectClickCallback = onSelectClickCallback;
        this.mIsSelected = false;
    }

    /**
     * Same as the other constructor but starts with a given tick state, so a rebuilt list can keep
     * earlier selections.
     */
    public ListItemTrack(String name,
                         GlobalTracksFilesIndex index,
                         boolean showCheckbox,
                         boolean isSelected,
                         int layoutId,
                         SimpleCallbackParam<GlobalTracksFilesIndex> onShowClickCallback,
                         SimpleCallbackParam<GlobalTracksFilesIndex> onDeleteClickCallback,
                         SimpleCallbackParam<Pair<Boolean, GlobalTracksFilesIndex>> onSelectClickCallback) {
        this(name, index, showCheckbox, layoutId, onShowClickCallback, onDeleteClickCallback, onSelectClickCallback);
        this.mIsSelected = isSelected;
    }

    public GlobalTracksFilesIndex getIndex() {
        return mIndex;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {

        // A recycled view keeps whatever the previous item set on it, which is why every visible
        // property is set again below.
        if (convertView == null) {
            convertView = inflater.inflate(mLayoutResId, null);
        }

        // Fetched fresh on each bind. If the index no longer resolves, nothing is bound and the
        // view is returned as it was.
        Track track = AppState.getInstance().getAllTracksFiles().getTrack(mIndex);

        if (track != null) {
            TextView name = convertView.findViewById(R.id.textViewTrackName);
            // All text views use one rule: the lighter primary colour while the track is visible,
            // the disabled colour while it is hidden.
            name.setTextColor(track.mVisible ?
                    AppSettings.getInstance().getColor(R.attr.default_text_primary_lighter) :
                    AppSettings.getInstance().getColor(R.attr.settings_item_disabled));
            name.setText(track.mName);

            // Formatted once up front. An empty result is replaced below by the "not available"
            // string, so a blank field never appears.
            String duration = track.formatDuration();
            String elevationGain = track.formatElevationGain(true, false);
            String elevationLoss = track.formatElevationLoss(true, false);

            TextView lengthValue = convertView.findViewById(R.id.textViewLengthValue);
            lengthValue.setTextColor(track.mVisible ?
                    AppSettings.getInstance().getColor(R.attr.default_text_primary_lighter) :
                    AppSettings.getInstance().getColor(R.attr.settings_item_disabled));
            // Length has no empty-string fallback; the formatLength(true) text is shown as
            // returned.
            lengthValue.setText(track.formatLength(true));

            TextView lengthLabel = convertView.findViewById(R.id.textViewLengthLabel);
            lengthLabel.setTextColor(track.mVisible ?
                    AppSettings.getInstance().getColor(R.attr.default_text_primary_lighter) :
                    AppSettings.getInstance().getColor(R.attr.settings_item_disabled));

            TextView durationValue = convertView.findViewById(R.id.textViewDurationValue);
            durationValue.setTextColor(track.mVisible ?
                    AppSettings.getInstance().getColor(R.attr.default_text_primary_lighter) :
                    AppSettings.getInstance().getColor(R.attr.settings_item_disabled));
            durationValue.setText(duration.equals("") ? MainApplication.getAppContext().getString(R.string.other_not_available) : duration);

            TextView durationLabel = convertView.findViewById(R.id.textViewDurationLabel);
            durationLabel.setTextColor(track.mVisible ?
                    AppSettings.getInstance().getColor(R.attr.default_text_primary_lighter) :
                    AppSettings.getInstance().getColor(R.attr.settings_item_disabled));

            TextView elevationGainValue = convertView.findViewById(R.id.textViewElevationGainValue);
            elevationGainValue.setTextColor(track.mVisible ?
                    AppSettings.getInstance().getColor(R.attr.default_text_primary_lighter) :
                    AppSettings.getInstance().getColor(R.attr.settings_item_disabled));
            elevationGainValue.setText(elevationGain.equals("") ? MainApplication.getAppContext().getString(R.string.other_not_available) : elevationGain);

            TextView elevationGainLabel = convertView.findViewById(R.id.textViewElevationGainLabel);
            elevationGainLabel.setTextColor(track.mVisible ?
                    AppSettings.getInstance().getColor(R.attr.default_text_primary_lighter) :
                    AppSettings.getInstance().getColor(R.attr.settings_item_disabled));

            TextView elevationLossValue = convertView.findViewById(R.id.textViewElevationLossValue);
            elevationLossValue.setTextColor(track.mVisible ?
                    AppSettings.getInstance().getColor(R.attr.default_text_primary_lighter) :
                    AppSettings.getInstance().getColor(R.attr.settings_item_disabled));
            elevationLossValue.setText(elevationLoss.equals("") ? MainApplication.getAppContext().getString(R.string.other_not_available) : elevationLoss);

            TextView elevationLossLabel = convertView.findViewById(R.id.textViewElevationLossLabel);
            elevationLossLabel.setTextColor(track.mVisible ?
                    AppSettings.getInstance().getColor(R.attr.default_text_primary_lighter) :
                    AppSettings.getInstance().getColor(R.attr.settings_item_disabled));

            ImageView preview = convertView.findViewById(R.id.imageViewPreview);
            // The stored preview bytes are decoded into a new bitmap on every bind. A filter
            // colour of 0 is fully transparent, which leaves the bitmap untinted, while hidden
            // tracks are greyed.
            if (track.mPreview != null) {
                preview.setImageBitmap(BitmapFactory.decodeStream(new ByteArrayInputStream(track.mPreview.toByteArray())));
                preview.setColorFilter(track.mVisible ? 0 : Color.GRAY);
            }
            else {
                // Without a stored preview, a fixed drawable is tinted with the track's own colour
                // from getColor(mIndex), or grey when the track is hidden.
                preview.setImageDrawable(MainApplication.getAppContext().getDrawable(2131231571));
                preview.setColorFilter(track.mVisible ? track.getColor(mIndex) : Color.GRAY);
            }

            // The icon's drawable and tint follow mVisible. The click only reports mIndex, so the
            // callback decides what toggling visibility does, and the next bind shows the result.
            ImageView show = convertView.findViewById(R.id.imageViewShow);
            show.setColorFilter(track.mVisible ?
                    AppSettings.getInstance().getColor(R.attr.menu_item_enabled) :
                    AppSettings.getInstance().getColor(R.attr.default_text_primary_darker));
            show.setImageDrawable(track.mVisible ?
                    MainApplication.getAppContext().getDrawable(2131231737) :
                    MainApplication.getAppContext().getDrawable(2131230966));
            show.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
            // A new listener on every bind makes a recycled view report this item's index rather
            // than the previous item's.
            show.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ListItemTrack.this.mOnShowClickCallback != null) {
                        ListItemTrack.this.mOnShowClickCallback.call(ListItemTrack.this.mIndex);
                    }
                }
            });

            ImageView delete = convertView.findViewById(R.id.imageViewDelete);
            // The delete handler calls the callback without a null check, which relies on this
            // branch being taken only when the callback exists.
            if (mOnDeleteClickCallback != null) {
                delete.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ListItemTrack.this.mOnDeleteClickCallback.call(ListItemTrack.this.mIndex);
                    }
                });
            }
            else {
                delete.setVisibility(View.GONE);
            }

            LinearLayout actions = convertView.findViewById(R.id.linearLayoutActions);
            CheckBox select = convertView.findViewById(R.id.checkBoxSelect);

            // The old listener is detached in both branches, so a hidden or recycled checkbox
            // cannot report changes for another item.
            if (!mSelectionMode || mOnSelectClickCallback == null) {
                select.setOnCheckedChangeListener(null);
                actions.setVisibility(View.VISIBLE);
                select.setVisibility(View.GONE);
            }
            else {
                // Detaching before setChecked matters: otherwise restoring the saved tick would
                // fire the previous item's listener and report a change the user never made.
                select.setOnCheckedChangeListener(null);
                select.setChecked(mIsSelected);
                select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        // The flag is updated before the callback runs, so the callback already
                        // sees the new state; ticking sends Pair(true, mIndex).
                        ListItemTrack.this.setSelected(isChecked);
                        ListItemTrack.this.mOnSelectClickCallback.call(new Pair<>(isChecked, ListItemTrack.this.mIndex));
                    }
                });
                actions.setVisibility(View.GONE);
                select.setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }

    @Override
    public int getViewType() {
        // Track rows report LIST_ITEM like waypoint rows, while file headers report HEADER_ITEM.
        return ListItemType.LIST_ITEM.ordinal();
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setSelected(boolean selected) {
        mIsSelected = selected;
    }
}
