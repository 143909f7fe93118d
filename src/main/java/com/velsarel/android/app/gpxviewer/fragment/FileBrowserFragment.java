/*
 * Lists the folders and files of one storage directory, or a set of search results, in the
 * fragment's list view, with a clickable path row above it. Every refresh goes through fill, which
 * starts at most one background FillTask. That task may request storage access, reads the
 * directory off the UI thread, and posts the path row, the new adapter, the selection update and
 * the listener callbacks to the UI thread in that order. The current, last and searched
 * directories, the search results and a stack of list scroll positions live in the shared object
 * from getSettings, so they outlast a recreated view. A position is pushed when entering a
 * subdirectory or destroying the view, and popped when going back up or refilling. Back presses
 * arrive through a receiver kept in LocalBroadcastManager while the view exists; at the top level a
 * back press finishes the activity.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriPermission;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.adapter.ListItemArrayAdapter;
import com.velsarel.android.app.gpxviewer.adapter.OneRowAdapter;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserFilterType;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserSortType;
import com.velsarel.android.app.gpxviewer.model.ListItem;
import com.velsarel.android.app.gpxviewer.model.ListItemFile;
import com.velsarel.android.app.gpxviewer.model.ScrollbarPosition;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.Text;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.wrapper.RequestPermissionsWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import unnamed.FragmentTransactionHelper;
import unnamed.IndexedKeyBuilder;

/**
 * A file browser fragment.
 **/
public class FileBrowserFragment extends FileBrowserBaseFragment {

    /**
     * The most recently started fill task. fill refuses to start another while this one is
     * RUNNING, and onDestroyView cancels it and drops the reference.
     */
    private FillTask mFillTask;

    /**
     * FillTask reaches this through getRequestPermissionsWrapper to ask for storage permission,
     * and onRequestPermissionsResult forwards every result to it.
     */
    private RequestPermissionsWrapper mRequestPermissionsWrapper = new RequestPermissionsWrapper();
    /**
     * Set only in onViewCreated, and only when the fragment is not a dialog; onDestroyView uses it
     * to remove the registration from BroadcastRegistry.
     */
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * Fill in the file browser with the browserItem file content (either entries or a file name).
     *
     * @param browserItem The item that contains the content.
     * @param onFillListener An OnFillListener.
     * @param requestPermission If true, request the storage permission.
     * @param checkWrite If true, check if the directory can be written to.
     */
    private void fill(File browserItem, OnFillListener onFillListener, boolean requestPermission,
            boolean checkWrite) {
        // Only one fill runs at a time. A request that arrives while a task is still in
        // doInBackground is dropped, not queued; once the previous task has finished, a new one
        // replaces it.
        if (mFillTask != null && mFillTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }

        // A new task object is made each time because an AsyncTask can be executed only once.
        mFillTask = new FillTask(browserItem, onFillListener, requestPermission, checkWrite);
        mFillTask.execute();
    }

    /**
     * Restore the previous file browser item scrollbar position.
     *
     * @param level The scrollbar position level.
     */
    private void loadScrollbarPosition(int level) {
        // The list works as a stack with one entry per directory level entered; level says how
        // many trailing entries to pop.
        ArrayList<ScrollbarPosition> scrollbarPositions = getSettings().mScrollbarPositions;

        // Level 0, an empty or null list, or fewer than level entries all leave the list and the
        // scroll position unchanged.
        if (scrollbarPositions != null && scrollbarPositions.size() > 0 && level > 0
                && scrollbarPositions.size() - level >= 0) {
            // p is taken before the loop below removes the trailing entries it comes from.
            ScrollbarPosition p = (ScrollbarPosition)FragmentTransactionHelper.getFromEnd(level, scrollbarPositions);

            // Remove the last 'level' entries in scrollbarPositions
            int lastIndex = scrollbarPositions.size() - 1;
            // Example: with five saved positions and level 2, lastIndex is 4, so the loop removes
            // indices 4 and 3 and leaves three entries.
            for (int i = lastIndex;
                    (i > lastIndex - level) && scrollbarPositions.size() > 0; i--) {
                scrollbarPositions.remove(i);
            }

            // The list may now hold fewer rows than when the position was saved. An index past its
            // end is ignored, and the list stays where it is.
            if (p.mIndex < mListView.getCount()) {
                mListView.setSelectionFromTop(p.mIndex, p.mTop);
            }
        }
    }

    /**
     * Fill in the file browser with the browserItem file content (either entries or a file name).
     *
     * @param browserItem The item that contains the content.
     * @param checkExists If true, restore the scrollbar position when the fill ends.
     */
    private void fill(File browserItem, boolean checkExists) {
        // Here checkExists only decides whether a listener restores the last saved scroll position
        // when the fill ends. Both paths request permission and check write access.
        if (checkExists) {
            fill(browserItem, new OnFillListener(mShowFilePath) {

                @Override
                public void onStart() {
                }

                @Override
                public void onEnd() {
                    // When a particular file is to be shown, FillTask scrolls to that file
                    // instead, and the saved entry stays on the stack.
                    if (mShowFilePath == null) {
                        loadScrollbarPosition();
                    }
                }
            }, true, true);
        } else {
            fill(browserItem, null, true, true);
        }
    }

    /**
     * Checks if the dir is a storage directory for which writing may be tried.
     *
     * @param dir The dir to check.
     * @return True if the dir is under /storage/ but not /storage or /storage/emulated itself.
     */
    private boolean canTryWriteFile(File dir) {
        // Checks the path string alone, nothing on disk. "/storage/ABCD-1234" and
        // "/storage/emulated/0" pass, while "/storage", "/storage/emulated" and any path outside
        // /storage fail.
        return dir.getAbsolutePath().startsWith("/storage/")
                && !dir.getAbsolutePath().equalsIgnoreCase("/storage")
                && !dir.getAbsolutePath().equalsIgnoreCase("/storage/")
                && !dir.getAbsolutePath().equalsIgnoreCase("/storage/emulated")
                && !dir.getAbsolutePath().equalsIgnoreCase("/storage/emulated/");
    }

    /**
     * Puts the root separator first so the path row begins with a root label: [storage, emulated,
     * 0] becomes [/, storage, emulated, 0]. The array passed in is not modified.
     */
    private String[] addRootElement(String[] pathDirs) {
        String[] newPathDirs = new String[pathDirs.length + 1];
        newPathDirs[0] = File.separator;

        System.arraycopy(pathDirs, 0, newPathDirs, 1, pathDirs.length);

        return newPathDirs;
    }

