/*
 * Builds and manages a list screen of waypoints taken from whatever TracksFiles a subclass returns
 * from getTracksFiles. Rows can be grouped under per-file header rows and narrowed by a lowercase
 * name filter typed into the filter box. fill rebuilds the adapter from scratch every time, and
 * fillAndScroll wraps it to keep the scroll position. Taps and long taps do one of four things:
 * toggle selection, open waypoint details, flip a file's waypoint visibility, or finish the host
 * activity with a result naming a waypoint or file. Selection mode lives in mSelectionMode, and
 * the selected rows are saved as index strings across instance state. The updateSelection* methods
 * resync the bottom bar's select-all, show/hide, delete and count views after every change.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.activity.WaypointInfoActivity;
import com.velsarel.android.app.gpxviewer.adapter.ListItemArrayAdapter;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.ThemeType;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.ListItem;
import com.velsarel.android.app.gpxviewer.model.ListItemTracksFileHeader;
import com.velsarel.android.app.gpxviewer.model.ListItemWaypoint;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Threading;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.worker.DeleteFromTrackbookTask;
import com.velsarel.android.app.gpxviewer.worker.SaveToCacheTask;
import com.velsarel.android.app.gpxviewer.worker.UploadToTrackbookTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;

import org.joda.time.DateTime;

import androidx.appcompat.widget.PopupMenu;
import android.view.MenuInflater;
import unnamed.IndexedKeyBuilder;

/**
 * Subclasses override the methods under the Interface marker to supply data, menu, headers and
 * delete or export actions, and the defaults here make each of those a no-op.
 */
public abstract class WaypointListBaseFragment extends WaypointListBaseBaseFragment {

    protected TextView mTextViewWaypointsCount = null;
    protected ImageView mImageViewMenu = null;
    protected ImageView mImageViewFilter = null;
    protected EditText mEditTextFilter = null;
    protected ImageView mImageViewFilterCancel = null;

    protected CheckBox mCheckBoxSelectionMode = null;
    protected ImageView mImageViewEmpty = null;
    protected ListView mListView = null;

    protected RelativeLayout mRelativeLayoutSelect = null;
    protected CheckBox mCheckBoxSelectAll = null;
    protected TextView mTextViewSelectedCount = null;
    protected ImageView mImageViewShowSelected = null;
    protected ImageView mImageViewDeleteSelected = null;
    protected FloatingActionButton mFabExport = null;

    protected View mView = null;
    protected ListItemArrayAdapter mAdapter = null;

    /**
     * Always held in lowercase because onTextChanged lowercases it. The empty string means no
     * filtering, and otherwise a row is kept when its lowercased name contains this text.
     */
    protected String mFilter = "";

    /**
     * These three tasks are cancelled in onDestroyView whenever they are non-null.
     */
    protected UploadToTrackbookTask mUploadToTrackbookTask = null;
    protected DeleteFromTrackbookTask mDeleteFromTrackbookTask = null;
    protected SaveToCacheTask mSaveToCacheTask = null;
    /**
     * Holds the background cache saves started by the show/hide-selected button, all disposed
     * together in onDestroyView.
     */
    protected Threading.DisposableManager mDisposableManager = new Threading.DisposableManager();

    protected boolean mSelectionMode = false;
    protected static final String ARG_SELECTION_MODE = "ARG_SELECTION_MODE";
    protected static final String ARG_SELECTED_WAYPOINTS = "ARG_SELECTED_WAYPOINTS";
    /**
     * Stored as the tag of mImageViewShowSelected by updateSelectionShow and read back by that
     * view's click handler to decide whether the next click hides or shows.
     */
    protected static final String TAG_STATUS_HIDE = "TAG_STATUS_HIDE";
    protected static final String TAG_STATUS_SHOWN = "TAG_STATUS_SHOWN";

