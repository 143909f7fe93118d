/*
 * Shows the tracks of a TracksFiles collection as a filterable list, optionally grouped under one
 * header row per file, with a selection mode for showing, hiding or deleting many tracks at once
 * and a popup menu that can open a statistics dialog. Data comes only through the getTracksFiles()
 * hook; fill() turns it into ListItem rows plus totals, then swaps a new ListItemArrayAdapter into
 * the ListView on the UI thread. When previews are missing, fill() starts GeneratePreviewsTask,
 * which builds them off the UI thread and calls fill() again. Selection state lives only in the
 * ListItemTrack rows of mAdapter, so it is read back as index strings and replayed whenever the
 * adapter is rebuilt or instance state is saved. Subclasses plug in data, menus, headers and
 * delete actions by overriding hook methods whose defaults return null, zero, an empty string or
 * false. onDestroyView cancels the tasks and disposes queued background work.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.activity.TrackInfoActivity;
import com.velsarel.android.app.gpxviewer.adapter.ListItemArrayAdapter;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.ThemeType;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.ListItem;
import com.velsarel.android.app.gpxviewer.model.ListItemTrack;
import com.velsarel.android.app.gpxviewer.model.ListItemTracksFileHeader;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.Text;
import com.velsarel.android.app.gpxviewer.util.Threading;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.worker.DeleteFromTrackbookTask;
import com.velsarel.android.app.gpxviewer.worker.UploadToTrackbookTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;

import org.joda.time.DateTime;

import androidx.appcompat.app.AlertDialog;
import unnamed.IndexedKeyBuilder;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener;

/**
 * Abstract base for the track list screens. updateSelectionUI branches on the
 * TrackListTrackbookFragment and TrackListOpenedFragment subclasses. Everything else reaches
 * subclass behaviour through the overridable hooks near the end of the class.
 */
public abstract class TrackListBaseFragment extends TrackListBaseBaseFragment
{

    /**
     * Builds previews behind a progress dialog, then refills the list. Every callback checks again
     * that the fragment is still added to a live activity, and all but the dialog teardown also
     * check that the task is not cancelled, before they touch any UI. This is needed because the
     * task can outlive the view: onDestroyView cancels it, but doInBackground may still be running.
     */
    private class GeneratePreviewsTask extends AsyncTask<Boolean, String, Void>
    {

        /**
         * Stays null if onPreExecute found no usable activity, so every later use checks for null
         * first.
         */
        private ProgressDialog mProgressDialog = null;

        //---------------------------------------------------------------------
        // public methods
        //---------------------------------------------------------------------

        @Override
        public void onPreExecute()
        {
            // This guard is repeated in every callback: not cancelled, still added, and the
            // activity is present, not finishing and not destroyed. The dialog teardown leaves
            // out the cancelled check.
            if (!isCancelled()
                    && isAdded()
                    && getActivity() != null
                    && !getActivity().isFinishing()
                    && !getActivity().isDestroyed())
            {
                // The last argument makes the dialog indeterminate. The "preparing" message is
                // replaced by onProgressUpdate once generation actually starts.
                mProgressDialog = ProgressDialog.show(getActivity(), getString(R.string.dialog_please_wait), getString(R.string.dialog_preparing), true);
            }
        }

        @Override
        public Void doInBackground(Boolean... params)
        {
            // When the setting is off, no previews are built and the task goes straight to
            // refilling the list.
            if (AppSettings.getInstance().mShowTrackPreview)
            {
                // publishProgress hands the string to onProgressUpdate, which AsyncTask runs on
                // the UI thread to update the dialog text.
                publishProgress(getString(R.string.dialog_generating_previews));

                // An OutOfMemoryError during generation is swallowed, so the task still reaches
                // fill() and the list appears, possibly without previews.
                try
                {
                    getTracksFiles().generatePreviews(getActivity());
                }
                catch (OutOfMemoryError e)
                {
                    // do nothing
                }
            }

            // The same liveness guard applies here, because the activity may have gone away while
            // previews were being generated.
            if (!isCancelled()
                    && isAdded()
                    && getActivity() != null
                    && !getActivity().isFinishing()
                    && !getActivity().isDestroyed())
            {
                // This runs on the background thread. fill() posts all of its view changes through
                // runOnUiThread. The task's status is still RUNNING at this point, so fill()
                // builds the list instead of starting another GeneratePreviewsTask, even if
                // previews are still missing.
                fill();
            }

            return null;
        }

        @Override
        public void onProgressUpdate(String... dataArray)
        {
            // dataArray[0] is the only string this task publishes, the "generating previews"
            // message.
            super.onProgressUpdate(dataArray);

            if (!isCancelled()
                    && isAdded()
                    && getActivity() != null
                    && !getActivity().isFinishing()
                    && !getActivity().isDestroyed())
            {
                // The dialog may be null when onPreExecute skipped showing it.
                if (mProgressDialog != null)
                {
                    mProgressDialog.setMessage(dataArray[0]);
                }
            }
        }

        /**
         * Normal completion, after doInBackground returns and fill() has queued its UI update.
         */
        @Override
        public void onPostExecute(Void result)
        {
            cancelProgressDialog();
        }

        /**
         * Reached after cancel(true) from onDestroyView. It uses the same helper, and therefore
         * the same guard, as normal completion.
         */
        @Override
        public void onCancelled(Void result)
        {
            cancelProgressDialog();
        }

        //---------------------------------------------------------------------
        // private methods
        //---------------------------------------------------------------------

        private void cancelProgressDialog()
        {
            if (isAdded()
                    && getActivity() != null
                    && !getActivity().isFinishing()
                    && !getActivity().isDestroyed())
            {
                // Exceptions from cancel() are swallowed, so tearing down the dialog can never
                // crash the fragment.
                try
                {
                    if (mProgressDialog != null
                            && mProgressDialog.isShowing())
                    {
                        mProgressDialog.cancel();
                    }
                }
                catch (final Exception e)
                {
                    // do nothing
                }
            }
        }

    }

    //---------------------------------------------------------------------
    // constants
    //---------------------------------------------------------------------

    protected static final String ARG_SELECTION_MODE = "ARG_SELECTION_MODE";
    /**
     * Holds the selected tracks as GlobalTracksFilesIndex.toString() values. fill() turns them
     * back into indexes with GlobalTracksFilesIndex.fromString.
     */
    protected static final String ARG_SELECTED_TRACKS = "ARG_SELECTED_TRACKS";

    /**
     * Tag values on mImageViewShowSelected, written by updateSelectionShow. SHOWN means every
     * selected track is visible, so the next press hides them all.
     */
    protected static final String TAG_STATUS_SHOWN = "TAG_STATUS_SHOWN";
    /**
     * HIDE means at least one selected track is hidden, so the next press makes them all visible.
     */
    protected static final String TAG_STATUS_HIDE = "TAG_STATUS_HIDE";

    //---------------------------------------------------------------------
    // variables
    //---------------------------------------------------------------------

    protected TextView mTextViewTracksCount = null;

    protected ImageView mImageViewMenu = null;
    protected ImageView mImageViewFilter = null;
    protected EditText mEditTextFilter = null;
    protected ImageView mImageViewFilterCancel = null;
    protected CheckBox mCheckBoxSelectionMode = null;

    /**
     * Checked for null before use in onCreateView, so a layout without this view still works.
     */
    protected ImageView mImageViewEmpty = null;
    protected ListView mListView = null;