    /**
     * Set the home directory of the file browser based on the file browser filter type.
     */
    private void setHomeDir() {
        // An explicit mHomeDir wins. Otherwise the track filters start in mTracksDir, the
        // screenshot directory filter starts in mScreenshotsDir, and every other filter starts in
        // external storage.
        if (mHomeDir == null || mHomeDir.equals("")) {
            if (mFilterType == FileBrowserFilterType.TRACKS
                    || mFilterType == FileBrowserFilterType.DIRECTORY_TRACKS) {
                getSettings().setCurrentDir(new File(AppSettings.getInstance().mTracksDir));
            } else if (mFilterType == FileBrowserFilterType.DIRECTORY_SCREENSHOTS) {
                getSettings().setCurrentDir(new File(AppSettings.getInstance().mScreenshotsDir));
            } else {
                getSettings().setCurrentDir(new File(AppSettings.EXTERNAL_STORAGE_DIR));
            }
        } else {
            getSettings().setCurrentDir(new File(mHomeDir));
        }

        // A missing home directory is created first. Only if mkDirs fails does the choice fall
        // back to external storage, and then to the root when external storage is missing too; a
        // directory that was created stays current.
        if (!getSettings().getCurrentDir().exists()) {
            if (!FileSystem.mkDirs(getActivity(), getSettings().getCurrentDir())) {
                getSettings().setCurrentDir(new File(AppSettings.EXTERNAL_STORAGE_DIR));
                if (!getSettings().getCurrentDir().exists()) {
                    getSettings().setCurrentDir(new File(AppSettings.ROOT_DIR));
                }
            }
        }
    }

    /**
     * Set the start directory of the file browser based on the file browser filter type
     * and open last directory preference.
     */
    private void setStartDir() {
        // If 'open last directory' -> use the last directory,
        // otherwise use the home directory
        if (AppSettings.getInstance().mOpenLastDirectory) {
            // A saved start directory is used as it is, without an existence check here.
            // onCreateView walks up from a missing path, and FillTask handles one in its final
            // else branch.
            if (AppSettings.getInstance().mFileBrowserStartDir != null) {
                getSettings().setCurrentDir(new File(AppSettings.getInstance().mFileBrowserStartDir));
            } else {
                // Set default start directory
                if (mFilterType == FileBrowserFilterType.MARKER_IMAGES
                        || mFilterType == FileBrowserFilterType.DIRECTORY_TRACKS
                        || mFilterType == FileBrowserFilterType.DIRECTORY_SCREENSHOTS
                                || mFilterType == FileBrowserFilterType.DIRECTORY_EMPTY) {
                    getSettings().setCurrentDir(new File(AppSettings.EXTERNAL_STORAGE_DIR));
                } else {
                    getSettings().setCurrentDir(new File(AppSettings.getInstance().mTracksDir));
                }
            }
        } else {
            // With "open last directory" off, this is the same choice the home button makes.
            setHomeDir();
        }
    }

