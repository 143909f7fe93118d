/*
 * Builds one row of a waypoint list, with the same structure as the track row: index, label, tick
 * state and show, delete and select callbacks. Each getView fetches the Waypoint from AppState and
 * styles its name, coordinate line, marker image and show icon by mVisible. The coordinate text
 * and marker bitmap need an Activity, held weakly. When that Activity is gone, those two views are
 * not updated on that bind. Callbacks receive mIndex, and the checkbox also keeps mIsSelected so
 * selection survives rebinding.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.app.Activity;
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
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.MapMarker;

import java.lang.ref.WeakReference;

public class ListItemWaypoint implements ListItem {

    /**
     * Held weakly so a list item cannot keep the Activity in memory; it may therefore read as null
     * at bind time.
     */
    private WeakReference<Activity> mActivity;
    private int mLayoutResId;
    private final String mName;
    private boolean mIsSelected;
    /**
     * Shows the checkbox instead of the action icons, but only when mOnSelectClickCallback is also
     * non-null.
     */
    private final boolean mSelectionMode;
    private final GlobalTracksFilesIndex mIndex;

    private SimpleCallbackParam<GlobalTracksFilesIndex> mOnShowClickCallback;
    private SimpleCallbackParam<GlobalTracksFilesIndex> mOnDeleteClickCallback;
    private SimpleCallbackParam<Pair<Boolean, GlobalTracksFilesIndex>> mOnSelectClickCallback;

    public ListItemWaypoint(Activity activity,
                            String name,
                            GlobalTracksFilesIndex index,
                            boolean selectionMode,
                            int layoutId,
                            SimpleCallbackParam<GlobalTracksFilesIndex> onShowClickCallback,
                            SimpleCallbackParam<GlobalTracksFilesIndex> onDeleteClickCallback,
                            SimpleCallbackParam<Pair<Boolean, GlobalTracksFilesIndex>> onSelectClickCallback) {
        this.mActivity = new WeakReference<>(activity);
        this.mName = name;
        this.mIndex = index;
        this.mSelectionMode = selectionMode;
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
    public ListItemWaypoint(Activity activity,
                            String name,
                            GlobalTracksFilesIndex index,
                            boolean selectionMode,
                            boolean isSelected,
                            int layoutId,
                            SimpleCallbackParam<GlobalTracksFilesIndex> onShowClickCallback,
                            SimpleCallbackParam<GlobalTracksFilesIndex> onDeleteClickCallback,
                            SimpleCallbackParam<Pair<Boolean, GlobalTracksFilesIndex>> onSelectClickCallback) {
        this(activity, name, index, selectionMode, layoutId, onShowClickCallback, onDeleteClickCallback, onSelectClickCallback);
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
        Waypoint waypoint = AppState.getInstance().getAllTracksFiles().getWaypoint(mIndex);

        if (waypoint != null) {
            TextView nameTextView = convertView.findViewById(R.id.textViewWaypointName);
            // Visible waypoints use the normal primary and secondary text colours, unlike track
            // rows, which use the lighter primary; hidden ones use the disabled colour.
            nameTextView.setTextColor(waypoint.mVisible ?
                    AppSettings.getInstance().getColor(R.attr.default_text_primary) :
                    AppSettings.getInstance().getColor(R.attr.settings_item_disabled));
            nameTextView.setText(waypoint.mName);

            TextView description = convertView.findViewById(R.id.textViewWaypointDescription);
            description.setTextColor(waypoint.mVisible ?
                    AppSettings.getInstance().getColor(R.attr.default_text_secondary) :
                    AppSettings.getInstance().getColor(R.attr.settings_item_disabled));

            ImageView preview = convertView.findViewById(R.id.imageViewPreview);
            // Alpha dims the marker for hidden waypoints instead of a colour filter, so the marker
            // keeps its own colours.
            preview.setAlpha(waypoint.mVisible ? 1.0f : 0.4f);

            // With the Activity gone, the description and preview keep whatever the recycled view
            // showed before.
            if (this.mActivity.get() != null) {
                String[] coordinate = Unit.formatCoordinate(this.mActivity.get(), waypoint.mLatLng);

                // The parts are joined with single spaces, so {a, b, c} becomes "a b c". This
                // reads coordinate[0] without checking, so the array needs at least one element.
                String coordinateString = coordinate[0];
                for (int i = 1; i < coordinate.length; i++) {
                    coordinateString += " " + coordinate[i];
                }

                description.setText(coordinateString);
                preview.setImageBitmap(MapMarker.getWaypointMarkerBitmap(this.mActivity.get(), waypoint));
            }

            ImageView show = convertView.findViewById(R.id.imageViewShow);
            show.setColorFilter(waypoint.mVisible ?
                    AppSettings.getInstance().getColor(R.attr.menu_item_enabled) :
                    AppSettings.getInstance().getColor(R.attr.default_text_primary_darker));
            show.setImageDrawable(waypoint.mVisible ?
                    MainApplication.getAppContext().getDrawable(2131231737) :
                    MainApplication.getAppContext().getDrawable(2131230966));
            show.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
            // A new listener on every bind makes a recycled view report this item's index; a null
            // show callback makes the click do nothing.
            show.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ListItemWaypoint.this.mOnShowClickCallback != null) {
                        ListItemWaypoint.this.mOnShowClickCallback.call(ListItemWaypoint.this.mIndex);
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
                        ListItemWaypoint.this.mOnDeleteClickCallback.call(ListItemWaypoint.this.mIndex);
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
                // Detaching before setChecked stops the restored tick from firing the previous
                // item's listener.
                select.setOnCheckedChangeListener(null);
                select.setChecked(mIsSelected);
                select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        // The flag is updated before the callback runs; unticking sends
                        // Pair(false, mIndex).
                        ListItemWaypoint.this.setSelected(isChecked);
                        ListItemWaypoint.this.mOnSelectClickCallback.call(new Pair<>(isChecked, ListItemWaypoint.this.mIndex));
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
        // Waypoint rows report LIST_ITEM like track rows, while file headers report HEADER_ITEM.
        return ListItemType.LIST_ITEM.ordinal();
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setSelected(boolean selected) {
        mIsSelected = selected;
    }
}