    /**
     * Bar holding select-all, the count text and the bulk buttons. updateSelectionUI sets it
     * VISIBLE only in selection mode.
     */
    protected RelativeLayout mRelativeLayoutSelect = null;
    protected CheckBox mCheckBoxSelectAll = null;
    protected TextView mTextViewSelectedCount = null;
    protected ImageView mImageViewShowSelected = null;
    protected ImageView mImageViewDeleteSelected = null;
    protected FloatingActionButton mFabExport = null;

    /**
     * Root view inflated in onCreateView. All child view fields are looked up from it.
     */
    protected View mView = null;

    /**
     * Null when there is no data or while previews are pending. Otherwise fill() replaces it with
     * a new instance every time. Its ListItemTrack rows are the only record of which tracks are
     * selected.
     */
    protected ListItemArrayAdapter mAdapter = null;

    /**
     * Lowercased with AppSettings.LOCALE. An empty string disables filtering, and any other value
     * is matched as a substring of the lowercased track name.
     */
    protected String mFilter = "";

    /**
     * Only mGeneratePreviewsTask is assigned in this class. All three tasks are cancelled in
     * onDestroyView if they are not null.
     */
    protected GeneratePreviewsTask mGeneratePreviewsTask = null;
    protected UploadToTrackbookTask mUploadToTrackbookTask = null;
    protected DeleteFromTrackbookTask mDeleteFromTrackbookTask = null;

    /**
     * Collects the handles returned by Threading.runOnDisposableIo so that onDestroyView can drop
     * them all with disposeAll().
     */
    protected Threading.DisposableManager mDisposableManager = new Threading.DisposableManager();

    /**
     * Changed by the selection-mode checkbox, saved under ARG_SELECTION_MODE and restored at the
     * start of onCreateView.
     */
    protected boolean mSelectionMode = false;

    //---------------------------------------------------------------------
    // Fragment overrides
    //---------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Selection mode must be restored before the checkbox and layout are set up below, because
        // both read mSelectionMode.
        if (savedInstanceState != null)
        {
            mSelectionMode = savedInstanceState.getBoolean(ARG_SELECTION_MODE);
        }

        // Inflated with attachToRoot false; the fragment returns the view itself.
        mView = inflater.inflate(R.layout.fragment_track_list, container, false);

        mTextViewTracksCount = mView.findViewById(R.id.textViewTracksCount);

        mImageViewMenu = mView.findViewById(R.id.imageViewMenu);
        mImageViewFilter = mView.findViewById(R.id.imageViewFilter);
        mEditTextFilter = mView.findViewById(R.id.editTextFilter);
        mImageViewFilterCancel = mView.findViewById(R.id.imageViewFilterCancel);
        mCheckBoxSelectionMode = mView.findViewById(R.id.checkBoxSelectionMode);

        mImageViewEmpty = mView.findViewById(R.id.imageViewEmpty);
        // Uses the framework list id together with android.R.id.empty (set further down) for the
        // empty-view mechanism.
        mListView = mView.findViewById(android.R.id.list);

        mRelativeLayoutSelect = mView.findViewById(R.id.relativeLayoutSelect);
        mCheckBoxSelectAll = mView.findViewById(R.id.checkBoxSelectAll);
        mTextViewSelectedCount = mView.findViewById(R.id.textViewSelectedCount);
        mImageViewShowSelected = mView.findViewById(R.id.imageViewShowSelected);
        mImageViewDeleteSelected = mView.findViewById(R.id.imageViewDeleteSelected);
        mFabExport = mView.findViewById(R.id.fabExport);