    /**
     * Rebuilds the path row from scratch. There is one clickable label per path component, a
     * separator label before each component after the first two, and, when isSearch is true, a
     * final label with the search-results text. Clicking a component opens that ancestor, then
     * pops as many saved scroll positions as levels were climbed.
     */
    @Override
    public void generateDirectoryButtons(File currentDir, boolean isSearch) {
        // Create the directory path according to the current directory
        String dirPath =
                currentDir != null ? currentDir.getAbsolutePath() : AppSettings.ROOT_DIR;

        // Other paths go through deleteLastSlash and deleteFirstSlash before the split, because a
        // leading separator left in place would make String.split return an empty first element.
        // currentDir cannot be null inside this branch, since a null one produced ROOT_DIR above.
        if (!dirPath.equalsIgnoreCase(AppSettings.ROOT_DIR)) {
            dirPath = Text.deleteFirstSlash(Text.deleteLastSlash(currentDir.getAbsolutePath()));
        }

        mLinearLayoutDirectoryPath.removeAllViews();

        // Holds the path of the label being built. File collapses the doubled separator produced
        // at the first step ("/" + "/" + "storage").
        String relativePath = File.separator;
        String[] dirs = dirPath.split(File.separator);
        dirs = addRootElement(dirs);

        final int fDirsLength = dirs.length;

        // Search mode adds one more iteration, which produces the search-results label.
        for (int i = 0; i < dirs.length + (isSearch ? 1 : 0); i++) {
            // fi is the 1-based position of the label, and the click handler pops fDirsLength - fi
            // levels. Example: for [/, storage, emulated, 0], clicking "storage" (i 1, fi 2) pops
            // 2 positions. Clicking the current "0" (fi 4) gives level 0, which restores nothing.
            final int fi = i + 1;
            // Index 0 keeps "/". The extra search iteration (i == dirs.length) keeps the searched
            // directory's own path.
            if (i > 0 && i < dirs.length) {
                relativePath =
                        FragmentTransactionHelper.newStringBuilder(relativePath).append(File.separator).append(dirs[i]).toString();
            }

            // Each component gets two passes: the first builds a separator label and the second
            // the name label. For i 0 and 1 the break after the first pass leaves only the name,
            // because the root "/" already separates them.
            for (int multiplicator = 0; multiplicator < 2; multiplicator++) {

                final TableLayout.LayoutParams params = new TableLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);

                int dp = 10;
                int pixelRetVal = Util.dpToPx(Util.getDisplayMetrics(getActivity()), dp, false);

                TextView textView = new TextView(getActivity());
                textView.setLayoutParams(params);
                textView.setPadding(pixelRetVal, pixelRetVal, pixelRetVal, pixelRetVal);
                textView.setTextSize(14);
                textView.setTextColor(AppSettings.getInstance().
                        getColor(R.attr.default_text_primary_darker));
                textView.setTypeface(Typeface.DEFAULT_BOLD);
                textView.setBackgroundColor(Color.TRANSPARENT);

                if (multiplicator == 0 && i > 1) {
                    textView.setText(File.separator);
                } else {
                    // The extra search iteration has no dirs entry to show, so it gets the fixed
                    // search-results text and no click handler.
                    if (!isSearch || i != dirs.length) {
                        textView.setText(dirs[i]);
                        textView.setBackgroundResource(AppSettings.getInstance().getRippleBackground());

                        // Copied into a final local because relativePath keeps changing in later
                        // iterations, and the anonymous listener needs this label's value.
                        final String fCurrentPath = relativePath;
                        textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Clearing the results makes the next FillTask list the directory
                                // rather than the search results.
                                getSettings().mSearchedItems = null;

                                fillDir(FileBrowserFragment.this, new File(fCurrentPath),
                                        new OnFillListener() {

                                    @Override
                                    public void onStart() {
                                        // Do nothing
                                    }

                                    @Override
                                    public void onEnd() {
                                        loadScrollbarPositionAt(FileBrowserFragment.this, fDirsLength - fi);
                                    }
                                }, true);
                            }
                        });
                    } else {
                        textView.setText(getActivity().getString(R.string.file_browser_search_results));
                    }
                }

                mLinearLayoutDirectoryPath.addView(textView);

                if (i <= 1) {
                    break;
                }
            }
        }

        // Posted so it runs after the labels just added. fullScroll(FOCUS_RIGHT) brings the last,
        // deepest label into view.
        mScrollViewDirectoryPath.post(new Runnable() {

            @Override
            public void run() {
                mScrollViewDirectoryPath.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    /**
     * Handles the hardware back key.
     */
    public void handleOnBack() {
        // Called from the broadcast receiver. Once the fragment is detached there is no activity
        // to fill or finish.
        if (getActivity() == null) {
            return;
        }

        // Three cases, tried in order. First, leave search results for the directory given by
        // getSearchedDirParent. Second, go up one level from any non-root directory. Otherwise,
        // finish the activity. The first two pass true, so the last saved scroll position is
        // popped and restored.
        if (getSettings().mSearchedItems != null && getSettings().getSearchedDir() != null
                && getSettings().getSearchedDirParent() != null) {
            // Back key navigates us back to the parent directory from where the search started
            getSettings().mSearchedItems = null;

            fill(new File(getSettings().getSearchedDirParent().getAbsolutePath()), true);
        } else if ((getSettings().getCurrentDir() != null)
                && !(getSettings().getCurrentDir().getAbsolutePath().equalsIgnoreCase(AppSettings.ROOT_DIR))
                && getSettings().getCurrentDir().getParent() != null) {
            // Back key navigates us to the parent directory
            getSettings().mSearchedItems = null;

            fill(new File(getSettings().getCurrentDir().getParent()), true);
        } else {
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup root, Bundle savedInstanceState) {
        super.onCreateView(layoutInflater, root, savedInstanceState);

        // mOnClickListener, declared at the end of the class, handles directory navigation and
        // hands files to onFileClick.
        mListView.setOnItemClickListener(mOnClickListener);

        mImageViewHome = (ImageView)mView.findViewById(R.id.imageViewHome);
        mImageViewSearch = (ImageView)mView.findViewById(R.id.imageViewSearch);
        mImageViewPlus = (ImageView)mView.findViewById(R.id.imageViewPlus);
        mLinearLayoutDirectoryPath =
                (LinearLayout)mView.findViewById(R.id.linearLayoutDirectoryPath);

        IndexedKeyBuilder.applyRipple(mImageViewHome);
        mImageViewHome.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Home clears any search, recomputes the home directory into the settings, then
                // refills from that directory, since fill() lists the current directory.
                getSettings().mSearchedItems = null;
                resetHomeDir(FileBrowserFragment.this);
                fill();
            }
        });

        IndexedKeyBuilder.applyRipple(mImageViewSearch);
        mImageViewSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both arguments get the current directory path; with no current directory the
                // button does nothing.
                if (getSettings().getCurrentDir() != null) {
                    showSearchDialog(
                            getSettings().getCurrentDir().getAbsolutePath(),
                            getSettings().getCurrentDir().getAbsolutePath());
                }
            }
        });

        IndexedKeyBuilder.applyRipple(mImageViewPlus);
        mImageViewPlus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showCreateDirDialog();
            }
        });

        // Modify the view in case of browsing files filtered by a specific criteria
        if (mFilterType == FileBrowserFilterType.TRACKS
                || mFilterType == FileBrowserFilterType.MARKER_IMAGES) {
            // File-picking filters hide the create-directory button. Directory-picking filters
            // hide search instead. Any other filter hides both and lets the path row reach the
            // right edge.
            mImageViewPlus.setVisibility(View.GONE);
        } else if (mFilterType == FileBrowserFilterType.DIRECTORY_SCREENSHOTS
                || mFilterType == FileBrowserFilterType.DIRECTORY_TRACKS
                || mFilterType == FileBrowserFilterType.DIRECTORY_EMPTY) {
            mImageViewSearch.setVisibility(View.GONE);
        } else {
            mImageViewPlus.setVisibility(View.GONE);
            mImageViewSearch.setVisibility(View.GONE);

            // With both buttons gone, the path row loses its right margin and gets a right padding
            // of 10; setPadding takes pixels.
            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams)mScrollViewDirectoryPath.getLayoutParams();
            layoutParams.rightMargin = 0;
            mScrollViewDirectoryPath.setLayoutParams(layoutParams);
            mScrollViewDirectoryPath.setPadding(mScrollViewDirectoryPath.getPaddingLeft(),
                    mScrollViewDirectoryPath.getPaddingTop(), 10,
                    mScrollViewDirectoryPath.getPaddingBottom());
        }

        // If we are supposed to show a file set the current directory to the file's parent
        if (mShowFilePath != null) {
            // The list opens in the folder that holds the file to show. The scroll stack and any
            // search results belong to another location, so they are cleared. A path with no
            // parent changes nothing.
            File parentFile = new File(mShowFilePath).getParentFile();

            if (parentFile != null) {
                getSettings().setCurrentDir(parentFile);
                getSettings().mScrollbarPositions.clear();
                if (getSettings().mSearchedItems != null) {
                    getSettings().mSearchedItems.clear();
                    getSettings().mSearchedItems = null;
                }
            }
        }

        if (getSettings().getCurrentDir() != null) {
            // Walks up from a directory that no longer exists, popping one scroll position per
            // level so the stack keeps matching the depth. The walk stops at an existing
            // directory, a null directory or an empty stack. If a step throws, the whole stack is
            // cleared.
            while (getSettings().getCurrentDir() != null && !getSettings().getCurrentDir().exists()
                    && getSettings().mScrollbarPositions.size() > 0) {
                try {
                    getSettings().setCurrentDir(getSettings().getCurrentDir().getParentFile());
                } catch (Exception ex) {
                    getSettings().mScrollbarPositions.clear();
                    break;
                }

                getSettings().mScrollbarPositions.remove(getSettings().mScrollbarPositions.size() - 1);
            }

            // A current directory that is null, exists, or begins with "/DEFAULT_TRACKS_DIR" or
            // "/DEFAULT_SCREENSHOTS_DIR" is kept; the permission listener in FillTask replaces
            // those prefixes. Any other missing path is replaced by the start directory.
            if (getSettings().getCurrentDir() == null || getSettings().getCurrentDir().exists()
                    || getSettings().getCurrentDir().getAbsolutePath().startsWith("/DEFAULT_TRACKS_DIR")
                    || getSettings().getCurrentDir().getAbsolutePath().startsWith("/DEFAULT_SCREENSHOTS_DIR")) {
                // Do nothing
            } else {
                setStartDir();
            }
        } else {
            setStartDir();
        }

        // Saved positions are valid only for lastDir, the directory saveScrollbarPosition
        // recorded. If the view comes back somewhere else, the stack is discarded. File.compareTo
        // compares the path strings.
        if (getSettings().getLastDir() != null && getSettings().getCurrentDir() != null
                && getSettings().getCurrentDir().compareTo(getSettings().getLastDir()) != 0) {
            getSettings().mScrollbarPositions.clear();
        }

        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // cancel(true) marks the task cancelled and may interrupt its worker thread; onPreExecute
        // and the worker check isCancelled.
        if (mFillTask != null) {
            mFillTask.cancel(true);
            mFillTask = null;
        }

        // onResume reloads only while this is true, so a destroyed view is not refilled from
        // there.
        mViewCreated = false;

        // A retained dialog only has its dismiss message cleared. Otherwise the current position
        // is pushed: onCreateView keeps the stack when lastDir still matches, and the first fill
        // in onViewCreated pops and restores the position.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        } else {
            saveScrollbarPosition();
        }

        if (mBroadcastReceiver != null) {
            BroadcastReceiver receiver = mBroadcastReceiver;

            // Unregister the receiver from all of its actions
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every result reaches the wrapper FillTask used for its request, and then the base class.
        mRequestPermissionsWrapper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refills on return only once the view exists and the shared AppState flag asks for it;
        // FillTask clears that flag after each directory listing. If the first fill is still
        // running, the guard in fill drops this request.
        if (mViewCreated && AppState.getInstance().mFileBrowserFragment.mNeedsReload) {
            fillAndScroll();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The first fill for the new view. Passing true restores the position saved before the old
        // view was destroyed, when onCreateView kept the stack.
        fill(getSettings().getCurrentDir(), true);

        // If not a dialog register a receiver for the hardware back key button
        if (!isDialog()) {
            // Back presses come as a broadcast with this action and are passed to handleOnBack.
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals("FILE_BROWSER_ACTION_BACK_PRESSED")) {
                        handleOnBack();
                    }
                }
            };

            BroadcastReceiver receiver = mBroadcastReceiver;
            IntentFilter filter = new IntentFilter("FILE_BROWSER_ACTION_BACK_PRESSED");

            // Register the receiver for each action of the filter
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
        }

        // Set last; only from here on can onResume trigger fillAndScroll.
        mViewCreated = true;
    }

    @Override
    public void saveScrollbarPosition() {
        // Pushes the first visible row index and that row's pixel offset from the list top (0 when
        // the list shows no rows), the pair setSelectionFromTop accepts. It also records the
        // directory the entry belongs to as lastDir.
        ArrayList<ScrollbarPosition> scrollbarPositions = getSettings().mScrollbarPositions;

        if (scrollbarPositions != null) {
            int index = mListView.getFirstVisiblePosition();
            View view = mListView.getChildAt(0);
            int top = (view == null ? 0 : view.getTop());

            scrollbarPositions.add(new ScrollbarPosition(index, top));
            getSettings().setLastDir(getSettings().getCurrentDir());
        }
    }

    @Override
    public void sort() {
        // The rows of R.array.file_sort must follow the order of FileBrowserSortType, because the
        // row index is used as the enum ordinal both when opening and when saving.
        final String[] items = getResources().getStringArray(R.array.file_sort);
        final AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_sort, null);

        dialogBuilder.setView(dialogView);
        dialogBuilder.setTitle(getActivity().getString(R.string.file_browser_menu_sort));

        ListView listView = (ListView)dialogView.findViewById(android.R.id.list);
        final CheckBox checkbox = (CheckBox)dialogView.findViewById(R.id.reverse_order);
        checkbox.setChecked(AppSettings.getInstance().mFileBrowserReverseSorting);
        final OneRowAdapter adapter = new OneRowAdapter(getActivity(), items,
                AppSettings.getInstance().mFileBrowserSort.ordinal(), R.layout.row_one_row);

        listView.setAdapter(adapter);
        // Tapping a row only moves the highlight; nothing is applied until OK.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setHighlighted(position);
                adapter.notifyDataSetChanged();
            }
        });
        listView.setDivider(null);

        // Cancel closes the dialog without touching the settings.
        dialogBuilder.setNegativeButton(R.string.dialog_button_cancel, null);
        dialogBuilder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                AppSettings.getInstance().mFileBrowserSort = FileBrowserSortType.values()[adapter.getHighlighted()];
                AppSettings.getInstance().mFileBrowserReverseSorting = checkbox.isChecked();

                // This sets the favorites browser's reload flag, not this fragment's; this list is
                // refilled directly below.
                AppState.getInstance().mFavoritesBrowserFragment.mNeedsReload = true;

                dialogInterface.dismiss();
                fill();
            }
        });

        dialogBuilder.show();
    }

    @Override
    public void fill(OnFillListener onFillListener) {
        // Lists the current directory, asking for permission and checking write access.
        fill(getSettings().getCurrentDir(), onFillListener, true, true);
    }

    @Override
    public void fill(boolean checkExists) {
        fill(getSettings().getCurrentDir(), checkExists);
    }

    @Override
    public void fill() {
        // null resolves to fill(OnFillListener), since a boolean parameter cannot take null: a
        // plain refill with no callbacks.
        fill(null);
    }

    @Override
    public void fillDontCheckWrite() {
        // Like fill(), but it skips the write-access check and the dialogs or intents that check
        // can open.
        fill(getSettings().getCurrentDir(), null, true, false);
    }

    @Override
    public void fillAndScroll() {
        // onStart and onEnd run on the UI thread in the order FillTask posts them. The position is
        // pushed before the new adapter is set and popped after it, so a reload leaves the list
        // where it was.
        fill(new OnFillListener(mShowFilePath) {

            @Override
            public void onStart() {
                if (mShowFilePath == null) {
                    saveScrollbarPosition();
                }
            }

            @Override
            public void onEnd() {
                if (mShowFilePath == null) {
                    loadScrollbarPosition();
                }
            }
        });
    }

    @Override
    public void loadScrollbarPosition() {
        // Pops and restores one level, the entry pushed by the matching saveScrollbarPosition.
        loadScrollbarPosition(1);
    }

    /**
     * Path row for a directory listing, without the search-results label.
     */
    public void generateDirectoryButtons(File currentDir) {
        generateDirectoryButtons(currentDir, false);
    }

    /**
     * Forwards to the private fill with checkWrite always true.
     */
    public static void fillDir(FileBrowserFragment instance,
            File browserItem, OnFillListener onFillListener, boolean requestPermission) {
        instance.fill(browserItem, onFillListener, requestPermission, true);
    }

    /**
     * Recomputes the home directory into the settings without refilling.
     */
    public static void resetHomeDir(FileBrowserFragment instance) {
        instance.setHomeDir();
    }

    /**
     * Recomputes the start directory into the settings without refilling.
     */
    public static void resetStartDir(FileBrowserFragment instance) {
        instance.setStartDir();
    }

    public static RequestPermissionsWrapper getRequestPermissionsWrapper(FileBrowserFragment instance) {
        return instance.mRequestPermissionsWrapper;
    }

    /**
     * index is a level count for the private loadScrollbarPosition, not a list index.
     */
    public static void loadScrollbarPositionAt(FileBrowserFragment instance, int index) {
        instance.loadScrollbarPosition(index);
    }

    /**
     * Forwards to the private two-argument fill, where true restores the last saved scroll
     * position.
     */
    public static void fillInDir(FileBrowserFragment instance, File file, boolean checkExists) {
        instance.fill(file, checkExists);
    }

    /**
     * Answers from the path alone through canTryWriteFile; no write is attempted.
     */
    public static boolean isWritableDir(FileBrowserFragment instance, File dir) {
        return instance.canTryWriteFile(dir);
    }

    /**
     * A task that fills out the file browser fragment in the background.
     */
    private class FillTask extends AsyncTask<Void, Void, Void> {
        /**
         * The directory to list. It may be null, which leads to the final fallback branch of
         * doInBackground.
         */
        private File mFile;
        private OnFillListener mOnFillListener;
        /**
         * False for fills started from the permission callback and from the fallback branch, so
         * those fills do not ask again.
         */
        private boolean mRequestPermission;
        /**
         * Controls the storage write-access check at the end of a directory listing.
         */
        private boolean mCheckWrite;
        /**
         * Shown in onPreExecute and closed when the task ends; it stays null when the activity was
         * already going away.
         */
        private ProgressDialog mProgressDialog = null;
        /**
         * Directory to fill once this task has ended, set by the fallback branch of doInBackground.
         */
        private File mFallbackDir = null;

        /**
         * Creates a fill task.
         *
         * @param file The item that contains the content.
         * @param onFillListener An OnFillListener.
         * @param requestPermission If true, request the storage permission.
         * @param checkWrite If true, check if the directory can be written to.
         */
        public FillTask(File file, OnFillListener onFillListener, boolean requestPermission, boolean checkWrite) {
            mFile = file;
            mOnFillListener = onFillListener;
            mRequestPermission = requestPermission;
            mCheckWrite = checkWrite;
        }

        /**
         * True once the task is cancelled or the fragment has no activity.
         */
        private boolean isStopped() {
            return isCancelled() || getActivity() == null;
        }

        /**
         * Skipped once the activity is gone, finishing or destroyed; any exception from cancel is
         * ignored.
         */
        private void cancelProgressDialog() {
            if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                try {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.cancel();
                    }
                } catch (Exception ignored) { }
            }
        }

        @Override
        public void onPreExecute() {
            // Runs on the UI thread before doInBackground. This show overload gives an
            // indeterminate dialog that the user cannot cancel.
            if (!isCancelled() && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                mProgressDialog = ProgressDialog.show(getActivity(),
                        getString(R.string.dialog_please_wait),
                        getString(R.string.dialog_preparing), true);
            }
        }

        @Override
        public void onCancelled(Void result) {
            cancelProgressDialog();
        }

        @Override
        public void onPostExecute(Void result) {
            cancelProgressDialog();

            if (mFallbackDir != null && mFillTask == this) {
                mFillTask = null;
                fillDir(FileBrowserFragment.this, mFallbackDir, null, false);
            }
        }

        /**
         * Runs on a worker thread and touches views only through runOnUiThread. Those runnables
         * run in posting order, so onStart, the path row, the new adapter, updateSelectedFiles and
         * onEnd reach the UI in that sequence.
         */
        @Override
        public Void doInBackground(Void... arg0) {
            if (getActivity() != null && mRequestPermission) {
                RequestPermissionsWrapper.OnPermissionListener onPermissionListener =
                        new RequestPermissionsWrapper.OnPermissionListener() {

                    @Override
                    public void onPermission() {
                        // The first time permission is granted, default directories are set. A
                        // mFile starting with "/DEFAULT_TRACKS_DIR" or "/DEFAULT_SCREENSHOTS_DIR"
                        // then has that prefix replaced by the real directory, becomes current and
                        // is created; any other path is replaced by the start directory. Example:
                        // "/DEFAULT_TRACKS_DIR/walks" becomes mTracksDir + "/walks".
                        if (!AppSettings.getInstance().isDirsSet()) {
                            AppSettings.getInstance().setDefaultDirs(true);

                            if (mFile.getAbsolutePath().startsWith("/DEFAULT_TRACKS_DIR")
                                    || mFile.getAbsolutePath().startsWith("/DEFAULT_SCREENSHOTS_DIR")) {
                                if (mFile.getAbsolutePath().startsWith("/DEFAULT_TRACKS_DIR")) {
                                    getSettings().setCurrentDir(new File(mFile.getAbsolutePath().replaceFirst(
                                            "/DEFAULT_TRACKS_DIR", AppSettings.getInstance().mTracksDir)));
                                } else {
                                    getSettings().setCurrentDir(new File(
                                            mFile.getAbsolutePath().replaceFirst(
                                                    "/DEFAULT_SCREENSHOTS_DIR", AppSettings.getInstance().mScreenshotsDir)));
                                }

                                createDir(getSettings().getCurrentDir());
                            } else {
                                resetStartDir(FileBrowserFragment.this);
                            }
                        }

                        // Refills with requestPermission false so the new task does not ask again.
                        fillDir(FileBrowserFragment.this, getSettings().getCurrentDir(), null, false);
                    }
                };

                RequestPermissionsWrapper.OnPermissionListener onPermissionDeniedListener =
                        new RequestPermissionsWrapper.OnPermissionListener() {

                    @Override
                    public void onPermission() {
                        // Without permission, default directories are still set once and the start
                        // directory is recomputed; no refill starts here.
                        if (!AppSettings.getInstance().isDirsSet()) {
                            AppSettings.getInstance().setDefaultDirs(true);

                            resetStartDir(FileBrowserFragment.this);
                        }
                    }
                };

                // From API 30 no runtime request is made here. When all-files access is already
                // held, only the denied-listener path runs, which sets default directories the
                // first time. Below API 30 the wrapper asks for storage read/write permission and
                // calls one of the two listeners.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (android.os.Environment.isExternalStorageManager()) {
                        // If we have 'All files access' permission we don't need more
                        onPermissionDeniedListener.onPermission();
                    }
                } else {
                    getRequestPermissionsWrapper(FileBrowserFragment.this).requestReadWriteStoragePermission(
                            FileBrowserFragment.this, onPermissionListener, null,
                            onPermissionDeniedListener);
                }
            }

            if (isStopped()) {
                return null;
            }

            // onStart is posted before any list change, so it still sees the old list and scroll
            // position; an exception thrown by it is swallowed.
            if (mOnFillListener != null) {
                // Call OnFillListener.onStart() on main thread
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            mOnFillListener.onStart();
                        } catch (Exception ignored) { }
                    }
                });
            }

            // Fill in the file list with the searched items
            if (getSettings().mSearchedItems != null) {
                // Generate the directory buttons for the searched directory
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            if (getActivity() != null) {
                                // Path row of the searched directory, ending in the search-results
                                // label.
                                generateDirectoryButtons(getSettings().getSearchedDir(), true);
                            }
                        } catch (Exception ignored) { }
                    }
                });

                // Counters for this listing, reset before counting: how many listed files are in
                // mCheckedFiles and how many are open in the file browser activity.
                mSelectedFilesInCurrentDir = 0;
                mOpenedFilesInCurrentDir = 0;

                ListItemFile listItem;
                ArrayList<ListItemFile> files = new ArrayList<ListItemFile>();

                // Directories among the results are skipped. Each file is counted before
                // getListItem, so a null from getListItem leaves the file out of the list but
                // still in the counters.
                for (int i = 0; i < getSettings().mSearchedItems.size(); i++) {
                    if (isStopped()) {
                        return null;
                    }

                    File listFile = new File(getSettings().mSearchedItems.get(i));

                    // Only files are listed in the search results
                    if (!listFile.isDirectory()) {
                        if (mCheckedFiles.contains(listFile.getAbsolutePath())) {
                            mSelectedFilesInCurrentDir++;
                        }

                        if (AppState.getInstance().mFileBrowserActivity.isFileOpened(listFile.getAbsolutePath())) {
                            mOpenedFilesInCurrentDir++;
                        }

                        listItem = getListItem(listFile);

                        if (listItem != null) {
                            files.add(listItem);
                        }
                    }
                }

                // Counts every search result, directories included, whereas the directory branch
                // counts listed files only.
                mAllFilesInCurrentDir = getSettings().mSearchedItems.size();

                if (isStopped()) {
                    return null;
                }

                // The tracks filter sorts with ListItemFileComparator; every other filter uses the
                // items' natural order.
                if (mFilterType == FileBrowserFilterType.TRACKS) {
                    Collections.sort(files, new ListItemFile.ListItemFileComparator());
                } else {
                    Collections.sort(files);
                }

                // Add ".." directory
                if (getSettings().getSearchedDir() != null
                        && !getSettings().getSearchedDir().getAbsolutePath().
                            equalsIgnoreCase(AppSettings.ROOT_DIR)
                        && getSettings().getSearchedDirParent() != null) {
                    // Added after sorting so the ".." row always stays first. The click handler
                    // uses the description as the target path and "directory_up" as the marker, so
                    // this row opens getSearchedDirParent.
                    files.add(0, new ListItemFile(FileBrowserFragment.this, getActivity(),
                            getSettings().getSearchedDir().getParentFile(),
                            getActivity().getString(R.string.other_parent_directory),
                            getActivity().getString(R.string.file_browser_parent_directory),
                            "", getSettings().getSearchedDirParent().getAbsolutePath(),
                            "directory_up", mItemLayoutResId));
                }

                // A final copy for the UI runnable to capture.
                final ArrayList<ListItem> items = new ArrayList<ListItem>(files);

                // Show the searched files on the UI thread
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            mAdapter = new ListItemArrayAdapter(getActivity(), items, getHiglighted(items), 0);
                            mListView.setAdapter(mAdapter);
                        } catch (Exception ignored) { }
                    }
                });
            } else {
                // A null or missing mFile goes to the fallback branch near the end.
                if (mFile != null && mFile.exists()) {
                    // Get all the files in the current directory
                    File[] filesOnStorage = null;

                    try {
                        // listFiles returns null when mFile is not a readable directory or on an
                        // I/O error. The list then holds only the ".." row and any storage roots
                        // added below.
                        filesOnStorage = mFile.listFiles();
                    } catch (Exception ignored) { }

                    // Generate the directory buttons
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                if (getActivity() != null) {
                                    // One-argument overload, so there is no search-results label.
                                    generateDirectoryButtons(mFile);
                                }
                            } catch (Exception ignored) { }
                        }
                    });

                    ListItemFile listItem;
                    ArrayList<ListItemFile> dirs = new ArrayList<ListItemFile>();
                    ArrayList<ListItemFile> files = new ArrayList<ListItemFile>();

                    mSelectedFilesInCurrentDir = 0;
                    mOpenedFilesInCurrentDir = 0;

                    // Directories and files are collected apart so directories can be listed
                    // first. Only files count toward the checked and opened counters, and a null
                    // from getListItem leaves the entry out. An exception part way keeps the items
                    // gathered so far.
                    if (filesOnStorage != null) {
                        try {
                            for (File listFile : filesOnStorage) {
                                listItem = getListItem(listFile);

                                if (listItem != null) {
                                    if (listFile.isDirectory()) {
                                        dirs.add(listItem);
                                    } else {
                                        if (mCheckedFiles.contains(listFile.getAbsolutePath())) {
                                            mSelectedFilesInCurrentDir++;
                                        }

                                        if (AppState.getInstance().mFileBrowserActivity.isFileOpened(
                                                listFile.getAbsolutePath())) {
                                            mOpenedFilesInCurrentDir++;
                                        }

                                        files.add(listItem);
                                    }
                                }
                            }
                        } catch (Exception ignored) { }
                    }

                    if (isStopped()) {
                        return null;
                    }

                    // When listing the parent of EXTERNAL_STORAGE_DIR, the external storage
                    // directory is added as a row if listFiles did not return it.
                    File externalStorage = new File(AppSettings.EXTERNAL_STORAGE_DIR);
                    File externalStorageParent = externalStorage.getParentFile();

                    if (mFile.equals(externalStorageParent)) {
                        boolean alreadyExists = false;
                        for (ListItemFile existsFile : dirs) {
                            if (existsFile.getFile().equals(externalStorage)) {
                                alreadyExists = true;
                                break;
                            }
                        }

                        if (!alreadyExists) {
                            dirs.add(getListItem(externalStorage));
                        }
                    }

                    // From API 30, while listing /storage (File drops the trailing slash, so
                    // equals matches /storage), each app-specific external files directory is cut
                    // back to its volume root and added if missing. Entries for unavailable
                    // volumes can be null. The search for "/" starts at index 9, the length of
                    // "/storage/". Example: "/storage/ABCD-1234/Android/data/x/files" gives
                    // "/storage/ABCD-1234", whose parent is /storage.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && mFile.equals(new File("/storage/"))) {
                        File[] externalFilesDirs = getActivity().getExternalFilesDirs(null);
                        for (File directory : externalFilesDirs) {
                            if (directory != null
                                    && directory.getAbsolutePath().startsWith("/storage/")) {
                                String str = directory.getAbsolutePath();
                                int idx = str.indexOf("/", 9);

                                if (idx > -1) {
                                    externalStorage = new File(str.substring(0, idx));
                                    externalStorageParent = externalStorage.getParentFile();

                                    if (mFile.equals(externalStorageParent)) {
                                        boolean alreadyExists = false;
                                        for (ListItemFile existsFile : dirs) {
                                            if (existsFile.getFile().equals(externalStorage)) {
                                                alreadyExists = true;
                                                break;
                                            }
                                        }

                                        if (!alreadyExists) {
                                            dirs.add(getListItem(externalStorage));
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Each group is sorted on its own, then files are appended after directories.
                    if (mFilterType == FileBrowserFilterType.TRACKS) {
                        ListItemFile.ListItemFileComparator comparator = new ListItemFile.ListItemFileComparator();
                        Collections.sort(dirs, comparator);
                        Collections.sort(files, comparator);
                    } else {
                        Collections.sort(dirs);
                        Collections.sort(files);
                    }

                    dirs.addAll(files);

                    // Add ".." directory
                    if (!mFile.getAbsolutePath().equalsIgnoreCase(AppSettings.ROOT_DIR)) {
                        dirs.add(0, new ListItemFile(FileBrowserFragment.this, getActivity(), mFile.getParentFile(),
                                getActivity().getString(R.string.other_parent_directory),
                                getActivity().getString(R.string.file_browser_parent_directory),
                                "", mFile.getParent(), "directory_up", mItemLayoutResId));
                    }

                    final ArrayList<ListItem> items = new ArrayList<ListItem>(dirs);

                    // Computed before posting so the same index feeds both the adapter and the
                    // later scroll to the shown file.
                    final int highlighted = getHiglighted(items);

                    // Show the dirs and/or files on the UI thread
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // Show the dirs & files on GridView/ListView
                                mAdapter = new ListItemArrayAdapter(getActivity(), items, highlighted, 0);
                                mListView.setAdapter(mAdapter);
                            } catch (Exception ignored) { }
                        }
                    });

                    // Only a directory that was actually listed becomes current; the setting is
                    // written from the worker thread.
                    getSettings().setCurrentDir(mFile);

                    // Clears the flag onResume checks. mAllFilesInCurrentDir counts files only,
                    // without directories or the ".." row.
                    AppState.getInstance().mFileBrowserFragment.mNeedsReload = false;
                    mAllFilesInCurrentDir = files.size();

                    // Make sure the file is visible in the list if supposed to
                    if (mShowFilePath != null) {
                        // The list scrolls to the shown file's row once. mShowFilePath is then
                        // cleared so later fills restore saved positions instead.
                        if (highlighted > -1) {
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        mListView.setSelectionFromTop(highlighted, 0);
                                    } catch (Exception ignored) { }
                                }
                            });
                        }

                        mShowFilePath = null;
                    }

                    // Write access is examined only for paths canTryWriteFile accepts and
                    // FileSystem.canWriteFile reports as not writable. Up to API 28 a
                    // storage-volume access intent is used, on API 29 a document-tree grant, and
                    // from API 30 the all-files access settings screen, only while that access is
                    // not held.
                    if (mCheckWrite && canTryWriteFile(mFile) && !FileSystem.canWriteFile(mFile)) {
                        if (Build.VERSION.SDK_INT <= 28) {
                            // We need to use new API to access an SD card
                            StorageManager sm = (StorageManager)getActivity().getSystemService(
                                    Context.STORAGE_SERVICE);
                            // getStorageVolume returns null for a path on no known volume, and
                            // then nothing is requested.
                            StorageVolume sv = sm.getStorageVolume(mFile);

                            if (sv != null) {
                                Intent i = sv.createAccessIntent(null);
                                if (i != null) {
                                    try {
                                        // Asks for persistable read and write access covering
                                        // every URI under the granted one. The answer goes to
                                        // onActivityResult with request code 1008.
                                        i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                                        startActivityForResult(i, 1008);
                                    } catch (Exception ignored) { }
                                }
                            }
                        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                            // We need to use new API to access an SD card
                            boolean permissionFound = false;

                            // Any persisted write grant for which FileSystem.createDocumentFileDir
                            // returns non-null for mFile counts as access, and the first success
                            // ends the loop. Only when none succeeds is the user sent to pick a
                            // document tree.
                            for (UriPermission permission : getActivity().getContentResolver().
                                    getPersistedUriPermissions()) {
                                if (permission.isWritePermission()) {
                                    permissionFound = FileSystem.createDocumentFileDir(getActivity(),
                                            permission.getUri(), mFile) != null;
                                    if (permissionFound) {
                                        break;
                                    }
                                }
                            }

                            if (!permissionFound) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                    startActivityForResult(intent, 1008);
                                } catch (Exception ignored) { }
                            }
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                                && !android.os.Environment.isExternalStorageManager()) {
                            // Runs when the user confirms the info dialog. It opens the all-files
                            // access settings screen for this app's package with request code
                            // 1017, and ignores any failure to start it.
                            final SimpleCallback onFinishListener = new SimpleCallback() {

                                @Override
                                public void call() {
                                    try {
                                        Intent intent = new Intent(
                                                "android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
                                        intent.setData(Uri.fromParts("package",
                                                "com.velsarel.android.app.gpxviewer", null));
                                        startActivityForResult(intent, 1017);
                                    } catch (Exception ignored) { }
                                }
                            };

                            // Content padding scaled by the display density
                            DisplayMetrics displayMetrics = Util.getDisplayMetrics(getActivity());
                            final int x = (int)(65 / displayMetrics.scaledDensity);
                            final int y = (int)(30 / displayMetrics.scaledDensity);

                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        LayoutInflater layoutInflater =
                                                (LayoutInflater)getActivity().getSystemService(
                                                        Context.LAYOUT_INFLATER_SERVICE);

                                        View view = layoutInflater.inflate(R.layout.dialog_webview,
                                                (ViewGroup)getActivity().findViewById(R.id.relativeLayout));

                                        WebView webView = (WebView)view.findViewById(R.id.webView);
                                        // The info text is a format string filled with the primary
                                        // text color as RGB and the two values above, shown on the
                                        // dialog background color.
                                        final String aboutAppHtml = String.format(
                                                getString(R.string.dialog_storage_permission_info),
                                                Util.color2rgb(AppSettings.getInstance().
                                                        getColor(R.attr.default_text_primary)), x, y);

                                        webView.setBackgroundColor(AppSettings.getInstance().
                                                getColor(R.attr.default_dialog_background));
                                        // Cache and history are cleared before loading, so only
                                        // this page is shown.
                                        webView.clearCache(true);
                                        webView.clearHistory();

                                        webView.loadDataWithBaseURL("file:///android_res/drawable/",
                                                aboutAppHtml, "text/html", "utf-8", null);

                                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

                                        // The dialog cannot be cancelled; it closes only through
                                        // OK, which always goes on to the settings screen.
                                        dialogBuilder.setCancelable(false);
                                        dialogBuilder.setView(view);
                                        dialogBuilder.setTitle(getString(R.string.dialog_important_information));
                                        dialogBuilder.setPositiveButton(getString(R.string.dialog_button_ok),
                                                new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                onFinishListener.call();
                                            }
                                        });

                                        dialogBuilder.show();
                                    } catch (Exception ignored) { }
                                }
                            });
                        }
                    }
                } else {
                    // The directory doesn't exist, fall back to the external storage or the root directory
                    try {
                        // mFile is null or missing here. The requested target is external storage
                        // unless mFile already is that directory, otherwise the root unless mFile
                        // is the root. It is filled once this task ends, without asking for
                        // permission.
                        if (mFile != null
                                && !mFile.getAbsolutePath().equalsIgnoreCase(AppSettings.EXTERNAL_STORAGE_DIR)) {
                            mFallbackDir = new File(AppSettings.EXTERNAL_STORAGE_DIR);
                        } else if (mFile == null || !mFile.getAbsolutePath().equalsIgnoreCase(AppSettings.ROOT_DIR)) {
                            mFallbackDir = new File(AppSettings.ROOT_DIR);
                        }
                    } catch (Exception ex) {
                        if (mFile == null || !mFile.getAbsolutePath().equalsIgnoreCase(AppSettings.ROOT_DIR)) {
                            mFallbackDir = new File(AppSettings.ROOT_DIR);
                        }
                    }

                    if (isStopped()) {
                        return null;
                    }

                    // Paths with the "/DEFAULT_TRACKS_DIR" or "/DEFAULT_SCREENSHOTS_DIR" prefix
                    // get no toast. For any other path the message contains the quoted path and a
                    // space, or nothing when mFile is null.
                    if (mFile == null || (!mFile.getAbsolutePath().startsWith("/DEFAULT_TRACKS_DIR")
                            && !mFile.getAbsolutePath().startsWith("/DEFAULT_SCREENSHOTS_DIR"))) {
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    Toast.makeText(getActivity(),
                                            String.format(getActivity().getString(R.string.dialog_directory_doesnt_exist),
                                                    mFile != null ? "\"" + mFile.getAbsolutePath() + "\" " : ""),
                                            Toast.LENGTH_SHORT).show();
                                } catch (Exception ignored) { }
                            }
                        });
                    }
                }
            }

            if (isStopped()) {
                return null;
            }

            // Update the view of each list item based on its checked state
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Posted after the adapter runnable, so checked states apply to the new
                        // rows.
                        updateSelectedFiles();
                    } catch (Exception ignored) { }
                }
            });

            // Posted last, after the new adapter, so a scroll restore in onEnd checks against the
            // new row count.
            if (mOnFillListener != null) {
                // Call OnFillListener.onEnd() on main thread
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mOnFillListener.onEnd();
                    }
                });
            }

            return null;
        }

        /**
         * Static accessors for the task's fields.
         */
        public static File getFile2(FillTask instance) {
            return instance.mFile;
        }

        public static OnFillListener getOnFillListener(FillTask instance) {
            return instance.mOnFillListener;
        }
    }

    /**
     * Rows with no description do nothing. Directory rows (image name starting "directory_icon")
     * push the current scroll position before descending. The ".." row ("directory_up") pushes
     * nothing and passes true, so its fill pops the position saved on the way down. Any other row
     * is a file for onFileClick.
     */
    private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final ListItemFile listItem = (ListItemFile)mAdapter.getItem(position);

            if (listItem.getDescription() == null || listItem.getDescription().equals("")) {
                return;
            }

            if (listItem.getImageRes().startsWith("directory_icon") ||
                    listItem.getImageRes().equals("directory_up")) {

                if (listItem.getImageRes().startsWith("directory_icon")) {
                    saveScrollbarPosition();
                }

                getSettings().mSearchedItems = null;
                fillInDir(FileBrowserFragment.this, new File(listItem.getDescription()),
                        listItem.getImageRes().equals("directory_up"));
            } else {
                onFileClick(listItem);
            }
        }
    };

    /**
     * Toolbar and path-row views looked up in onCreateView; they stay null until then.
     */
    private ImageView mImageViewHome = null;
    private ImageView mImageViewSearch = null;
    private ImageView mImageViewPlus = null;
    private LinearLayout mLinearLayoutDirectoryPath = null;
}