    /**
     * In selection mode a tap on a waypoint row toggles its selection, and outside selection mode
     * it opens WaypointInfoActivity for that waypoint. A tap on a header row flips the whole
     * file's waypoint visibility, saves it to cache and rebuilds the list.
     */
    private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long l) {
            ListItem item = mAdapter.getItem(position);

            if (item instanceof ListItemWaypoint) {
                if (mSelectionMode) {
                    ListItemWaypoint itemWaypoint = (ListItemWaypoint) item;
                    boolean selected = !itemWaypoint.isSelected();
                    itemWaypoint.setSelected(selected);
                    // Repaint first so the row's checkbox matches. The new state is passed on so
                    // that a deselection unchecks select-all at once, while a selection rechecks
                    // whether every row is now selected.
                    mAdapter.notifyDataSetChanged();
                    updateSelectionSelectAll(selected);
                    updateSelectionCount();
                    updateSelectionShow();
                } else {
                    GlobalTracksFilesIndex index = ((ListItemWaypoint) item).getIndex();
                    if (index != null) {
                        Intent intent = new Intent(getActivity(), WaypointInfoActivity.class);
                        intent.putExtra("EXTRA_SHOW_WAYPOINT", index.toString());
                        getActivity().startActivityForResult(intent, 1006);
                    }
                }
            } else if (item instanceof ListItemTracksFileHeader) {
                // The header carries the index of the first waypoint of its file that passed the
                // filter, and only that index is used to look up the owning file.
                GlobalTracksFilesIndex index = (((ListItemTracksFileHeader) item)).getFirstWaypointIndex();
                TracksFile currentFile = getTracksFiles().getTracksFileForWaypoint(index);

                if (currentFile != null) {
                    // The header itself stays in the list after this flip, because fill adds
                    // headers for files with matches whatever their visibility, so tapping it
                    // again shows the rows again.
                    currentFile.mWaypointsVisible = !currentFile.mWaypointsVisible;
                    currentFile.saveToCache(getContext(), false);

                    onWaypointVisibilityChanged(currentFile.mWaypointsVisible);

                    // Keeps the tapped header at the same scroll offset while the file's rows
                    // appear or disappear below it.
                    fillAndScroll();
                }
            }
        }
    };

    /**
     * Long-pressing a waypoint in selection mode opens its details, since a short tap is taken by
     * selection there. Outside selection mode it returns the waypoint index to the caller and
     * finishes, but only when both the waypoint and its file are visible. Long-pressing a header
     * returns the file path.
     */
    private AdapterView.OnItemLongClickListener mOnLongClickListener = new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView<?> parent, View itemLongClicked, int position, long id) {
            TracksFiles tracksFiles = getTracksFiles();
            if (tracksFiles != null) {
                ListItem listItem = mAdapter.getItem(position);
                if (listItem instanceof ListItemWaypoint) {
                    GlobalTracksFilesIndex index = ((ListItemWaypoint) listItem).getIndex();
                    if (index != null) {
                        if (mSelectionMode) {
                            Intent intent = new Intent(getActivity(), WaypointInfoActivity.class);
                            intent.putExtra("EXTRA_SHOW_WAYPOINT", index.toString());
                            getActivity().startActivityForResult(intent, 1006);
                            return true;
                        } else {
                            Waypoint waypoint = tracksFiles.getWaypoint(index);
                            TracksFile currentFile = getTracksFiles().getTracksFileForWaypoint(waypoint);
                            if (waypoint != null && waypoint.mVisible && currentFile.mWaypointsVisible) {
                                Intent intent = new Intent();
                                intent.putExtra("EXTRA_ACTION", 100);
                                intent.putExtra("EXTRA_WAYPOINT_INDEX", index.toString());
                                getActivity().setResult(Activity.RESULT_OK, intent);
                                getActivity().finish();

                                // The long press is reported as consumed here, while a hidden
                                // waypoint or missing index returns false.
                                return true;
                            }
                        }
                    }
                } else if (listItem instanceof ListItemTracksFileHeader) {
                    String filePath = ((ListItemTracksFileHeader) listItem).getFilePath();

                    Intent intent = new Intent();
                    intent.putExtra("EXTRA_ACTION", 1);
                    intent.putExtra("EXTRA_FILE_PATH", filePath);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                    return true;
                }
            }

            return false;
        }
    };

    /**
     * Copies the checkbox state to every waypoint row of the current adapter and skips headers.
     * updateSelectionSelectAll detaches this listener while it sets the box from code, so this
     * only runs on user taps or on setChecked calls made while it is attached.
     */
    protected CompoundButton.OnCheckedChangeListener mOnSelectAllCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                ListItem listItem = mAdapter.getItem(i);
                if (listItem instanceof ListItemWaypoint) {
                    ((ListItemWaypoint) listItem).setSelected(isChecked);
                }
            }
            mAdapter.notifyDataSetChanged();
            updateSelectionShow();
            updateSelectionCount();
        }
    };

    // Interface

    public int getMenuResId() {
        return 0;
    }

    /**
     * With the default null, fill shows an empty list with a count of 0, and the selection and
     * visibility handlers find nothing to act on.
     */
    public TracksFiles getTracksFiles() {
        return null;
    }

    /**
     * Passed unchanged into every ListItemWaypoint that fill creates.
     */
    public SimpleCallbackParam<GlobalTracksFilesIndex> getOnDeleteClickCallback() {
        return null;
    }

    /**
     * When this returns null, the delete-selected button does nothing.
     */
    public SimpleCallbackParam<ArrayList<GlobalTracksFilesIndex>> getOnDeleteMultipleClickCallback() {
        return null;
    }

    public void onFabExportClick() {

    }

    /**
     * When false, fill adds no header rows and getItemsCount counts none.
     */
    public boolean hasListHeaders() {
        return false;
    }

    public void onWaypointVisibilityChanged(boolean visible) {

    }

    /**
     * Return true when the item was handled, so the popup skips its built-in handling of
     * menu_show_files.
     */
    public boolean handlePopupMenuItemClick(android.view.MenuItem item) {
        return false;
    }

    // Methods

    public static void showOptionsMenu(WaypointListBaseFragment fragment, View v) {
        fragment.showOptionsContextMenu(v);
    }

    /**
     * Inflates getMenuResId into a popup and sets its checkmarks from AppSettings through
     * updateMenuItems before showing it. If a class the popup needs cannot be loaded, the
     * NoClassDefFoundError is caught and no menu appears.
     */
    private void showOptionsContextMenu(View v) {
        try {
            FragmentActivity activity = getActivity();
            PopupMenu popup = new PopupMenu(activity, v);
            Menu menu = popup.getMenu();
            MenuInflater menuInflater = popup.getMenuInflater();

            menuInflater.inflate(getMenuResId(), menu);
            updateMenuItems(menu);

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(android.view.MenuItem item) {
                    if (!handlePopupMenuItemClick(item)) {
                        if (item.getItemId() == R.id.menu_show_files) {
                            item.setChecked(!item.isChecked());
                            // The new checked state is written to the global setting before the
                            // list is rebuilt.
                            AppSettings.getInstance().mWaypointListActivityShowFiles = item.isChecked();
                            fillAndScroll();
                        }
                    }

                    return true;
                }
            });

            popup.show();
        } catch (NoClassDefFoundError e) {
        }
    }

    /**
     * Records the first visible row and its top pixel offset, rebuilds, then restores both. For
     * example, if row 12 is first and scrolled 30 px up, top is -30 and the list returns to row 12
     * at -30. On an empty list there is no child, so top is 0.
     */
    public void fillAndScroll(ArrayList<String> selectedIndexes) {
        int firstPosition = mListView.getFirstVisiblePosition();
        View itemFirst = mListView.getChildAt(0);
        int top = (itemFirst == null) ? 0 : itemFirst.getTop();
        fill(selectedIndexes);
        mListView.setSelectionFromTop(firstPosition, top);
    }

    public void fill() {
        fill(null);
    }

    public void fillAndScroll() {
        fillAndScroll(null);
    }

    /**
     * Builds a fresh row list from getTracksFiles and swaps it into a new adapter on the UI
     * thread. When selectedIndexes is null in selection mode, it carries over the selection from
     * the old adapter. With no data it clears the adapter so the empty view shows. Both branches
     * then update the export button.
     */
    public void fill(ArrayList<String> selectedIndexes) {
        final TracksFiles tracksFiles = getTracksFiles();

        if (tracksFiles != null) {
            SimpleCallbackParam<GlobalTracksFilesIndex> onVisibilityClick = new SimpleCallbackParam<GlobalTracksFilesIndex>() {
                @Override
                public void call(GlobalTracksFilesIndex index) {
                    TracksFiles tracksFiles = getTracksFiles();

                    if (tracksFiles != null) {
                        Waypoint waypoint = tracksFiles.getWaypoint(index);

                        if (waypoint != null) {
                            waypoint.mVisible = !waypoint.mVisible;
                            TracksFile currentFile = tracksFiles.getTracksFileForWaypoint(waypoint);

                            if (currentFile != null) {
                                currentFile.saveToCache(getContext(), false);
                            }

                            mAdapter.notifyDataSetChanged();
                            onWaypointVisibilityChanged(waypoint.mVisible);
                        }
                    }
                }
            };

            SimpleCallbackParam<Pair<Boolean, GlobalTracksFilesIndex>> onSelectionChange = new SimpleCallbackParam<Pair<Boolean, GlobalTracksFilesIndex>>() {
                @Override
                public void call(Pair<Boolean, GlobalTracksFilesIndex> pair) {
                    boolean selected = pair.first;
                    updateSelectionSelectAll(selected);
                    updateSelectionShow();
                    updateSelectionCount();
                }
            };

            final ArrayList<ListItem> itemsList = new ArrayList<>();

            int waypointsCount = 0;

            // Without this, every rebuild in selection mode, for example on each filter keystroke,
            // would drop the current selection. The previous rows' selection is turned into index
            // strings here.
            if (mSelectionMode && selectedIndexes == null && mAdapter != null) {
                ArrayList<ListItemWaypoint> selectedWaypoints = getSelectedListItemWaypoints();
                selectedIndexes = new ArrayList<>();

                for (ListItemWaypoint selectedWaypoint : selectedWaypoints) {
                    selectedIndexes.add(selectedWaypoint.getIndex().toString());
                }
            }

            for (int i = 0; i < tracksFiles.mTracksFiles.size(); i++) {
                TracksFile currentFile = tracksFiles.mTracksFiles.get(i);

                ArrayList<Waypoint> waypoints = new ArrayList<>();
                GlobalTracksFilesIndex firstIndex = null;

                // Waypoints without a global index are skipped entirely. waypointsCount counts
                // every match, including those in hidden files, so the statistics text can exceed
                // the number of visible rows.
                for (Waypoint waypoint : currentFile.mWaypoints) {
                    GlobalTracksFilesIndex index = tracksFiles.getWaypointIndex(waypoint);
                    if (index != null &&
                            (mFilter.equals("") ||
                                    waypoint.mName.toLowerCase(AppSettings.LOCALE).contains(mFilter))) {

                        if (firstIndex == null) {
                            firstIndex = index;
                        }
                        waypointsCount++;
                        waypoints.add(waypoint);
                    }
                }

                // A header appears only for files with at least one match, and always before that
                // file's rows, even when the file's waypoints are hidden.
                if (hasListHeaders() && waypoints.size() > 0) {
                    File file = new File(currentFile.mFilePath);
                    String fileName = file.getName();
                    String fileNameNew = getListHeaderName(fileName);
                    itemsList.add(
                            new ListItemTracksFileHeader(
                                    fileNameNew,
                                    currentFile.mFilePath,
                                    null,
                                    firstIndex,
                                    currentFile.mFileType,
                                    R.layout.row_tracks_file_header));
                }

                // Files whose waypoints are hidden contribute only their header and count, with no
                // waypoint rows.
                if (currentFile.mWaypointsVisible) {
                    for (Waypoint waypoint : waypoints) {

                        GlobalTracksFilesIndex index = tracksFiles.getWaypointIndex(waypoint);
                        boolean selected = false;

                        // This is a linear scan that parses every saved string for each row, so
                        // the cost grows as rows times selected items.
                        if (mSelectionMode && selectedIndexes != null) {
                            for (int j = 0; j < selectedIndexes.size(); j++) {
                                GlobalTracksFilesIndex selectedIndex = GlobalTracksFilesIndex.fromString(
                                        selectedIndexes.get(j));

                                if (index.equals(selectedIndex)) {
                                    selected = true;
                                    break;
                                }
                            }
                        }

                        ListItemWaypoint listItemWaypoint = new ListItemWaypoint(
                                getActivity(),
                                waypoint.mName,
                                index,
                                mSelectionMode,
                                selected,
                                R.layout.row_waypoint_item,
                                onVisibilityClick,
                                getOnDeleteClickCallback(),
                                onSelectionChange);

                        itemsList.add(listItemWaypoint);
                    }
                }
            }

            // The count is copied into a final local so the anonymous Runnable can read it.
            final int finalWaypointsCount = waypointsCount;
            // runOnUiThread runs at once on the UI thread and is queued otherwise, so when fill is
            // called from another thread mAdapter still holds the old adapter when fill returns.
            // updateSelectionCount runs after the swap so it counts the new rows.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTextViewWaypointsCount.setText(String.format(
                            getString(R.string.waypoints_list_waypoints_statistics), finalWaypointsCount));

                    mAdapter = new ListItemArrayAdapter(getActivity(), itemsList);
                    mListView.setAdapter(mAdapter);
                    updateSelectionCount();
                }
            });
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTextViewWaypointsCount.setText(String.format(
                            getString(R.string.waypoints_list_waypoints_statistics), 0));

                    mAdapter = null;
                    mListView.setAdapter(null);
                    updateSelectionCount();
                }
            });
        }

        // This runs on the calling thread, without waiting for the posted adapter swap.
        updateFabExportVisiblity();
    }

    /**
     * Computes the row count onResume compares against the adapter. That is one header per
     * file with a match when the show-files setting and hasListHeaders are both true, plus one per
     * matching waypoint that has a global index in files whose waypoints are visible. The filter
     * and visibility are applied as in fill.
     */
    public int getItemsCount() {
        int count = 0;

        TracksFiles tracksFiles = getTracksFiles();
        if (tracksFiles != null) {
            for (TracksFile currentFile : tracksFiles.mTracksFiles) {
                int matches = 0;

                for (Waypoint waypoint : currentFile.mWaypoints) {
                    GlobalTracksFilesIndex index = tracksFiles.getWaypointIndex(waypoint);
                    if (index != null &&
                            (mFilter.equals("") ||
                                    waypoint.mName.toLowerCase(AppSettings.LOCALE).contains(mFilter))) {
                        matches++;
                    }
                }

                if (AppSettings.getInstance().mWaypointListActivityShowFiles &&
                        hasListHeaders() && matches > 0) {
                    count++;
                }

                if (currentFile.mWaypointsVisible) {
                    count += matches;
                }
            }
        }

        return count;
    }

    /**
     * Turns a file name into header text, and the default gives an empty header label.
     */
    public String getListHeaderName(String fileName) {
        return "";
    }

    /**
     * Returns the selected waypoint rows of the current adapter in list order, or an empty list
     * when there is no adapter.
     */
    public ArrayList<ListItemWaypoint> getSelectedListItemWaypoints() {
        ArrayList<ListItemWaypoint> waypoints = new ArrayList<>();

        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                if (mAdapter.getItem(i) instanceof ListItemWaypoint) {
                    ListItemWaypoint itemWaypoint = (ListItemWaypoint) mAdapter.getItem(i);
                    if (itemWaypoint.isSelected()) {
                        waypoints.add(itemWaypoint);
                    }
                }
            }
        }

        return waypoints;
    }

    /**
     * Restores selection mode before any view is set up, so the checkbox state and list margins
     * match it. All listeners are attached here, and the first fill happens through
     * updateSelectionUI at the end.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (savedInstanceState != null) {
            mSelectionMode = savedInstanceState.getBoolean(ARG_SELECTION_MODE);
        }

        mView = inflater.inflate(R.layout.fragment_waypoint_list, container, false);
        mTextViewWaypointsCount = mView.findViewById(R.id.textViewWaypointsCount);
        mImageViewMenu = mView.findViewById(R.id.imageViewMenu);
        mImageViewFilter = mView.findViewById(R.id.imageViewFilter);
        mEditTextFilter = mView.findViewById(R.id.editTextFilter);
        mImageViewFilterCancel = mView.findViewById(R.id.imageViewFilterCancel);
        mCheckBoxSelectionMode = mView.findViewById(R.id.checkBoxSelectionMode);
        mImageViewEmpty = mView.findViewById(R.id.imageViewEmpty);
        mListView = mView.findViewById(android.R.id.list);
        mRelativeLayoutSelect = mView.findViewById(R.id.relativeLayoutSelect);
        mCheckBoxSelectAll = mView.findViewById(R.id.checkBoxSelectAll);
        mTextViewSelectedCount = mView.findViewById(R.id.textViewSelectedCount);
        mImageViewShowSelected = mView.findViewById(R.id.imageViewShowSelected);
        mImageViewDeleteSelected = mView.findViewById(R.id.imageViewDeleteSelected);
        mFabExport = mView.findViewById(R.id.fabExport);

        IndexedKeyBuilder.applyRipple(mImageViewMenu);
        mImageViewMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionsMenu(WaypointListBaseFragment.this, v);
            }
        });

        IndexedKeyBuilder.applyRipple(mImageViewFilter);
        mImageViewFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEditTextFilter.requestFocus()) {
                    Util.showSoftKeyboard(getActivity(), mEditTextFilter);
                }
            }
        });

        // Every keystroke lowercases the text and calls fill rather than fillAndScroll, so the new
        // adapter starts from the top.
        mEditTextFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                mFilter = charSequence.toString().toLowerCase(AppSettings.LOCALE);
                fill();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        IndexedKeyBuilder.applyRipple(mImageViewFilterCancel);
        mImageViewFilterCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.hideSoftKeyboard(getActivity(), mEditTextFilter);
                // Clearing the text fires onTextChanged, which resets mFilter to empty and
                // rebuilds the full list.
                mEditTextFilter.setText("");
                mEditTextFilter.clearFocus();
            }
        });

        // The box is set before its listener is attached, so restoring the state does not trigger
        // a second updateSelectionUI.
        mCheckBoxSelectionMode.setChecked(mSelectionMode);
        mCheckBoxSelectionMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSelectionMode = isChecked;
                updateSelectionUI(null);
            }
        });

        mListView.setEmptyView(mView.findViewById(android.R.id.empty));
        mListView.setOnItemClickListener(mOnClickListener);
        mListView.setOnItemLongClickListener(mOnLongClickListener);

        if (mImageViewEmpty != null) {
            // Daytime or non-dark theme picks one of the day images, otherwise one of the night images
            DateTime nowDt = new DateTime();
            if ((nowDt.hourOfDay().get() > 7 &&
                    nowDt.hourOfDay().get() < 19) ||
                    AppSettings.getInstance().mTheme != ThemeType.DARK) {

                Drawable[] drawables = {
                        getActivity().getDrawable(2131231662),
                        getActivity().getDrawable(2131231663),
                        getActivity().getDrawable(2131231664),
                        getActivity().getDrawable(2131231665),
                };

                // nextInt(length) returns 0 to length-1, for example 0 to 3 for the four day
                // images, so each image is equally likely.
                int rnd = new Random().nextInt(drawables.length);
                mImageViewEmpty.setImageDrawable(drawables[rnd]);
            } else {
                Drawable[] drawables = {
                        getActivity().getDrawable(2131231666),
                        getActivity().getDrawable(2131231667),
                };

                int rnd = new Random().nextInt(drawables.length);
                mImageViewEmpty.setImageDrawable(drawables[rnd]);
            }
        }

        mCheckBoxSelectAll.setOnCheckedChangeListener(mOnSelectAllCheckedChangeListener);

        IndexedKeyBuilder.applyRipple(mImageViewShowSelected);
        // A missing tag or TAG_STATUS_SHOWN means every selected waypoint is visible, so a click
        // hides them all; otherwise a click shows them all. For example, with three selected and
        // one hidden, all three become visible. Changed files go into a set so each is saved to
        // cache once, on a background IO thread.
        mImageViewShowSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TracksFiles tracksFiles = getTracksFiles();
                boolean allVisible = mImageViewShowSelected.getTag() == null ||
                        mImageViewShowSelected.getTag().equals(TAG_STATUS_SHOWN);
                ArrayList<ListItemWaypoint> selectedListItems = getSelectedListItemWaypoints();

                HashSet<TracksFile> modifiedFiles = new HashSet<>();

                for (ListItemWaypoint listItemWaypoint : selectedListItems) {
                    Waypoint waypoint = tracksFiles.getWaypoint(listItemWaypoint.getIndex());
                    if (waypoint != null) {
                        waypoint.mVisible = !allVisible;

                        TracksFile tracksFile = tracksFiles.getTracksFileForWaypoint(waypoint);
                        if (tracksFile != null) {
                            modifiedFiles.add(tracksFile);
                        }
                        onWaypointVisibilityChanged(waypoint.mVisible);
                    }
                }

                if (modifiedFiles.size() > 0) {
                    for (final TracksFile tracksFile : modifiedFiles) {
                        mDisposableManager.add(Threading.runOnDisposableIo(new Runnable() {
                            @Override
                            public void run() {
                                tracksFile.saveToCache(getContext(), false);
                            }
                        }));
                    }

                    // Repaints and refreshes the button only when at least one file changed.
                    mAdapter.notifyDataSetChanged();
                    updateSelectionShow();
                }
            }
        });

        IndexedKeyBuilder.applyRipple(mImageViewDeleteSelected);
        // Collects the indexes of the selected rows and hands them to the subclass delete
        // callback, skipping the call when nothing is selected.
        mImageViewDeleteSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleCallbackParam<ArrayList<GlobalTracksFilesIndex>> deleteCallback =
                        getOnDeleteMultipleClickCallback();

                if (deleteCallback != null) {
                    ArrayList<ListItemWaypoint> selectedListItems = getSelectedListItemWaypoints();

                    ArrayList<GlobalTracksFilesIndex> toDelete = new ArrayList<>();
                    for (ListItemWaypoint listItemWaypoint : selectedListItems) {
                        toDelete.add(listItemWaypoint.getIndex());
                    }

                    if (toDelete.size() > 0) {
                        deleteCallback.call(toDelete);
                    }
                }
            }
        });

        mFabExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFabExportClick();
            }
        });

        // On first creation this is null, so fill falls back to the adapter's selection. There is
        // no adapter yet at that point, so nothing starts selected.
        ArrayList<String> selectedWaypoints = savedInstanceState != null
                ? savedInstanceState.getStringArrayList(ARG_SELECTED_WAYPOINTS) : null;
        updateSelectionUI(selectedWaypoints);

        return mView;
    }

    @Override
    public void onDestroyView() {
        // Stops pending background work so it does not run against a destroyed view.
        super.onDestroyView();

        if (mUploadToTrackbookTask != null) {
            mUploadToTrackbookTask.cancel(true);
        }
        if (mDeleteFromTrackbookTask != null) {
            mDeleteFromTrackbookTask.cancel(true);
        }
        if (mSaveToCacheTask != null) {
            mSaveToCacheTask.cancel(true);
        }
        mDisposableManager.disposeAll();
    }

    /**
     * Shows the export button when getTracksFiles reports isModified(4, 4). It then gives the list
     * 50 dp of bottom padding with clipping off, so the last row can scroll clear of the button.
     * The isShown check keeps the padding from being reapplied on every call, and hiding resets it
     * to 0.
     */
    public void updateFabExportVisiblity() {
        if (mFabExport != null) {
            TracksFiles tracksFiles = getTracksFiles();
            if (tracksFiles != null && tracksFiles.isModified(4, 4)) {

                if (!mFabExport.isShown()) {
                    mFabExport.show();

                    int padding = Util.dpToPx(Util.getDisplayMetrics(getActivity()), 50);
                    mListView.setPadding(
                            mListView.getPaddingLeft(),
                            mListView.getPaddingTop(),
                            mListView.getPaddingRight(),
                            padding);
                    mListView.setClipToPadding(false);
                }
            } else {
                mFabExport.hide();

                mListView.setPadding(
                        mListView.getPaddingLeft(),
                        mListView.getPaddingTop(),
                        mListView.getPaddingRight(),
                        0);
                mListView.setClipToPadding(true);
            }
        }
    }

    /**
     * Syncs the menu_show_files checkmark with the global setting each time the popup is built.
     */
    public void updateMenuItems(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == R.id.menu_show_files) {
                menu.getItem(i).setChecked(AppSettings.getInstance().mWaypointListActivityShowFiles);
            }
        }
    }

    /**
     * Rebuilds only when the expected row count differs from the adapter's. Otherwise it repaints,
     * which picks up visibility or name changes made in other screens.
     */
    @Override
    public void onResume() {
        if (mAdapter != null) {
            if (getTracksFiles() != null && getItemsCount() != mAdapter.getCount()) {
                fill();
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }
        updateFabExportVisiblity();
        super.onResume();
    }

    /**
     * Saves the selection mode, and the selected rows as index strings that onCreateView passes
     * back into updateSelectionUI. When there is no adapter, only the mode is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(ARG_SELECTION_MODE, mSelectionMode);

        if (mAdapter != null) {
            ArrayList<ListItemWaypoint> selectedWaypoints = getSelectedListItemWaypoints();
            ArrayList<String> indexes = new ArrayList<>();
            for (ListItemWaypoint listItemWaypoint : selectedWaypoints) {
                indexes.add(listItemWaypoint.getIndex().toString());
            }
            outState.putStringArrayList(ARG_SELECTED_WAYPOINTS, indexes);
        }
    }

    /**
     * Reserves 75 dp above the list and, in selection mode, 45 dp below it for the selection bar.
     * If select-all was checked, unchecking it here fires its listener and clears every row's
     * selection before the rebuild.
     */
    public void updateSelectionUI(ArrayList<String> selectedWaypoints) {
        DisplayMetrics displayMetrics = Util.getDisplayMetrics(getActivity());
        int marginTop = Util.dpToPx(displayMetrics, 75);
        int marginBottom = mSelectionMode ? Util.dpToPx(displayMetrics, 45) : 0;
        RelativeLayout.LayoutParams paramsList = (RelativeLayout.LayoutParams) mListView.getLayoutParams();
        paramsList.setMargins(0, marginTop, 0, marginBottom);
        mListView.setLayoutParams(paramsList);

        mRelativeLayoutSelect.setVisibility(mSelectionMode ? View.VISIBLE : View.GONE);

        mCheckBoxSelectAll.setChecked(false);

        if (mSelectionMode) {
            boolean showDelete;
            // The delete button shows for the trackbook list only while online services are on,
            // and never for the opened-files list. Any other subclass skips the bar layout changes
            // and just rebuilds.
            if (this instanceof WaypointListTrackbookFragment) {
                showDelete = AppState.getInstance().mOnlineServices;
            } else if (this instanceof WaypointListOpenedFragment) {
                showDelete = false;
            } else {
                fillAndScroll(selectedWaypoints);
                return;
            }

            mImageViewDeleteSelected.setVisibility(showDelete ? View.VISIBLE : View.GONE);

            // The show button sits left of delete when delete is visible, and at the parent's
            // right edge otherwise. The opposite rule is removed so the two never conflict.
            RelativeLayout.LayoutParams paramsShow = (RelativeLayout.LayoutParams) mImageViewShowSelected.getLayoutParams();
            if (showDelete) {
                paramsShow.addRule(RelativeLayout.LEFT_OF, R.id.imageViewDeleteSelected);
                paramsShow.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            } else {
                paramsShow.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                paramsShow.removeRule(RelativeLayout.LEFT_OF);
            }
            mImageViewShowSelected.setLayoutParams(paramsShow);
        }

        fillAndScroll(selectedWaypoints);
    }

    /**
     * Detaches the select-all listener while setting the box from code, because otherwise checking
     * it would select every row. A deselection always unchecks it. A selection checks it only if
     * every waypoint row is selected, for example when the fifth of five rows is selected after
     * the other four.
     */
    public void updateSelectionSelectAll(boolean selected) {
        mCheckBoxSelectAll.setOnCheckedChangeListener(null);
        if (!selected) {
            mCheckBoxSelectAll.setChecked(false);
        } else {
            boolean allSelected = true;
            for (int i = 0; i < mAdapter.getCount(); i++) {
                if (mAdapter.getItem(i) instanceof ListItemWaypoint &&
                        !((ListItemWaypoint) mAdapter.getItem(i)).isSelected()) {
                    allSelected = false;
                }
            }

            if (allSelected) {
                mCheckBoxSelectAll.setChecked(true);
            }
        }
        mCheckBoxSelectAll.setOnCheckedChangeListener(mOnSelectAllCheckedChangeListener);
    }

    /**
     * allVisible stays true when no row is selected or every selected waypoint is visible. The
     * tint, icon and tag set here tell the show-selected click handler whether to hide or show.
     */
    public void updateSelectionShow() {
        TracksFiles tracksFiles = getTracksFiles();

        boolean allVisible = true;
        ArrayList<ListItemWaypoint> selectedListItems = getSelectedListItemWaypoints();

        for (ListItemWaypoint listItemWaypoint : selectedListItems) {
            Waypoint waypoint = tracksFiles.getWaypoint(listItemWaypoint.getIndex());
            if (waypoint != null) {
                if (!waypoint.mVisible) {
                    allVisible = false;
                }
            }
        }

        mImageViewShowSelected.setColorFilter(
                AppSettings.getInstance().getColor(
                        allVisible
                                ? R.attr.menu_item_enabled
                                : R.attr.default_text_primary_darker));
        mImageViewShowSelected.setImageDrawable(MainApplication.getAppContext().getDrawable(
                allVisible ? 2131231737 : 2131230966));
        mImageViewShowSelected.setTag(allVisible ? TAG_STATUS_SHOWN : TAG_STATUS_HIDE);
    }

    /**
     * Counts selected and total waypoint rows, ignoring headers, and writes both into the count
     * text. Without an adapter it shows 0 of 0.
     */
    public void updateSelectionCount() {
        int count = 0;
        int total = 0;

        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                ListItem listItem = mAdapter.getItem(i);

                if (listItem instanceof ListItemWaypoint) {
                    if (((ListItemWaypoint) listItem).isSelected()) {
                        count++;
                    }
                    total++;
                }
            }
        }

        mTextViewSelectedCount.setText(String.format(getString(R.string.other_selection_count), count, total));
    }
}