        // menu
        IndexedKeyBuilder.applyRipple(mImageViewMenu);
        // Opens the popup built by showOptionsContextMenu, anchored at the menu icon.
        mImageViewMenu.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showOptionsContextMenu(v);
            }
        });

        // filter
        IndexedKeyBuilder.applyRipple(mImageViewFilter);
        mImageViewFilter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The soft keyboard is shown only if the filter field actually took focus.
                if (mEditTextFilter.requestFocus())
                {
                    Util.showSoftKeyboard(getActivity(), mEditTextFilter);
                }
            }
        });

        // Every edit to the filter text rebuilds the whole list straight away.
        mEditTextFilter.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
            {
                // do nothing
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {
                // For example, typing "Run" stores "run", which later matches a track named
                // "Morning run" in fill().
                mFilter = charSequence.toString().toLowerCase(AppSettings.LOCALE);
                fill();
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // do nothing
            }
        });

        IndexedKeyBuilder.applyRipple(mImageViewFilterCancel);
        // Setting the text to "" fires onTextChanged, which clears mFilter and refills the list.
        // Hiding the keyboard and clearing focus keep the field from reopening input.
        mImageViewFilterCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Util.hideSoftKeyboard(getActivity(), mEditTextFilter);

                mEditTextFilter.setText("");
                mEditTextFilter.clearFocus();
            }
        });

        // selection mode
        mCheckBoxSelectionMode.setChecked(mSelectionMode);
        // The listener is attached after setChecked, so restoring the saved state does not call
        // updateSelectionUI. The single call at the end of onCreateView handles the first layout
        // instead.
        mCheckBoxSelectionMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Passing null makes the next fill() read the current selection from the old
                // adapter, when in selection mode. Leaving selection mode drops the selection,
                // because fill() only keeps it in selection mode.
                mSelectionMode = isChecked;
                updateSelectionUI(null);
            }
        });

        // The list shows the android.R.id.empty view whenever the adapter is null or has no rows.
        mListView.setEmptyView(mView.findViewById(android.R.id.empty));
        mListView.setOnItemClickListener(mOnClickListener);
        mListView.setOnItemLongClickListener(mOnLongClickListener);

        if (mImageViewEmpty != null)
        {
            DateTime dateTime = new DateTime();
            // && binds tighter than ||. The first set of four images is used when the hour is 8 to
            // 18, or whenever the theme is not DARK. For example, 21:00 with the DARK theme picks
            // from the second set of two, while 21:00 with any other theme picks from the first
            // set.
            if (dateTime.hourOfDay().get() > 7
                    && dateTime.hourOfDay().get() < 19
                    || AppSettings.getInstance().mTheme != ThemeType.DARK)
            {
                // Every drawable in the set is loaded, then one is picked at random each time the
                // view is created.
                final Drawable[] drawableArray = new Drawable[]
                        {
                                getActivity().getDrawable(R.drawable.empty_sekret_bonsai),
                                getActivity().getDrawable(R.drawable.empty_sekret_loso),
                                getActivity().getDrawable(R.drawable.empty_sekret_monk),
                                getActivity().getDrawable(R.drawable.empty_sekret_pavuk)
                        };

                mImageViewEmpty.setImageDrawable(drawableArray[new Random().nextInt(drawableArray.length)]);
            }
            else
            {
                final Drawable[] drawableArray = new Drawable[]
                        {
                                getActivity().getDrawable(R.drawable.empty_sekret_alien),
                                getActivity().getDrawable(R.drawable.empty_sekret_nlo)
                        };

                mImageViewEmpty.setImageDrawable(drawableArray[new Random().nextInt(drawableArray.length)]);
            }
        }

        // The listener is kept in a field so that updateSelectionSelectAll can detach and reattach
        // it around its own setChecked calls.
        mCheckBoxSelectAll.setOnCheckedChangeListener(mOnSelectAllCheckedChangeListener);

        IndexedKeyBuilder.applyRipple(mImageViewShowSelected);
        // Shows or hides all selected tracks together. A missing tag or TAG_STATUS_SHOWN means
        // hide; TAG_STATUS_HIDE means show. For example, with two selected tracks of which one is
        // hidden, the tag is HIDE, showHideTracks becomes false, and both tracks end up visible.
        mImageViewShowSelected.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                boolean showHideTracks = true;

                final TracksFiles tracksFiles = getTracksFiles();

                final Object selectedTag = mImageViewShowSelected.getTag();
                if (selectedTag != null)
                {
                    if (!selectedTag.equals(TAG_STATUS_SHOWN))
                    {
                        showHideTracks = false;
                    }
                }

                final ArrayList<ListItemTrack> selectedTracks = getSelectedListItemTracks();
                // A set, so each file is written to the cache once even when several of its tracks
                // are selected.
                final HashSet<TracksFile> cacheableTracksFiles = new HashSet<>();

                for (ListItemTrack listItemTrack : selectedTracks)
                {
                    final Track track = tracksFiles.getTrack(listItemTrack.getIndex());
                    if (track != null)
                    {
                        // showHideTracks true means every track was visible, so they all become
                        // hidden, and the other way round.
                        track.mVisible = !showHideTracks;

                        final TracksFile tracksFile = tracksFiles.getTracksFileForTrack(track);
                        if (tracksFile != null)
                        {
                            cacheableTracksFiles.add(tracksFile);
                        }

                        // Called once per changed track, so a subclass override can react to each
                        // change.
                        onTrackVisibilityChanged(track.mVisible);
                    }
                }

                // When nothing was selected or no index resolved to a track, nothing is saved and
                // the list is not refreshed.
                if (cacheableTracksFiles.size() > 0)
                {
                    for (final TracksFile tracksFile : cacheableTracksFiles)
                    {
                        // Each cache write runs through runOnDisposableIo, and its handle is
                        // registered so onDestroyView can dispose it.
                        mDisposableManager.add(Threading.runOnDisposableIo(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                tracksFile.saveToCache(getContext(), false);
                            }
                        }));
                    }

                    // Redraws the rows for their new visibility, then flips the show/hide icon and
                    // its tag to match.
                    mAdapter.notifyDataSetChanged();
                    updateSelectionShow();
                }
            }
        });

        IndexedKeyBuilder.applyRipple(mImageViewDeleteSelected);
        mImageViewDeleteSelected.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The default hook returns null, so this button does nothing unless a subclass
                // supplies a callback.
                final SimpleCallbackParam<ArrayList<GlobalTracksFilesIndex>> callback = getOnDeleteMultipleClickCallback();
                if (callback != null)
                {
                    final ArrayList<ListItemTrack> selectedTracks = getSelectedListItemTracks();
                    final ArrayList<GlobalTracksFilesIndex> indexes = new ArrayList<>();

                    for (ListItemTrack listItemTrack : selectedTracks)
                    {
                        indexes.add(listItemTrack.getIndex());
                    }

                    // An empty selection never reaches the callback.
                    if (indexes.size() > 0)
                    {
                        callback.call(indexes);
                    }
                }
            }
        });

        mFabExport.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Delegates to the onFabExportClick hook, which does nothing by default.
                onFabExportClick();
            }
        });

        // Applies the margins and select bar for the restored mode and does the first
        // fillAndScroll. The restored selection strings are passed in so rows come back selected
        // after recreation.
        updateSelectionUI(savedInstanceState != null ? savedInstanceState.getStringArrayList(ARG_SELECTED_TRACKS) : null);

        return mView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Stops any background work that would otherwise touch a destroyed view. Each task's own
        // guard checks isCancelled as well.
        if (mGeneratePreviewsTask != null)
        {
            mGeneratePreviewsTask.cancel(true);
        }
        if (mUploadToTrackbookTask != null)
        {
            mUploadToTrackbookTask.cancel(true);
        }
        if (mDeleteFromTrackbookTask != null)
        {
            mDeleteFromTrackbookTask.cancel(true);
        }

        mDisposableManager.disposeAll();
    }

    @Override
    public void onResume()
    {
        if (mAdapter != null)
        {
            // If the number of rows expected from the data differs from the adapter's row count,
            // the list is rebuilt; otherwise the existing rows are only redrawn, for example after
            // visibility changed on another screen.
            if (getTracksFiles() != null
                    && getItemsCount() != mAdapter.getCount())
            {
                fill();
            }
            else
            {
                mAdapter.notifyDataSetChanged();
            }
        }

        // The export button depends on whether the data is modified, which may have changed while
        // the fragment was paused.
        updateFabExportVisiblity();

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Selection mode is always saved. The selected tracks are saved only while an adapter
        // exists.
        outState.putBoolean(ARG_SELECTION_MODE, mSelectionMode);

        if (mAdapter != null)
        {
            // save selected tracks before fragment is destroyed
            final ArrayList<ListItemTrack> selectedTracks = getSelectedListItemTracks();
            // Indexes are stored as strings so they fit a string ArrayList in the Bundle. fill()
            // parses them back.
            final ArrayList<String> trackIndexes = new ArrayList<>();

            for (final ListItemTrack selectedTrack : selectedTracks)
            {
                trackIndexes.add(selectedTrack.getIndex().toString());
            }

            outState.putStringArrayList(ARG_SELECTED_TRACKS, trackIndexes);
        }
    }

    //---------------------------------------------------------------------
    // public methods
    //---------------------------------------------------------------------

    public ArrayList<ListItemTrack> getSelectedListItemTracks()
    {
        // Walks the adapter rows in display order, skips header rows, and keeps the track rows
        // marked as selected. Returns an empty list when there is no adapter.
        final ArrayList<ListItemTrack> tracks = new ArrayList<>();

        if (mAdapter != null)
        {
            for (int i = 0; i < mAdapter.getCount(); i++)
            {
                if (mAdapter.getItem(i) instanceof ListItemTrack)
                {
                    final ListItemTrack item = (ListItemTrack) mAdapter.getItem(i);
                    if (item.isSelected())
                    {
                        tracks.add(item);
                    }
                }
            }
        }

        return tracks;
    }

    public void fill()
    {
        // Null tells fill() to carry over the current selection from the existing adapter when in
        // selection mode.
        fill(null);
    }

    /**
     * Counts the rows the data would produce: one header for each file with a matching track (only
     * when the show-files setting is on and hasListHeaders()), plus every matching track that has
     * an index in a file whose tracks are visible. For example, two files with 3 and 0 tracks and
     * headers on give 1 + 3 = 4. mFilter and mTracksVisible are applied as in fill().
     */
    public int getItemsCount()
    {
        final TracksFiles tracksFiles = getTracksFiles();
        if (tracksFiles != null)
        {
            int result = 0;

            final ArrayList<TracksFile> orderedTracksFiles = tracksFiles.mTracksFiles;

            for (final TracksFile orderedTracksFile : orderedTracksFiles)
            {
                int matches = 0;

                for (final Track track : orderedTracksFile.mTracks)
                {
                    final GlobalTracksFilesIndex index = tracksFiles.getTrackIndex(track);
                    if (index != null
                            && (mFilter.equals("")
                            || track.mName.toLowerCase(AppSettings.LOCALE).contains(mFilter)))
                    {
                        matches++;
                    }
                }

                if (AppSettings.getInstance().mTrackListActivityShowFiles
                        && hasListHeaders()
                        && matches > 0)
                {
                    result++;
                }

                if (orderedTracksFile.mTracksVisible)
                {
                    result += matches;
                }
            }

            return result;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Hook for the bulk delete button. Null, the default, disables it.
     */
    public SimpleCallbackParam<ArrayList<GlobalTracksFilesIndex>> getOnDeleteMultipleClickCallback()
    {
        return null;
    }

    /**
     * Has three outcomes: no data clears the list; missing previews clear the list and start
     * GeneratePreviewsTask; otherwise the rows and totals are built and a new adapter is
     * installed. All view changes go through runOnUiThread, because this method is also called
     * from GeneratePreviewsTask's background thread.
     */
    public void fill(ArrayList<String> selectedTracksStringIndexes)
    {
        final TracksFiles tracksFiles = getTracksFiles();
        if (tracksFiles != null)
        {
            // The status check stops fill() from starting a second task. When GeneratePreviewsTask
            // calls fill() from doInBackground, its status is RUNNING, so the list is built even
            // if previews could not be made.
            if (!tracksFiles.hasPreviews()
                    && (mGeneratePreviewsTask == null
                    || mGeneratePreviewsTask.getStatus() != AsyncTask.Status.RUNNING))
            {
                // Clears the count text, adapter and selection count while previews are being
                // generated.
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mTextViewTracksCount.setText(String.format(getString(R.string.tracks_routes_list_tracks_routes_statistics),
                                0, Unit.formatDistance(0.0, 0.0, true, true), Unit.formatDuration(0.0, false)));

                        mAdapter = null;
                        mListView.setAdapter(null);
                        updateSelectionCount();
                    }
                });

                // A new task is created each time, because an AsyncTask can only be executed once.
                mGeneratePreviewsTask = new GeneratePreviewsTask();
                mGeneratePreviewsTask.execute();
            }
            else
            {
                final ArrayList<ListItem> items = new ArrayList<>();

                int totalPoints = 0;
                float totalTracksLength = 0;
                float totalTracksDuration = 0;

                if (mSelectionMode)
                {
                    // When the caller gives no selection, it is captured from the current adapter
                    // before that adapter is replaced further down. Otherwise the selection would
                    // be lost.
                    if (selectedTracksStringIndexes == null)
                    {
                        // save selected tracks before adapter is recreated
                        if (mAdapter != null)
                        {
                            final ArrayList<ListItemTrack> selectedTracks = getSelectedListItemTracks();

                            selectedTracksStringIndexes = new ArrayList<>();

                            for (final ListItemTrack selectedTrack : selectedTracks)
                            {
                                selectedTracksStringIndexes.add(selectedTrack.getIndex().toString());
                            }
                        }
                    }
                }

                // Shared by every track row for its icon. It toggles that one track's visibility
                // and writes its file to the cache on the calling thread. When
                // canShowHideTracksWaypoints() returns false, the error helper runs instead.
                final SimpleCallbackParam<GlobalTracksFilesIndex> onItemIconClickCallback = new SimpleCallbackParam<GlobalTracksFilesIndex>()
                {
                    @Override
                    public void call(final GlobalTracksFilesIndex index)
                    {
                        if (canShowHideTracksWaypoints())
                        {
                            final TracksFiles tracksFiles = getTracksFiles();
                            if (tracksFiles != null)
                            {
                                final Track track = tracksFiles.getTrack(index);
                                if (track != null)
                                {
                                    track.mVisible = !track.mVisible;

                                    final TracksFile tracksFile = tracksFiles.getTracksFileForTrack(track);
                                    if (tracksFile != null)
                                    {
                                        tracksFile.saveToCache(getContext(), false);
                                    }

                                    mAdapter.notifyDataSetChanged();

                                    onTrackVisibilityChanged(track.mVisible);
                                }
                            }
                        }
                        else
                        {
                            showCanShowHideTracksWaypointsError();
                        }
                    }
                };

                // Called by a row when its selection changes. param.first becomes fromShortClick
                // in updateSelectionSelectAll, and the show icon and count are refreshed to match.
                final SimpleCallbackParam<Pair<Boolean, GlobalTracksFilesIndex>> selectionChangedCallback = new SimpleCallbackParam<Pair<Boolean, GlobalTracksFilesIndex>>()
                {
                    @Override
                    public void call(Pair<Boolean, GlobalTracksFilesIndex> param)
                    {
                        updateSelectionSelectAll(param.first);
                        updateSelectionShow();
                        updateSelectionCount();
                    }
                };

                // Rows follow the order of mTracksFiles, with each file's header placed before its
                // tracks.
                final ArrayList<TracksFile> orderedTracksFiles = tracksFiles.mTracksFiles;

                for (int tracksFileIndex = 0; tracksFileIndex < orderedTracksFiles.size(); tracksFileIndex++)
                {
                    final TracksFile tracksFile = orderedTracksFiles.get(tracksFileIndex);
                    final ArrayList<Track> filteredTracks = new ArrayList<>();

                    GlobalTracksFilesIndex firstGlobalTracksFileTrackIndex = null;

                    for (Track track : tracksFile.mTracks)
                    {
                        final GlobalTracksFilesIndex index = tracksFiles.getTrackIndex(track);
                        // Tracks for which getTrackIndex returns null are left out of both the
                        // rows and the totals.
                        if (index != null)
                        {
                            // Totals include every matching track, even in collapsed files,
                            // because they are added before the mTracksVisible check below. For
                            // example, with filter "hill", tracks "Hill loop" (5000 m) and "City"
                            // (2000 m) give totalPoints 1 and a length of 5000.
                            if (mFilter.equals("")
                                    || track.mName.toLowerCase(AppSettings.LOCALE).contains(mFilter))
                            {
                                // The header keeps the first matching track's index, so a header
                                // click can find its file through getTracksFileForTrack.
                                if (firstGlobalTracksFileTrackIndex == null)
                                {
                                    firstGlobalTracksFileTrackIndex = index;
                                }

                                totalPoints++;
                                totalTracksLength += track.mLength;
                                totalTracksDuration += track.mDuration;

                                filteredTracks.add(track);
                            }
                        }
                    }

                    // Only hasListHeaders() decides about headers here, and a file whose tracks
                    // all fail the filter gets no header at all.
                    if (hasListHeaders()
                            && filteredTracks.size() > 0)
                    {
                        final File file = new File(tracksFile.mFilePath);

                        items.add(new ListItemTracksFileHeader(getListHeaderName(file.getName()),
                                tracksFile.mFilePath,
                                firstGlobalTracksFileTrackIndex,
                                null,
                                tracksFile.mFileType,
                                R.layout.row_tracks_file_header));
                    }

                    // A collapsed file keeps its header row, but its tracks are not listed.
                    if (tracksFile.mTracksVisible)
                    {

                        for (final Track filteredTrack : filteredTracks)
                        {
                            final GlobalTracksFilesIndex filteredTrackIndex = tracksFiles.getTrackIndex(filteredTrack);

                            boolean isSelected = false;
                            if (mSelectionMode)
                            {
                                // Each saved string is parsed again for every track, so the cost
                                // grows as tracks times selected entries. A match marks the row as
                                // selected.
                                if (selectedTracksStringIndexes != null)
                                {
                                    for (int i = 0; i < selectedTracksStringIndexes.size(); i++)
                                    {
                                        final GlobalTracksFilesIndex selectedIndex = GlobalTracksFilesIndex.fromString(selectedTracksStringIndexes.get(i));
                                        if (filteredTrackIndex.equals(selectedIndex))
                                        {
                                            isSelected = true;
                                            break;
                                        }
                                    }
                                }
                            }

                            // Each row carries the current mode, its initial selection and the
                            // three callbacks. The delete callback comes from the
                            // getOnDeleteClickCallback hook and may be null.
                            items.add(new ListItemTrack(filteredTrack.mName,
                                    filteredTrackIndex,
                                    mSelectionMode,
                                    isSelected,
                                    R.layout.row_track_item,
                                    onItemIconClickCallback,
                                    getOnDeleteClickCallback(),
                                    selectionChangedCallback));
                        }

                    }
                }

                // Copied into final locals so the Runnable below can capture them.
                final int totalPointsFinal = totalPoints;
                final float totalTracksLengthFinal = totalTracksLength;
                final float totalTracksDurationFinal = totalTracksDuration;

                // formatDistance receives the length converted to the current distance units
                // together with the raw meter value.
                final String totalTracksLengthDistanceUnitsFinal = Unit.formatDistance(Unit.convertMetersToCurrentDistanceUnits(totalTracksLengthFinal), totalTracksLengthFinal, true, true);
                final String totalTracksDurationFormattedFinal = Unit.formatDuration(totalTracksDurationFinal, false);

                // The count text and the new adapter are applied together on the UI thread. Called
                // from the UI thread, Activity.runOnUiThread runs the Runnable at once, which
                // fillAndScroll relies on.
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mTextViewTracksCount.setText(String.format(getString(R.string.tracks_routes_list_tracks_routes_statistics),
                                totalPointsFinal, totalTracksLengthDistanceUnitsFinal, totalTracksDurationFormattedFinal));

                        // The old adapter and its selection state are dropped here. The selection
                        // only survives through selectedTracksStringIndexes.
                        mAdapter = new ListItemArrayAdapter(getActivity(), items);
                        mListView.setAdapter(mAdapter);

                        updateSelectionCount();
                    }
                });
            }
        }
        else
        {
            // No data: zero totals, no adapter, so the empty view shows.
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mTextViewTracksCount.setText(String.format(getString(R.string.tracks_routes_list_tracks_routes_statistics),
                            0, Unit.formatDistance(0.0, 0.0, true, true), Unit.formatDuration(0.0, false)));

                    mAdapter = null;
                    mListView.setAdapter(null);
                    updateSelectionCount();
                }
            });
        }

        // Runs after every outcome, because the data may have been changed or removed.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                updateFabExportVisiblity();
            }
        });
    }

    public void fillAndScroll()
    {
        fillAndScroll(null);
    }

    /**
     * Records the first visible position and its pixel offset, refills, then restores both. For
     * example, with row 12 scrolled up by 30 px, top is -30 and the list comes back at the same
     * spot. This works because fill() installs the adapter at once when called on the UI thread.
     */
    public void fillAndScroll(ArrayList<String> selectedTracksStringIndexes)
    {
        final int index = mListView.getFirstVisiblePosition();

        View v = mListView.getChildAt(0);
        // An empty list has no child at position 0, so the offset falls back to 0.
        final int top = (v == null) ? 0 : v.getTop();

        fill(selectedTracksStringIndexes);

        mListView.setSelectionFromTop(index, top);
    }

    /**
     * Syncs the checkable show-files item with the current setting before the popup is shown.
     */
    public void updateMenuItems(Menu menu)
    {
        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getItem(i).getItemId() == R.id.menu_show_files)
            {
                menu.getItem(i).setChecked(AppSettings.getInstance().mTrackListActivityShowFiles);
            }
        }
    }

    /**
     * Shows the export button when the data reports itself as modified according to isModified(1,
     * 4), and hides it otherwise.
     */
    public void updateFabExportVisiblity()
    {
        if (mFabExport != null)
        {
            final TracksFiles tracksFiles = getTracksFiles();
            if (tracksFiles != null
                    && tracksFiles.isModified(1, 4))
            {
                // The padding is changed only when the button first appears, so repeated calls do
                // nothing while it is already showing.
                if (!mFabExport.isShown())
                {
                    mFabExport.show();
                    // 50 dp of bottom padding with clipToPadding off lets the last row scroll
                    // clear of the floating button.
                    final int paddingBottom = Util.dpToPx(Util.getDisplayMetrics(getActivity()), 50);
                    mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop(), mListView.getPaddingRight(), paddingBottom);
                    mListView.setClipToPadding(false);
                }
            }
            else
            {
                mFabExport.hide();
                // Hiding the button puts back zero bottom padding and normal clipping.
                mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop(), mListView.getPaddingRight(), 0);
                mListView.setClipToPadding(true);
            }
        }
    }

    /**
     * Sets the list's margins and the select bar for the current mode, then refills while keeping
     * the scroll position. The argument is passed through to fill() to mark rows as selected; null
     * means keep the current selection.
     */
    public void updateSelectionUI(ArrayList<String> selectedTracksIndexes)
    {
        final DisplayMetrics displayMetrics = Util.getDisplayMetrics(getActivity());

        // The top margin is always 75 dp. In selection mode a 45 dp bottom margin leaves room for
        // the select bar.
        final int notSelectedTracksAreaMarginTop = Util.dpToPx(displayMetrics, 75);

        final int notSelectedTracksAreaMarginBottom;
        if (mSelectionMode)
        {
            notSelectedTracksAreaMarginBottom = Util.dpToPx(displayMetrics, 45);
        }
        else
        {
            notSelectedTracksAreaMarginBottom = 0;
        }

        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mListView.getLayoutParams();
        params.setMargins(0, notSelectedTracksAreaMarginTop, 0, notSelectedTracksAreaMarginBottom);
        mListView.setLayoutParams(params);

        mRelativeLayoutSelect.setVisibility(mSelectionMode ? View.VISIBLE : View.GONE);
        // Resets select-all, because rows rebuilt by the fill below may not all be selected.
        mCheckBoxSelectAll.setChecked(false);

        if (mSelectionMode)
        {
            boolean showDeleteAllControls;

            // Bulk delete is shown for the trackbook list only when AppState reports online
            // services, and never for the opened-files list.
            if (this instanceof TrackListTrackbookFragment)
            {
                showDeleteAllControls = AppState.getInstance().mOnlineServices;
            }
            else if (this instanceof TrackListOpenedFragment)
            {
                showDeleteAllControls = false;
            }
            else
            {
                // Any other subclass skips the button layout and only refills.
                fillAndScroll(selectedTracksIndexes);
                return;
            }

            mImageViewDeleteSelected.setVisibility(showDeleteAllControls ? View.VISIBLE : View.GONE);

            final RelativeLayout.LayoutParams showSelectedIconLayoutParams = (RelativeLayout.LayoutParams) mImageViewShowSelected.getLayoutParams();
            // With delete visible, the show button sits to its left; otherwise it moves to the
            // right edge. The opposite rule is removed each time so the two never conflict.
            if (showDeleteAllControls)
            {
                showSelectedIconLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.imageViewDeleteSelected);
                showSelectedIconLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            else
            {
                showSelectedIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                showSelectedIconLayoutParams.removeRule(RelativeLayout.LEFT_OF);
            }
            mImageViewShowSelected.setLayoutParams(showSelectedIconLayoutParams);
        }

        fillAndScroll(selectedTracksIndexes);
    }

    /**
     * Decides whether the show button should hide or show. With no selection, allSelectedAreShown
     * stays true, so the button offers hide. For example, with three selected tracks of which one
     * is hidden, it offers show and sets the tag to TAG_STATUS_HIDE.
     */
    public void updateSelectionShow()
    {
        final TracksFiles tracksFiles = getTracksFiles();

        final ArrayList<ListItemTrack> selectedItems = getSelectedListItemTracks();

        boolean allSelectedAreShown = true;

        for (ListItemTrack selectedItem : selectedItems)
        {
            final Track track = tracksFiles.getTrack(selectedItem.getIndex());
            if (track != null)
            {
                if (!track.mVisible)
                {
                    allSelectedAreShown = false;
                }
            }
        }

        final Drawable drawable = MainApplication.getAppContext().getDrawable(allSelectedAreShown ? R.drawable.ic_action_view_hide : R.drawable.ic_action_view_show);

        // Color, drawable and tag are always set together, because the click listener reads only
        // the tag.
        mImageViewShowSelected.setColorFilter(AppSettings.getInstance().getColor(allSelectedAreShown ? R.attr.menu_item_enabled : R.attr.default_text_primary_darker));
        mImageViewShowSelected.setImageDrawable(drawable);
        mImageViewShowSelected.setTag(allSelectedAreShown ? TAG_STATUS_SHOWN : TAG_STATUS_HIDE);
    }

    /**
     * Keeps the select-all checkbox in step with the rows without setting off its bulk-selection
     * listener. A deselection always unchecks it. A selection checks it only when every track row
     * is now selected, and leaves it as it was otherwise.
     */
    public void updateSelectionSelectAll(boolean fromShortClick)
    {
        // Detached first, so the setChecked calls below do not select or deselect every row.
        mCheckBoxSelectAll.setOnCheckedChangeListener(null);

        if (fromShortClick == false)
        {
            mCheckBoxSelectAll.setChecked(false);
        }
        else
        {
            boolean allSelected = true;

            for (int i = 0; i < mAdapter.getCount(); i++)
            {
                if (mAdapter.getItem(i) instanceof ListItemTrack
                        && !((ListItemTrack) mAdapter.getItem(i)).isSelected())
                {
                    allSelected = false;
                }
            }

            if (allSelected)
            {
                mCheckBoxSelectAll.setChecked(true);
            }
        }

        mCheckBoxSelectAll.setOnCheckedChangeListener(mOnSelectAllCheckedChangeListener);
    }

    /**
     * Counts only track rows; headers are excluded from both numbers. With no adapter, both are 0.
     */
    public void updateSelectionCount()
    {
        int selectedCount = 0;
        int allCount = 0;

        if (mAdapter != null)
        {
            for (int i = 0; i < mAdapter.getCount(); i++)
            {
                if (mAdapter.getItem(i) instanceof ListItemTrack)
                {
                    final ListItemTrack item = (ListItemTrack) mAdapter.getItem(i);

                    if (item.isSelected())
                    {
                        selectedCount++;
                    }

                    allCount++;
                }
            }
        }

        mTextViewSelectedCount.setText(String.format(getString(R.string.other_selection_count), selectedCount, allCount));
    }

    /**
     * Builds and shows the popup from getMenuResId() and runs updateMenuItems before showing it. A
     * NoClassDefFoundError while doing this is swallowed, and the menu simply does not appear.
     */
    private void showOptionsContextMenu(View button)
    {
        // explicit try-catch
        try
        {
            final FragmentActivity activity = getActivity();
            final PopupMenu helper = new PopupMenu(activity, button);
            final MenuBuilder menu = (MenuBuilder) helper.getMenu();
            final SupportMenuInflater inflater = new SupportMenuInflater(activity);
            inflater.inflate(getMenuResId(), menu);

            updateMenuItems(menu);

            helper.setOnMenuItemClickListener(new OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    // The subclass handler gets the item first. Statistics and show-files are
                    // handled here only when it returns false, and every item counts as handled.
                    if (!handlePopupMenuItemClick(item))
                    {
                        if (item.getItemId() == R.id.menu_statistics)
                        {
                            showStatisticsDialog();
                            return true;
                        }

                        if (item.getItemId() == R.id.menu_show_files)
                        {
                            // Flips the stored show-files setting and rebuilds the list while
                            // keeping the scroll position.
                            item.setChecked(!item.isChecked());
                            AppSettings.getInstance().mTrackListActivityShowFiles = item.isChecked();

                            fillAndScroll();

                            return true;
                        }
                    }

                    return true;
                }
            });

            helper.show();
        }
        catch (NoClassDefFoundError e)
        {
            // do nothing
        }
    }

    /**
     * Builds the statistics dialog for the whole TracksFiles collection. Length and the elevation
     * rows are always filled. Each later section is filled when its hasData or hasTimeData check
     * passes, and its rows are hidden otherwise, so no section is shown empty.
     */
    private void showStatisticsDialog()
    {
        final TracksFiles tracksFiles = getTracksFiles();
        if (tracksFiles != null)
        {
            final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The root passed to inflate is looked up in the activity's view hierarchy under
            // linearLayoutStatisticsSection.
            final View layout = inflater.inflate(R.layout.layout_track_statistics, (ViewGroup) getActivity().findViewById(R.id.linearLayoutStatisticsSection));

            final TextView textViewStatisticsTitle = layout.findViewById(R.id.textViewStatisticsTitle);
            // The title row is hidden because the dialog gets its own title further down. Start
            // and end time rows are always hidden in this dialog.
            textViewStatisticsTitle.setVisibility(View.GONE);

            final TextView textViewStatisticsLengthValue = layout.findViewById(R.id.textViewStatisticsLengthValue);
            final TextView textViewStatisticsElevationGainValue = layout.findViewById(R.id.textViewStatisticsElevationGainValue);
            final TextView textViewStatisticsElevationLossValue = layout.findViewById(R.id.textViewStatisticsElevationLossValue);
            final TextView textViewStatisticsElevationDifferenceValue = layout.findViewById(R.id.textViewStatisticsElevationDifferenceValue);

            final LinearLayout linearLayoutStatisticsStartTime = layout.findViewById(R.id.linearLayoutStatisticsStartTime);
            final LinearLayout linearLayoutStatisticsEndTime = layout.findViewById(R.id.linearLayoutStatisticsEndTime);

            Text.formatTextView(getActivity(), textViewStatisticsLengthValue, tracksFiles.formatLength(true));
            Text.formatTextView(getActivity(), textViewStatisticsElevationGainValue, tracksFiles.formatElevationGain(true, true));
            Text.formatTextView(getActivity(), textViewStatisticsElevationLossValue, tracksFiles.formatElevationLoss(true, true));
            Text.formatTextView(getActivity(), textViewStatisticsElevationDifferenceValue, tracksFiles.formatElevationDifference(true, true));

            linearLayoutStatisticsStartTime.setVisibility(View.GONE);
            linearLayoutStatisticsEndTime.setVisibility(View.GONE);

            if (tracksFiles.hasData(0))
            {
                final TextView textViewStatisticsElevationValue = layout.findViewById(R.id.textViewStatisticsElevationLengthsValue);
                Text.formatTextView(getActivity(), textViewStatisticsElevationValue, tracksFiles.formatLengthsElevation(true));
            }
            else
            {
                final LinearLayout linearLayoutStatisticsElevationHeight = layout.findViewById(R.id.linearLayoutStatisticsElevationLengths);
                linearLayoutStatisticsElevationHeight.setVisibility(View.GONE);
            }

            // Duration and pace, both total and while moving, are shown only when the data has
            // time information.
            if (tracksFiles.hasTimeData())
            {
                final TextView textViewStatisticsDurationValue = layout.findViewById(R.id.textViewStatisticsDurationValue);
                final TextView textViewStatisticsDurationMovementValue = layout.findViewById(R.id.textViewStatisticsDurationMovementValue);

                final TextView textViewStatisticsPaceValue = layout.findViewById(R.id.textViewStatisticsPaceValue);
                final TextView textViewStatisticsPaceMovementValue = layout.findViewById(R.id.textViewStatisticsPaceMovementValue);

                Text.formatTextView(getActivity(), textViewStatisticsDurationValue, tracksFiles.formatDuration());
                Text.formatTextView(getActivity(), textViewStatisticsDurationMovementValue, tracksFiles.formatDurationMovement());

                Text.formatTextView(getActivity(), textViewStatisticsPaceValue, tracksFiles.formatPace());
                Text.formatTextView(getActivity(), textViewStatisticsPaceMovementValue, tracksFiles.formatPaceMovement());
            }
            else
            {
                final LinearLayout linearLayoutStatisticsDuration = layout.findViewById(R.id.linearLayoutStatisticsDuration);
                final LinearLayout linearLayoutStatisticsDurationMovement = layout.findViewById(R.id.linearLayoutStatisticsDurationMovement);

                final LinearLayout linearLayoutStatisticsPace = layout.findViewById(R.id.linearLayoutStatisticsPace);
                final LinearLayout linearLayoutStatisticsPaceMovement = layout.findViewById(R.id.linearLayoutStatisticsPaceMovement);

                linearLayoutStatisticsDuration.setVisibility(View.GONE);
                linearLayoutStatisticsDurationMovement.setVisibility(View.GONE);

                linearLayoutStatisticsPace.setVisibility(View.GONE);
                linearLayoutStatisticsPaceMovement.setVisibility(View.GONE);
            }

            if (tracksFiles.hasData(1))
            {
                final TextView textViewStatisticsAvgSpeedValue = layout.findViewById(R.id.textViewStatisticsAvgSpeedValue);
                final TextView textViewStatisticsAvgSpeedMovementValue = layout.findViewById(R.id.textViewStatisticsAvgSpeedMovementValue);

                final TextView textViewStatisticsMaxSpeedValue = layout.findViewById(R.id.textViewStatisticsMaxSpeedValue);
                final TextView textViewStatisticsMaxSpeedChangeValue = layout.findViewById(R.id.textViewStatisticsMaxSpeedChangeValue);

                Text.formatTextView(getActivity(), textViewStatisticsAvgSpeedValue, tracksFiles.formatDataAvg(1, true, true));
                Text.formatTextView(getActivity(), textViewStatisticsAvgSpeedMovementValue, tracksFiles.formatSpeedMovementAvg(true, true));
                Text.formatTextView(getActivity(), textViewStatisticsMaxSpeedValue, tracksFiles.formatDataMax(1, true, true));
                Text.formatTextView(getActivity(), textViewStatisticsMaxSpeedChangeValue, tracksFiles.formatDataMax(3, true, true));
            }
            else
            {
                final LinearLayout linearLayoutStatisticsAvgSpeed = layout.findViewById(R.id.linearLayoutStatisticsAvgSpeed);
                final LinearLayout linearLayoutStatisticsAvgSpeedMovement = layout.findViewById(R.id.linearLayoutStatisticsAvgSpeedMovement);
                final LinearLayout linearLayoutStatisticsMaxSpeed = layout.findViewById(R.id.linearLayoutStatisticsMaxSpeed);
                final LinearLayout linearLayoutStatisticsMaxSpeedChange = layout.findViewById(R.id.linearLayoutStatisticsMaxSpeedChange);

                linearLayoutStatisticsAvgSpeed.setVisibility(View.GONE);
                linearLayoutStatisticsAvgSpeedMovement.setVisibility(View.GONE);
                linearLayoutStatisticsMaxSpeed.setVisibility(View.GONE);
                linearLayoutStatisticsMaxSpeedChange.setVisibility(View.GONE);
            }

            if (tracksFiles.hasData(4))
            {
                final TextView textViewStatisticsAvgCadenceValue = layout.findViewById(R.id.textViewStatisticsAvgCadenceValue);
                final TextView textViewStatisticsMaxCadenceValue = layout.findViewById(R.id.textViewStatisticsMaxCadenceValue);

                Text.formatTextView(getActivity(), textViewStatisticsAvgCadenceValue, tracksFiles.formatDataAvg(4, true, true));
                Text.formatTextView(getActivity(), textViewStatisticsMaxCadenceValue, tracksFiles.formatDataMax(4, true, true));
            }
            else
            {
                final LinearLayout linearLayoutStatisticsAvgCadence = layout.findViewById(R.id.linearLayoutStatisticsAvgCadence);
                final LinearLayout linearLayoutStatisticsMaxCadence = layout.findViewById(R.id.linearLayoutStatisticsMaxCadence);

                linearLayoutStatisticsAvgCadence.setVisibility(View.GONE);
                linearLayoutStatisticsMaxCadence.setVisibility(View.GONE);
            }

            if (tracksFiles.hasData(5))
            {
                final TextView textViewStatisticsAvgHeartrateValue = layout.findViewById(R.id.textViewStatisticsAvgHeartrateValue);
                final TextView textViewStatisticsMaxHeartrateValue = layout.findViewById(R.id.textViewStatisticsMaxHeartrateValue);

                Text.formatTextView(getActivity(), textViewStatisticsAvgHeartrateValue, tracksFiles.formatDataAvg(5, true, true));
                Text.formatTextView(getActivity(), textViewStatisticsMaxHeartrateValue, tracksFiles.formatDataMax(5, true, true));
            }
            else
            {
                final LinearLayout linearLayoutStatisticsAvgHeartrate = layout.findViewById(R.id.linearLayoutStatisticsAvgHeartrate);
                final LinearLayout linearLayoutStatisticsMaxHeartrate = layout.findViewById(R.id.linearLayoutStatisticsMaxHeartrate);

                linearLayoutStatisticsAvgHeartrate.setVisibility(View.GONE);
                linearLayoutStatisticsMaxHeartrate.setVisibility(View.GONE);
            }

            if (tracksFiles.hasData(6))
            {
                final TextView textViewStatisticsAvgPowerValue = layout.findViewById(R.id.textViewStatisticsAvgPowerValue);
                final TextView textViewStatisticsMaxPowerValue = layout.findViewById(R.id.textViewStatisticsMaxPowerValue);

                Text.formatTextView(getActivity(), textViewStatisticsAvgPowerValue, tracksFiles.formatDataAvg(6, true, true));
                Text.formatTextView(getActivity(), textViewStatisticsMaxPowerValue, tracksFiles.formatDataMax(6, true, true));
            }
            else
            {
                final LinearLayout linearLayoutStatisticsAvgPower = layout.findViewById(R.id.linearLayoutStatisticsAvgPower);
                final LinearLayout linearLayoutStatisticsMaxPower = layout.findViewById(R.id.linearLayoutStatisticsMaxPower);

                linearLayoutStatisticsAvgPower.setVisibility(View.GONE);
                linearLayoutStatisticsMaxPower.setVisibility(View.GONE);
            }

            if (tracksFiles.hasData(7))
            {
                final TextView textViewStatisticsAvgTemperatureValue = layout.findViewById(R.id.textViewStatisticsAvgTemperatureValue);
                final TextView textViewStatisticsMaxTemperatureValue = layout.findViewById(R.id.textViewStatisticsMaxTemperatureValue);

                Text.formatTextView(getActivity(), textViewStatisticsAvgTemperatureValue, tracksFiles.formatDataAvg(7, true, true));
                Text.formatTextView(getActivity(), textViewStatisticsMaxTemperatureValue, tracksFiles.formatDataMax(7, true, true));
            }
            else
            {
                final LinearLayout linearLayoutStatisticsAvgTemperature = layout.findViewById(R.id.linearLayoutStatisticsAvgTemperature);
                final LinearLayout linearLayoutStatisticsMaxTemperature = layout.findViewById(R.id.linearLayoutStatisticsMaxTemperature);

                linearLayoutStatisticsAvgTemperature.setVisibility(View.GONE);
                linearLayoutStatisticsMaxTemperature.setVisibility(View.GONE);
            }

            // Shows the filled layout with one OK button that has no click listener.
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setView(layout);
            alertDialogBuilder.setTitle(getString(R.string.tracks_routes_list_menu_statistics));
            alertDialogBuilder.setPositiveButton(getString(R.string.dialog_button_ok), null);
            alertDialogBuilder.show();
        }
    }

    /**
     * Hook for the popup's menu resource. The default of 0 is inflated as it stands.
     */
    public int getMenuResId()
    {
        return 0;
    }

    /**
     * Hook that gets every popup item first. Returning true skips the built-in handling.
     */
    public boolean handlePopupMenuItemClick(MenuItem item)
    {
        return false;
    }

    /**
     * Hook that is the only data source. With the default null, fill() clears the list and the
     * statistics dialog does not open.
     */
    public TracksFiles getTracksFiles()
    {
        return null;
    }

    /**
     * Hook for a header's title, given the file name without its directory.
     */
    public String getListHeaderName(String fileName)
    {
        return "";
    }

    /**
     * Hook that turns on one header row per file, both in fill() and in getItemsCount().
     */
    public boolean hasListHeaders()
    {
        return false;
    }

    public void onFabExportClick()
    {
        // do nothing
    }

    /**
     * Hook called with the new value after a single track, a selected group or a whole file
     * changes visibility.
     */
    public void onTrackVisibilityChanged(boolean newVisibility)
    {
        // do nothing
    }

    /**
     * Hook for each row's delete callback. Null is passed to the rows as it is.
     */
    public SimpleCallbackParam<GlobalTracksFilesIndex> getOnDeleteClickCallback()
    {
        return null;
    }

    //---------------------------------------------------------------------

    private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener()
    {
        // A track row toggles its selection in selection mode and opens TrackInfoActivity
        // otherwise. A header row toggles the visibility of all tracks in its file.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            final ListItem listItem = (ListItem) mAdapter.getItem(position);

            if (listItem instanceof ListItemTrack)
            {
                if (mSelectionMode)
                {
                    final ListItemTrack listItemTrack = (ListItemTrack) listItem;
                    final boolean newSelected = !listItemTrack.isSelected();

                    // After toggling, the row is redrawn and select-all, the count and the show
                    // button are updated to match.
                    listItemTrack.setSelected(newSelected);

                    mAdapter.notifyDataSetChanged();

                    updateSelectionSelectAll(newSelected);
                    updateSelectionCount();
                    updateSelectionShow();
                }
                else
                {
                    final GlobalTracksFilesIndex index = ((ListItemTrack) listItem).getIndex();
                    if (index != null)
                    {
                        final Intent intent = new Intent(getActivity(), TrackInfoActivity.class);
                        // The track is identified by the string form of its index, the same form
                        // used in saved state.
                        intent.putExtra("EXTRA_SHOW_TRACK", index.toString());

                        getActivity().startActivityForResult(intent, 1004);
                    }
                }
            }
            else if (listItem instanceof ListItemTracksFileHeader)
            {
                if (canShowHideTracksWaypoints())
                {
                    // Headers keep their file's first matching track index, so the file is found
                    // through that track.
                    final GlobalTracksFilesIndex globalTracksFileTrackIndex = ((ListItemTracksFileHeader) listItem).getFirstTrackIndex();

                    final TracksFiles tracksFiles = getTracksFiles();

                    final TracksFile tracksFile = tracksFiles.getTracksFileForTrack(globalTracksFileTrackIndex);
                    if (tracksFile != null)
                    {
                        // The file-level flag decides in fill() whether the file's track rows are
                        // listed. The change is saved to the cache and the list is rebuilt at its
                        // current scroll position.
                        tracksFile.mTracksVisible = !tracksFile.mTracksVisible;
                        tracksFile.saveToCache(getContext(), false);

                        onTrackVisibilityChanged(tracksFile.mTracksVisible);

                        fillAndScroll();
                    }
                }
                else
                {
                    showCanShowHideTracksWaypointsError();
                }
            }
        }
    };

    //---------------------------------------------------------------------

    private AdapterView.OnItemLongClickListener mOnLongClickListener = new AdapterView.OnItemLongClickListener()
    {
        // Works the other way round from a short click: in selection mode a long press opens track
        // info. Outside selection mode it returns the chosen track or file to the calling activity
        // as a result and finishes that activity.
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
        {
            boolean success = false;

            final TracksFiles tracksFiles = getTracksFiles();
            if (tracksFiles != null)
            {
                final ListItem listItem = (ListItem) mAdapter.getItem(position);
                if (listItem instanceof ListItemTrack)
                {
                    final GlobalTracksFilesIndex index = ((ListItemTrack) listItem).getIndex();
                    if (index != null)
                    {
                        if (mSelectionMode)
                        {
                            final Intent intent = new Intent(getActivity(), TrackInfoActivity.class);
                            intent.putExtra("EXTRA_SHOW_TRACK", index.toString());

                            getActivity().startActivityForResult(intent, 1004);
                            success = true;
                        }
                        else
                        {
                            final Track track = tracksFiles.getTrack(index);
                            final TracksFile tracksFile = getTracksFiles().getTracksFileForTrack(track);
                            // A track is returned only when both the track and its file are
                            // visible. Otherwise nothing happens and false is returned.
                            if (track != null
                                    && track.mVisible
                                    && tracksFile.mTracksVisible)
                            {
                                final Intent intent = new Intent();
                                intent.putExtra("EXTRA_ACTION", 100);
                                intent.putExtra("EXTRA_TRACK_INDEX", index.toString());

                                getActivity().setResult(Activity.RESULT_OK, intent);
                                getActivity().finish();

                                // The long press is reported as consumed here, while a hidden
                                // track or missing index returns false.
                                success = true;
                            }
                        }
                    }
                }
                else if (listItem instanceof ListItemTracksFileHeader)
                {
                    // A header long press returns its file path under EXTRA_ACTION 1 and ends the
                    // activity.
                    final String filePath = ((ListItemTracksFileHeader) listItem).getFilePath();

                    final Intent intent = new Intent();
                    intent.putExtra("EXTRA_ACTION", 1);
                    intent.putExtra("EXTRA_FILE_PATH", filePath);

                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                    success = true;
                }
            }

            return success;
        }
    };

    //---------------------------------------------------------------------

    protected CompoundButton.OnCheckedChangeListener mOnSelectAllCheckedChangeListener = new CompoundButton.OnCheckedChangeListener()
    {
        // Sets every track row to the checkbox state, then redraws and refreshes the show button
        // and the count. updateSelectionSelectAll detaches this listener around its own changes so
        // that they do not reach this loop.
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            for (int i = 0; i < mAdapter.getCount(); i++)
            {
                final ListItem item = (ListItem) mAdapter.getItem(i);
                if (item instanceof ListItemTrack)
                {
                    ((ListItemTrack) item).setSelected(isChecked);
                }
            }

            mAdapter.notifyDataSetChanged();

            updateSelectionShow();
            updateSelectionCount();
        }
    };

}
