/*
 * Implements an abstract file-browser screen that can run inside an activity or as a dialog,
 * listing files filtered by a FileBrowserFilterType and letting the user select, open, rename,
 * share, copy, cut, paste, delete, compress, search and download files. Subclasses supply fill,
 * sort, scrollbar and directory-button behaviour; this base turns File objects into ListItemFile
 * rows with icon names, counts and selection state. Per-filter navigation state lives in State
 * objects held in a map on AppState, so fragments of the same filter type share it. Long-running
 * operations run in AsyncTask subclasses that keep their pending file lists in fragment fields.
 * When a write fails, the code asks for storage access in a way that depends on the SDK level, and
 * onActivityResult retries the pending work from those fields.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.adapter.ListItemArrayAdapter;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserFilterType;
import com.velsarel.android.app.gpxviewer.model.ListItem;
import com.velsarel.android.app.gpxviewer.model.ListItemFile;
import com.velsarel.android.app.gpxviewer.model.ListItemWithDescBase;
import com.velsarel.android.app.gpxviewer.model.ScrollbarPosition;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.FileBrowserFilterTypeFiles;
import com.velsarel.android.app.gpxviewer.util.FileBrowserFilterTypeFilesBase;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.Text;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import android.view.Menu;
import android.view.MenuInflater;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.documentfile.provider.DocumentFile;

import unnamed.FragmentTransactionHelper;
import unnamed.IndexedKeyBuilder;

/**
 * Subclasses must implement the fill overloads, generateDirectoryButtons, the scrollbar save and
 * load pair and sort; everything else here builds rows, tracks selection and a copy/cut clipboard,
 * and runs file operations on top of them.
 */
public abstract class FileBrowserBaseFragment extends BitmapCacheDialogFragment
{
    /**
     * Keys read from the fragment arguments in onCreateView and written back by
     * onSaveInstanceState; ARG_FILTER_TYPE holds an enum ordinal, not a name.
     */
    public static final String ARG_DIRECTORY = "ARG_DIRECTORY";
    public static final String ARG_FILTER_TYPE = "ARG_FILTER_TYPE";
    public static final String ARG_MULTISELECTION = "ARG_MULTISELECTION";
    public static final String ARG_SHOW_FILE_PATH = "ARG_SHOW_FILE_PATH";
    public static final String ARG_HOME_DIRECTORY = "ARG_HOME_DIRECTORY";

    /**
     * Icon resource names are built by string concatenation from these prefixes, for example
     * "file_icon_" + "gpx" + "_checked". The long-click and select-all code tells directories from
     * files by checking whether an item's image name starts with the directory prefix or equals
     * the up name.
     */
    public static final String IMAGE_RES_FILE_PREFIX = "file_icon_";
    public static final String IMAGE_RES_DIRECTORY_PREFIX = "directory_icon";
    public static final String IMAGE_RES_DIRECTORY_UP = "directory_up";
    /**
     * Fragment tags compared by isDialogFile and isDialogDirectory; a directory-dialog tag
     * switches the Open button into a confirm-current-directory button and disables the long-click
     * menu.
     */
    public static final String TAG_DIALOG_FILE = "TAG_DIALOG_FILE";
    public static final String TAG_DIALOG_DIRECTORY = "TAG_DIALOG_DIRECTORY";

    public static final String VALUE_ARG_FILE_NON_SPECIFIC = "VALUE_ARG_FILE_NON_SPECIFIC";
    public static final String VALUE_ARG_DIRECTORY_NON_SPECIFIC = "VALUE_ARG_DIRECTORY_NON_SPECIFIC";
    public static final String VALUE_ARG_DIRECTORY_TRACK = "VALUE_ARG_DIRECTORY_TRACK";
    public static final String VALUE_ARG_DIRECTORY_MAP_SCREENSHOTS = "VALUE_ARG_DIRECTORY_MAP_SCREENSHOTS";

    /**
     * Picks both the file extensions shown (through mFilter) and which State entry in the shared
     * settings map this fragment uses.
     */
    protected FileBrowserFilterType mFilterType = FileBrowserFilterType.TRACKS;
    /**
     * File-type strings for mFilterType, filled in onCreateView. Their order sets the index
     * returned by getFilterType and the order of the per-type counts in a directory's description.
     */
    protected String[] mFilter = null;
    /**
     * When true a click toggles a file's checked state; when false a click returns the single file
     * straight away.
     */
    protected boolean mMultiselection = true;
    /**
     * Absolute path of a file to highlight; getHiglighted compares it with each row's description,
     * ignoring case.
     */
    protected String mShowFilePath = null;
    protected String mHomeDir = null;

    protected boolean mViewCreated = false;
    protected View mView = null;
    protected ListView mListView = null;
    /**
     * Row layout handed to every ListItemFile; onCreateView sets it to the dialog or full-screen
     * variant, and it stays 0 until then.
     */
    protected int mItemLayoutResId;
    protected RelativeLayout mRelativeLayoutTopBar = null;
    protected HorizontalScrollView mScrollViewDirectoryPath = null;
    protected ImageView mImageViewDirectoryPathBottomDivider = null;
    protected ImageView mImageViewSelectedFilesBottomDivider = null;
    protected RelativeLayout mRelativeLayoutSelectedFiles = null;
    protected TextView mTextViewSelectedFiles = null;
    protected ImageView mImageViewMenu = null;
    protected LinearLayout mLinearLayoutBottomButtons = null;

    /**
     * Adapter currently attached to mListView; SearchFilesTask replaces it wholesale with a new
     * one for search results.
     */
    protected ListItemArrayAdapter mAdapter = null;
    /**
     * Counters shown by updateSelectedFiles. Click and select-all handlers change the selected
     * count by one per toggle, and SearchFilesTask recomputes all three for the result list.
     */
    protected int mSelectedFilesInCurrentDir = 0;
    protected int mAllFilesInCurrentDir = 0;
    protected int mOpenedFilesInCurrentDir = 0;
    /**
     * Absolute paths of checked files. They persist across directory changes, so a selection can
     * span several folders; refreshCheckedFiles drops paths that no longer exist.
     */
    protected ArrayList<String> mCheckedFiles = new ArrayList<>();
    /**
     * Either the saved state or the original arguments; it is handed back untouched to
     * OnCompleteListener so the caller can identify the request.
     */
    protected Bundle mBundle = null;

    /**
     * Latest instance of each task; starting a new one overwrites the reference, and onDestroyView
     * cancels whichever are still referenced.
     */
    protected DeleteFilesTask mDeleteFilesTask = null;
    protected CompressFilesTask mCompressFilesTask = null;
    protected PasteFilesTask mPasteFilesTask = null;
    protected SearchFilesTask mSearchFilesTask = null;

    /**
     * The host activity, if it implements the interface; dialog-mode buttons and clicks report
     * results through it.
     */
    private OnCompleteListener mOnCompleteListener = null;
    /**
     * Directory whose creation waits on a storage-access result; onActivityResult reads it for
     * request codes 1009 and 1018.
     */
    private File mCreateDir = null;
    /**
     * Pending rename source and target, kept so the rename can be retried after the user grants
     * access.
     */
    private File mRenameFileOriginal = null;
    private File mRenameFileNew = null;
    /**
     * Clipboard for copy and cut. The copy and cut actions clear both lists before filling one, so
     * at most one is non-empty; paste relies on this to choose between moving and copying.
     */
    private ArrayList<File> mCopyFiles = new ArrayList<>();
    private ArrayList<File> mCutFiles = new ArrayList<>();
    /**
     * Queues of files still to delete or compress. Tasks remove entries only on success, so after
     * a failed write the remaining files stay here and onActivityResult retries exactly those.
     */
    private ArrayList<File> mDeleteFiles = new ArrayList<>();
    private ArrayList<File> mCompressFiles = new ArrayList<>();

    /**
     * Result callback for dialog mode: values holds the chosen file paths, a single directory
     * path, or a single null when the user cancelled.
     */
    public interface OnCompleteListener
    {
        void onFileBrowserBaseComplete(ArrayList<String> values, Bundle bundle);
    }

    /**
     * Navigation state for one filter type, stored in AppState's map and shared by every fragment
     * showing that type, so it outlives a single fragment instance.
     */
    public static class State
    {
        /**
         * Saved list positions managed by subclasses through saveScrollbarPosition and
         * loadScrollbarPosition.
         */
        public ArrayList<ScrollbarPosition> mScrollbarPositions = new ArrayList<>();
        /**
         * Paths of the current search results. A non-null value marks a search as active, and
         * showSearchDialog refuses to open another search while it is set.
         */
        public ArrayList<String> mSearchedItems = null;

        private File mCurrentDir = null;
        private File mLastDir = null;
        private File mSearchedDir = null;
        private File mSearchedDirParent = null;

        /* *************************************** Public methods *************************************** */

        public File getCurrentDir()
        {
            // Calling exists() on a null field throws NullPointerException, which is caught so
            // null is returned; otherwise the stored File is returned whatever exists() reports.
            // The three getters below follow the same pattern.
            try
            {
                mCurrentDir.exists();
                return mCurrentDir;
            }
            catch(NullPointerException e)
            {
                return null;
            }
        }

        public File getLastDir()
        {
            try
            {
                mLastDir.exists();
                return mLastDir;
            }
            catch(NullPointerException e)
            {
                return null;
            }
        }

        public File getSearchedDir()
        {
            try
            {
                mSearchedDir.exists();
                return mSearchedDir;
            }
            catch(NullPointerException e)
            {
                return null;
            }
        }

        public File getSearchedDirParent()
        {
            try
            {
                mSearchedDirParent.exists();
                return mSearchedDirParent;
            }
            catch(NullPointerException e)
            {
                return null;
            }
        }

        public void setCurrentDir(File dir)
        {
            mCurrentDir = dir;
        }

        public void setLastDir(File dir)
        {
            mLastDir = dir;
        }

        public void setSearchedDir(File dir)
        {
            mSearchedDir = dir;
        }

        public void setSearchedDirParent(File dir)
        {
            mSearchedDirParent = dir;
        }
    }

    /**
     * Hook passed to fill(OnFillListener) so callers can act before and after a refill;
     * fillAndScroll uses it to save and restore the scroll position.
     */
    public abstract class OnFillListener
    {
        /**
         * This field shadows the fragment's own mShowFilePath inside the listener; the no-argument
         * constructor leaves it null.
         */
        String mShowFilePath = null;

        public OnFillListener()
        {
            this(null);
        }

        public OnFillListener(String showFilePath)
        {
            mShowFilePath = showFilePath;
        }

        public abstract void onStart();

        public abstract void onEnd();
    }

    /* *************************************** Private methods *************************************** */

    private int getFilterType(String fileExt)
    {
        // Returns the index of the first filter entry that filePathContainsFilterString matches
        // against the given path, or -1 when none matches. Callers pass full absolute paths even
        // though the parameter is named fileExt.
        for(int i = 0; i < mFilter.length; i++)
        {
            if(FileBrowserFilterTypeFiles.filePathContainsFilterString(mFilter[i], fileExt))
            {
                return i;
            }
        }

        return -1;
    }

    private int[] getFilteredFilesCount(File dir)
    {
        // Builds one counter per filter entry, in mFilter order, for the entries of dir. A null
        // listFiles result, as for an unreadable directory, yields all zeros.
        int[] matchingFilesCount = new int[mFilter.length];
        int countType;
        File[] files = dir.listFiles();

        for(int i = 0; i < mFilter.length; i++)
        {
            matchingFilesCount[i] = 0;
        }

        if(files != null)
        {
            for(File f : files)
            {
                // With recursive counting on, subdirectories are descended and their counts added
                // element by element; a subdirectory with two gpx files adds 2 to the gpx slot of
                // its parent's total.
                if(AppSettings.getInstance().mRecursiveCounting && f.isDirectory())
                {
                    if(FileSystem.canSearchInDir(f))
                    {
                        int[] dirMatchingFilesCount = getFilteredFilesCount(f);

                        for(int i = 0; i < mFilter.length; i++)
                        {
                            matchingFilesCount[i] += dirMatchingFilesCount[i];
                        }
                    }
                }
                else
                {
                    // Without recursive counting every entry, subdirectories included, is matched
                    // by path against the filters and counted in the first matching slot.
                    countType = getFilterType(f.getAbsolutePath());
                    if(countType > -1)
                    {
                        matchingFilesCount[countType]++;
                    }
                }
            }
        }

        return matchingFilesCount;
    }

    private boolean showImagePreview(String fileExt)
    {
        // Image rows get a preview: only extensions belonging to the marker-image or screenshot
        // filter types pass the file path on to the row for a thumbnail.
        return FileBrowserFilterTypeFiles.filterTypeContainsExtension(FileBrowserFilterType.MARKER_IMAGES, fileExt) ||
                FileBrowserFilterTypeFiles.filterTypeContainsExtension(FileBrowserFilterType.DIRECTORY_SCREENSHOTS, fileExt);
    }

    private boolean showFavorite(String fileExt)
    {
        // Only track extensions get the favourite toggle in their row.
        return FileBrowserFilterTypeFiles.filterTypeContainsExtension(FileBrowserFilterType.TRACKS, fileExt);
    }

    /* *************************************** Public methods *************************************** */

    public int getHiglighted(List<ListItem> files)
    {
        // Linear search over the rows for the one whose description equals mShowFilePath, ignoring
        // case; non-file rows are skipped. Returns -1 when nothing matches or no path is set,
        // which the adapter receives as the highlight position.
        if(mShowFilePath != null)
        {
            for(int i = 0; i < files.size(); i++)
            {
                if(files.get(i) instanceof ListItemFile)
                {
                    ListItemFile item = (ListItemFile) files.get(i);

                    if(mShowFilePath.equalsIgnoreCase(item.getDescription()))
                    {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    public ListItemFile getListItem(File file)
    {
        // Returns null for a null or missing file, and for a plain file that matches no filter, so
        // callers such as searchFiles drop those rows by checking for null.
        ListItemFile listItem = null;
        Date date;
        String timeDate;

        if(file != null && file.exists())
        {
            // The row shows the last-modified time formatted in local time by
            // Unit.formatTimeLocal.
            date = new Date(file.lastModified());
            timeDate = Unit.formatTimeLocal(getActivity(), date);

            if(file.isDirectory())
            {
                String matchingFilesCount = "";
                String dirExt = "";
                // Directory rows describe their content as one count per filter entry, joined with
                // ", ".
                int[] filteredFilesCount = getFilteredFilesCount(file);
                boolean dirGpxFiles = false;
                boolean dirKmlFiles = false;

                for(int i = 0; i < filteredFilesCount.length; i++)
                {
                    // Each part is the count plus the filter string without its first character,
                    // so with filters ".gpx" and ".kml" and counts 3 and 0 the description becomes
                    // "3 gpx, 0 kml".
                    String gpFileTypeName = filteredFilesCount[i] + " " + mFilter[i].substring(1);
                    if(!matchingFilesCount.equals(""))
                    {
                        matchingFilesCount += ", ";
                    }
                    matchingFilesCount += gpFileTypeName;

                    if(filteredFilesCount[i] > 0)
                    {
                        // Compressed and plain variants share one flag, so a folder holding only
                        // ".gpz" files still gets the gpx-style folder icon.
                        if(mFilter[i].equals(".gpx") || mFilter[i].equals(".gpz"))
                        {
                            dirGpxFiles = true;
                        }
                        else if(mFilter[i].equals(".kml") || mFilter[i].equals(".kmz"))
                        {
                            dirKmlFiles = true;
                        }
                    }
                }

                // Suffixes are appended in a fixed order: a folder with both kinds gets
                // "directory_icon_gpx_kml", one with neither gets plain "directory_icon".
                if(dirGpxFiles)
                {
                    dirExt += "_gpx";
                }

                if(dirKmlFiles)
                {
                    dirExt += "_kml";
                }

                // Directory rows take no preview path and no favourite flag, unlike file rows.
                listItem = new ListItemFile(this,
                                            getActivity(),
                                            file,
                                            file.getName(),
                                            matchingFilesCount,
                                            timeDate,
                                            file.getAbsolutePath(),
                                            IMAGE_RES_DIRECTORY_PREFIX + dirExt,
                                            mItemLayoutResId);
            }
            else
            {
                String fileAbsPath = file.getAbsolutePath();
                // Plain files that match no filter leave listItem null, so they never appear in
                // the list.
                int filterType = getFilterType(fileAbsPath);
                if(filterType > -1)
                {
                    // Whether the file is already open is asked from the file-browser activity
                    // kept in AppState; an opened file gets a text suffix and an "_opened" icon
                    // variant.
                    boolean fileOpened = AppState.getInstance().mFileBrowserActivity.isFileOpened(fileAbsPath);
                    String fileSize = Unit.formatFileSize(file.length());
                    String imgExt = mFilter[filterType].substring(1);
                    String openedStr = "";
                    if(fileOpened)
                    {
                        openedStr = " (" + getActivity().getString(R.string.file_browser_opened) + ")";
                    }

                    // Compressed formats reuse their plain format's icon, so ".gpz" maps to "gpx"
                    // and ".kmz" maps to "kml" before the prefix is added.
                    if(mFilter[filterType].equals(".gpz"))
                    {
                        imgExt = "gpx";
                    }
                    else if(mFilter[filterType].equals(".kmz"))
                    {
                        imgExt = "kml";
                    }

                    imgExt = IMAGE_RES_FILE_PREFIX + imgExt;

                    if(!mCheckedFiles.contains(fileAbsPath))
                    {
                        // The last two arguments are the preview path (the empty string when no
                        // preview applies) and the favourite flag, which is never set while the
                        // fragment runs as a dialog.
                        listItem = new ListItemFile(this,
                                                    getActivity(),
                                                    file,
                                                    file.getName(),
                                                    fileSize + openedStr,
                                                    timeDate,
                                                    fileAbsPath,
                                                    fileOpened ? imgExt + "_opened" : imgExt,
                                                    mItemLayoutResId,
                                                    showImagePreview(mFilter[filterType]) ? fileAbsPath : "",
                                                    showFavorite(mFilter[filterType]) && !isDialog());
                    }
                    else
                    {
                        // Checked rows use the "_checked" icon variant, combined with opened as
                        // "_checked_opened"; for example a checked, opened ".gpz" file gets
                        // "file_icon_gpx_checked_opened".
                        imgExt = fileOpened ? imgExt + "_checked_opened" : imgExt + "_checked";

                        listItem = new ListItemFile(this,
                                                    getActivity(),
                                                    file,
                                                    file.getName(),
                                                    fileSize + openedStr,
                                                    timeDate,
                                                    fileAbsPath,
                                                    imgExt,
                                                    mItemLayoutResId,
                                                    showImagePreview(mFilter[filterType]) ? fileAbsPath : "",
                                                    showFavorite(mFilter[filterType]) && !isDialog());
                    }
                }
            }
        }

        return listItem;
    }

    public ListItemFile getListItem(String fileAbsPath)
    {
        // Do not check for file existence here, getListItem(File file) already checks that
        return getListItem(new File(fileAbsPath));
    }

    /**
     * fill variants rebuild the list for the current directory; fillDontCheckWrite is what
     * onActivityResult calls once access has been granted.
     */
    public abstract void fill();

    public abstract void fill(OnFillListener onFillListener);

    public abstract void fill(boolean checkWriteAccess);

    public abstract void fillDontCheckWrite();

    public abstract void generateDirectoryButtons(File dir, boolean searched);

    public abstract void saveScrollbarPosition();

    public abstract void loadScrollbarPosition();

    public abstract void sort();

    /**
     * Lazily creates the State for this filter type in AppState's shared map; every caller gets
     * the same instance for the same type.
     */
    public State getSettings()
    {
        if(!AppState.getInstance().mFileBrowserFragment.mSettings.containsKey(mFilterType))
        {
            AppState.getInstance().mFileBrowserFragment.mSettings.put(mFilterType, new State());
        }

        return AppState.getInstance().mFileBrowserFragment.mSettings.get(mFilterType);
    }

    /**
     * Compares the fragment tag set when it was shown; a fragment without a tag is neither kind of
     * dialog.
     */
    public boolean isDialogFile()
    {
        return getTag() != null && getTag().equals(TAG_DIALOG_FILE);
    }

    public boolean isDialogDirectory()
    {
        return getTag() != null && getTag().equals(TAG_DIALOG_DIRECTORY);
    }

    /**
     * Searches below searchPath; a null parent path makes SearchFilesTask use the search
     * directory's own parent for the up row.
     */
    public void showSearchDialog(String searchPath)
    {
        showSearchDialog(searchPath, null);
    }

    public void showSearchDialog(final String searchPath, final String searchParentPath)
    {
        // Only one search at a time: while results are shown mSearchedItems stays non-null and the
        // dialog is not opened.
        if(getSettings().mSearchedItems != null)
        {
            return;
        }

        String title = getString(R.string.dialog_search_file);

        Dialog.showEnterTextInputDialog(getActivity(), title, "", new SimpleCallbackParam<EditText>()
        {
            @Override
            public void call(EditText editText)
            {
                // A new search task starts only when none is running, so a double confirmation
                // does not start two parallel scans.
                if(mSearchFilesTask == null || mSearchFilesTask.getStatus() != AsyncTask.Status.RUNNING)
                {
                    mSearchFilesTask = new SearchFilesTask();
                    // Parameters are passed positionally as start path, parent path (may be null)
                    // and the lower-cased query, matching the order SearchFilesTask.doInBackground
                    // reads them in.
                    mSearchFilesTask.execute(searchPath,
                                             searchParentPath,
                                             editText.getText().toString().toLowerCase(AppSettings.LOCALE));
                }
            }
        });
    }

    /**
     * Renames directly when FileSystem.renameFile succeeds and then moves favourites, history,
     * checked and opened references to the new path. On failure it stores the pair and asks for
     * storage access according to the SDK level, leaving the retry to onActivityResult with code
     * 1011 or 1020. The list is refilled with its scroll position kept in every case.
     */
    public void renameFile(File oldFile, File newFile)
    {
        boolean completed = FileSystem.renameFile(getActivity(), oldFile, newFile);

        if(completed)
        {
            updateFile(oldFile, newFile);
        }
        else
        {
            // SDK 28 and below ask for access to the storage volume that holds the file; a null
            // volume or null intent means nothing is requested and the rename stays undone.
            if(Build.VERSION.SDK_INT <= 28)
            {
                StorageManager storageManager = (StorageManager) getActivity().getSystemService(Context.STORAGE_SERVICE);
                StorageVolume storageVolume = storageManager.getStorageVolume(oldFile);

                if(storageVolume != null)
                {
                    Intent intent = storageVolume.createAccessIntent(null);

                    if(intent != null)
                    {
                        mRenameFileOriginal = oldFile;
                        mRenameFileNew = newFile;

                        try
                        {
                            intent.setFlags(
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
                                    Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

                            // The result returns to onActivityResult under 1011, which retries the
                            // rename through the granted document tree.
                            startActivityForResult(intent, 1011);
                        }
                        catch(Exception ex)
                        {

                        }
                    }
                }
            }
            else if(Build.VERSION.SDK_INT == 29)
            {
                // SDK 29 lets the user pick a document tree; the pending pair is stored first so
                // the result handler can find it.
                mRenameFileOriginal = oldFile;
                mRenameFileNew = newFile;

                try
                {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    startActivityForResult(intent, 1011);
                }
                catch(Exception ex)
                {

                }
            }
            else if(Build.VERSION.SDK_INT >= 30)
            {
                // SDK 30 and above open the all-files-access settings screen; its result arrives
                // as 1020 and the rename is retried with plain file access.
                mRenameFileOriginal = oldFile;
                mRenameFileNew = newFile;

                try
                {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.setData(Uri.fromParts("package", "com.velsarel.android.app.gpxviewer", null));
                    startActivityForResult(intent, 1020);
                }
                catch(Exception ex)
                {

                }
            }
        }

        // Other fragments are flagged for reload even when the rename is still waiting for access.
        AppState.getInstance().setNeedsReloadOtherFragments(this);
        fillAndScroll();
    }

    /**
     * Returns true if the directory was made or if an access request was launched, so
     * showCreateDirDialog then refills instead of showing an error. The request codes
     * are 1009 for tree access and 1018 for all-files access.
     */
    public boolean createDir(File leafDir)
    {
        boolean completed = FileSystem.mkDirs(getActivity(), leafDir);

        if(!completed && Build.VERSION.SDK_INT <= 28)
        {
            StorageManager storageManager = (StorageManager) getActivity().getSystemService(Context.STORAGE_SERVICE);
            StorageVolume storageVolume = storageManager.getStorageVolume(leafDir);

            if(storageVolume != null)
            {
                Intent intent = storageVolume.createAccessIntent(null);
                if(intent != null)
                {
                    mCreateDir = leafDir;

                    try
                    {
                        intent.setFlags(
                                Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
                                Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

                        startActivityForResult(intent, 1009);

                        // Counted as success once the request starts; the directory itself is
                        // created in onActivityResult from mCreateDir.
                        completed = true;
                    }
                    catch(Exception ex)
                    {
                        completed = false;
                    }
                }
                else
                {
                    completed = false;
                }
            }
            else
            {
                completed = false;
            }
        }
        else if(!completed && Build.VERSION.SDK_INT == 29)
        {
            // On SDK 29 the user picks a document tree, and the directory is created inside it
            // when 1009 comes back.
            mCreateDir = leafDir;

            try
            {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(intent, 1009);

                completed = true;
            }
            catch(Exception ex)
            {

            }
        }
        else if(!completed && Build.VERSION.SDK_INT >= 30)
        {
            // On SDK 30 and above, if all-files access is already granted the failure is final;
            // otherwise the settings screen opens and, as on the lower levels, the launched
            // request counts as success.
            if(!Environment.isExternalStorageManager())
            {
                mCreateDir = leafDir;

                try
                {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.setData(Uri.fromParts("package", "com.velsarel.android.app.gpxviewer", null));
                    startActivityForResult(intent, 1018);

                    completed = true;
                }
                catch(Exception ex)
                {

                }
            }
        }

        return completed;
    }

    /**
     * Each call creates a new task and replaces the previous reference; the task copies the paths
     * into mDeleteFiles itself.
     */
    public void deleteFiles(ArrayList<String> filePaths)
    {
        mDeleteFilesTask = new DeleteFilesTask(filePaths);
        mDeleteFilesTask.execute();
    }

    /**
     * Compresses files in place next to their sources.
     */
    public void compressFiles(ArrayList<String> filePaths)
    {
        mCompressFilesTask = new CompressFilesTask(filePaths);
        mCompressFilesTask.execute();
    }

    /**
     * Compresses a single file into a document the caller has already created under a granted
     * tree; onActivityResult uses this after a 1013 grant.
     */
    public void compressFiles(ArrayList<String> filePaths, DocumentFile documentFile)
    {
        mCompressFilesTask = new CompressFilesTask(filePaths, documentFile);
        mCompressFilesTask.execute();
    }

    /**
     * Pastes the clipboard (mCopyFiles or mCutFiles) into the current directory.
     */
    public void pasteFiles()
    {
        pasteFiles(getSettings().getCurrentDir());
    }

    /**
     * Pastes the clipboard (mCopyFiles or mCutFiles) into the given directory.
     */
    public void pasteFiles(File dir)
    {
        mPasteFilesTask = new PasteFilesTask(dir);
        mPasteFilesTask.execute();
    }

    /**
     * Copies one already-opened stream pair; used for retries after access is granted, where the
     * caller opens the destination itself. A non-null cutFile is deleted after a successful copy.
     */
    public void pasteFiles(InputStream inputStream, OutputStream outputStream, File cutFile)
    {
        mPasteFilesTask = new PasteFilesTask(inputStream, outputStream, cutFile);
        mPasteFilesTask.execute();
    }

    /**
     * Prunes checked paths whose files have vanished; the iterator is used so entries can be
     * removed during the walk.
     */
    public void refreshCheckedFiles()
    {
        for(ListIterator<String> iterator = mCheckedFiles.listIterator(); iterator.hasNext();)
        {
            String fileAbsPath = iterator.next();
            File file = new File(fileAbsPath);

            if(!file.exists())
            {
                iterator.remove();
            }
        }
    }

    /**
     * Checks every existing file row in the adapter. Directory and up rows are skipped by their
     * icon names and rows without a description are ignored. Rows whose file no longer exists are
     * removed.
     */
    public void selectAllFiles()
    {
        ListItemFile item;
        File file;

        for(int i = 0; i < mAdapter.getCount(); i++)
        {
            item = (ListItemFile) mAdapter.getItem(i);

            // A row counts as a file when it has a non-empty description and its icon is neither a
            // directory icon nor the up icon.
            if(item.getDescription() != null && !item.getDescription().equals("") && !item.getImageRes().startsWith(IMAGE_RES_DIRECTORY_PREFIX) && !item.getImageRes().equals(IMAGE_RES_DIRECTORY_UP))
            {
                file = new File(item.getDescription());
                if(file.exists())
                {
                    if(!mCheckedFiles.contains(item.getDescription()))
                    {
                        mCheckedFiles.add(item.getDescription());
                        // The row is rebuilt through getListItem after the path is added, so the
                        // new item gets the checked icon variant.
                        mAdapter.setItem(i, getListItem(file));
                        mSelectedFilesInCurrentDir++;
                    }
                }
                else
                {
                    // Removing shortens the adapter, so the index steps back to the row that moved
                    // up.
                    mAdapter.remove(item);
                    i--;
                }
            }
        }

        updateSelectedFiles();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Mirror of selectAllFiles: unchecks each checked file row, rebuilds it with its plain icon
     * and decrements the selected counter.
     */
    public void unselectAllFiles()
    {
        ListItemFile item;
        File file;

        for(int i = 0; i < mAdapter.getCount(); i++)
        {
            item = (ListItemFile) mAdapter.getItem(i);

            if(item.getDescription() != null && !item.getDescription().equals("") && !item.getImageRes().startsWith(IMAGE_RES_DIRECTORY_PREFIX) && !item.getImageRes().equals(IMAGE_RES_DIRECTORY_UP))
            {
                file = new File(item.getDescription());
                if(file.exists())
                {
                    if(mCheckedFiles.contains(item.getDescription()))
                    {
                        mCheckedFiles.remove(item.getDescription());
                        // The path must be removed from mCheckedFiles before getListItem runs,
                        // since that list decides whether the checked icon is used.
                        mAdapter.setItem(i, getListItem(item.getDescription()));
                        mSelectedFilesInCurrentDir--;
                    }
                }
                else
                {
                    mAdapter.remove(item);
                    i--;
                }
            }
        }

        updateSelectedFiles();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the overflow popup from R.menu.file_browser through the helper classes and routes
     * each item to the matching action. A NoClassDefFoundError from those classes is swallowed, so
     * the menu then does not appear at all.
     */
    public void showOptionsContextMenu(final View v)
    {
        try
        {
            PopupMenu popupMenuHelper = new PopupMenu(getActivity(), v);
            Menu menu = popupMenuHelper.getMenu();
            MenuInflater menuInflater = popupMenuHelper.getMenuInflater();
            menuInflater.inflate(R.menu.file_browser, menu);

            if(menu.size() > 0)
            {
                // The last menu entry is expected to be the keep-opened-files toggle; its check
                // mark mirrors the saved setting.
                menu.getItem(menu.size() - 1).setChecked(AppSettings.getInstance().mFileBrowserDontCloseOpenedFiles);
            }

            popupMenuHelper.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    if(item.getItemId() == R.id.menu_refresh)
                    {
                        // Refreshing rebuilds the list and then prunes checked paths for files
                        // that disappeared meanwhile.
                        fill();
                        refreshCheckedFiles();
                    }
                    else if(item.getItemId() == R.id.menu_sort)
                    {
                        sort();
                    }
                    else if(item.getItemId() == R.id.menu_create_directory)
                    {
                        showCreateDirDialog();
                    }
                    else if(item.getItemId() == R.id.menu_download)
                    {
                        showDownloadDialog();
                    }
                    else if(item.getItemId() == R.id.menu_select_all_files)
                    {
                        selectAllFiles();
                    }
                    else if(item.getItemId() == R.id.menu_unselect_all_files)
                    {
                        unselectAllFiles();
                    }
                    else if(item.getItemId() == R.id.menu_add_to_opened_files)
                    {
                        // The toggle flips its own check mark and stores the new state; the Open
                        // button later sends it as EXTRA_DONT_CLOSE_OPENED_FILES.
                        item.setChecked(!item.isChecked());
                        AppSettings.getInstance().mFileBrowserDontCloseOpenedFiles = item.isChecked();
                    }

                    return true;
                }
            });

            popupMenuHelper.show();
        }
        catch(NoClassDefFoundError ignored)
        {

        }
    }

    /**
     * Asks for a name and creates that directory inside the current directory; it does nothing if
     * there is no current directory or the name is empty.
     */
    public void showCreateDirDialog()
    {
        String title = getString(R.string.dialog_create_directory);

        Dialog.showEnterTextInputDialog(getActivity(), title, "", new SimpleCallbackParam<EditText>()
        {
            @Override
            public void call(EditText editText)
            {
                String dirName = editText.getText().toString();
                if(getSettings().getCurrentDir() != null && !dirName.equals(""))
                {
                    String createdDirPath = FragmentTransactionHelper.joinPath(new StringBuilder().append(getSettings().getCurrentDir().getAbsolutePath()), File.separator, dirName);
                    File createDir = new File(createdDirPath);

                    // An existing path is rejected before any creation or permission request is
                    // attempted.
                    if(createDir.exists())
                    {
                        Dialog.showOkDialog(getActivity(), R.string.dialog_directory_exists);
                        return;
                    }

                    // True also means an access request was launched, in which case the directory
                    // appears after onActivityResult.
                    boolean completed = createDir(createDir);

                    if(completed)
                    {
                        fill();
                    }
                    else
                    {
                        Dialog.showOkDialog(getActivity(), R.string.dialog_failure_create_directory);
                    }
                }
            }
        });
    }

    /**
     * Collects a URL with optional credentials and returns it to the calling activity as if it
     * were a chosen file path, instead of downloading it here.
     */
    public void showDownloadDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.dialog_download_file_from_internet));

        View view = View.inflate(getActivity(), R.layout.dialog_url_auth, null);

        final EditText editTextUrl = view.findViewById(R.id.editTextUrl);
        // The URL field starts with a scheme and the cursor goes to its end so the user only types
        // the rest.
        editTextUrl.setText("http://");
        editTextUrl.setSelection(editTextUrl.getText().length());
        final EditText editTextUsername = view.findViewById(R.id.editTextUsername);
        editTextUsername.setText("");
        final EditText editTextPassword = view.findViewById(R.id.editTextPassword);
        editTextPassword.setText("");

        builder.setView(view);
        builder.setPositiveButton(getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String url = editTextUrl.getText().toString();
                String username = editTextUsername.getText().toString();
                String password = editTextPassword.getText().toString();

                // An empty URL closes the dialog without a result; a non-empty one finishes the
                // activity with EXTRA_FILE_PATHS holding just that URL and the credentials as
                // separate extras.
                if(!url.equals(""))
                {
                    ArrayList<String> files = new ArrayList<>();
                    files.add(url);
                    Intent resultIntent = new Intent();
                    resultIntent.putStringArrayListExtra("EXTRA_FILE_PATHS", files);
                    resultIntent.putExtra("EXTRA_AUTH_USERNAME", username);
                    resultIntent.putExtra("EXTRA_AUTH_PASSWORD", password);
                    getActivity().setResult(Activity.RESULT_OK, resultIntent);
                    getActivity().finish();

                    // The flag is set on the activity object kept in AppState, so its state
                    // records that files are being opened.
                    AppState.getInstance().mFileBrowserActivity.mOpeningFiles = true;
                }
            }
        });
        builder.setNegativeButton(getString(R.string.dialog_button_cancel), null);

        builder.show();
    }

    /**
     * Refills the current view without losing the scroll position: the position is saved before
     * the fill starts and restored after it ends.
     */
    public void fillAndScroll()
    {
        fill(new OnFillListener()
        {
            @Override
            public void onStart()
            {
                saveScrollbarPosition();
            }

            @Override
            public void onEnd()
            {
                loadScrollbarPosition();
            }
        });
    }

    /**
     * Walks parent depth-first and collects rows for plain files whose lower-cased name contains
     * fileName. The caller must lower-case fileName with the same locale for the match to ignore
     * case. Only files getListItem accepts, that is those matching the filters, are returned.
     */
    public ArrayList<ListItemFile> searchFiles(File parent, String fileName)
    {
        ArrayList<ListItemFile> listItems = new ArrayList<>();
        ListItemFile listItem;

        // Directories for which FileSystem.canSearchInDir is false are skipped with their whole
        // subtree, and a null listing adds nothing.
        if(FileSystem.canSearchInDir(parent))
        {
            File[] files = parent.listFiles();

            if(files != null)
            {
                // Any exception, and a StackOverflowError from very deep trees, ends the scan of
                // the directory where it is caught; rows already gathered there are still
                // returned.
                try
                {
                    for(File f : files)
                    {
                        // Directories themselves are never matched by name; only their contents
                        // are searched.
                        if(f.isDirectory())
                        {
                            listItems.addAll(searchFiles(f, fileName));
                        }
                        else if(f.getName().toLowerCase(AppSettings.LOCALE).contains(fileName))
                        {
                            listItem = getListItem(f);
                            if(listItem != null)
                            {
                                listItems.add(listItem);
                            }
                        }
                    }
                }
                catch(StackOverflowError | Exception ignored)
                {

                }
            }
        }

        return listItems;
    }

    /**
     * Moves every stored reference from oldFile's path to newFile's path: favourites, history,
     * checked selection and the activity's opened files. Called after both direct and granted
     * renames.
     */
    public void updateFile(File oldFile, File newFile)
    {
        // Refresh the new file
        FileSystem.refreshFile(newFile);

        // Update favorite files
        ArrayList<String> favoriteFiles = AppSettings.getInstance().mFavoriteFiles;
        // Only the first favourite entry with the old path is replaced, keeping its position in
        // the list.
        int index = favoriteFiles.indexOf(oldFile.getAbsolutePath());

        if(index > -1)
        {
            favoriteFiles.set(index, newFile.getAbsolutePath());
        }

        // Update history files
        Map<String, Long> historyFiles = Collections.synchronizedMap(new LinkedHashMap<String, Long>());

        // The history map is rebuilt rather than changed in place so the renamed entry keeps its
        // insertion position and its stored value under the new key; the new map is synchronized.
        for(Map.Entry<String, Long> entry : AppSettings.getInstance().mHistoryFiles.entrySet())
        {
            if(entry.getKey().equals(oldFile.getAbsolutePath()))
            {
                historyFiles.put(newFile.getAbsolutePath(), entry.getValue());
            }
            else
            {
                historyFiles.put(entry.getKey(), entry.getValue());
            }
        }

        AppSettings.getInstance().mHistoryFiles = historyFiles;

        // Update checked files
        index = mCheckedFiles.indexOf(oldFile.getAbsolutePath());

        if(index > -1)
        {
            mCheckedFiles.set(index, newFile.getAbsolutePath());
        }

        // Update opened files
        AppState.getInstance().mFileBrowserActivity.changePathOpenedFile(oldFile.getAbsolutePath(), newFile.getAbsolutePath());
    }

    /**
     * The track filter shows selected, total and opened counts; other filters show only selected
     * and total, each filling its own format string.
     */
    public void updateSelectedFiles()
    {
        FileBrowserFilterType filterType = mFilterType;

        if(filterType == FileBrowserFilterType.TRACKS)
        {
            mTextViewSelectedFiles.setText(String.format(getString(R.string.file_browser_selected_opened_files), mSelectedFilesInCurrentDir, mAllFilesInCurrentDir, mOpenedFilesInCurrentDir));
        }
        else
        {
            mTextViewSelectedFiles.setText(String.format(getString(R.string.file_browser_selected_files), mSelectedFilesInCurrentDir, mAllFilesInCurrentDir));
        }
    }

    /* *************************************** Inner classes *************************************** */

    private class DeleteFilesTask extends AsyncTask<Void, String, Void>
    {
        /**
         * Deletes the given paths one by one in the background, showing progress. After a failure
         * it stops and asks for storage access; undeleted files stay in the fragment's
         * mDeleteFiles so onActivityResult (1012 or 1021) can run a new task with exactly the
         * remaining paths.
         */
        private ArrayList<String> mFilePaths = null;
        private ProgressDialog mProgressDialog = null;

        /**
         * The guard needs the fragment attached, the activity alive and the dialog showing, also
         * once the task is cancelled; the dialog is cancelled on the UI thread, and any exception
         * while doing so is swallowed.
         */
        private void cancelProgressDialog()
        {
            try
            {
                if(isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed() && mProgressDialog != null && mProgressDialog.isShowing())
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mProgressDialog.cancel();
                        }
                    });
                }
            }
            catch(Exception ignored)
            {

            }
        }

        public DeleteFilesTask(ArrayList<String> filePaths)
        {
            mFilePaths = filePaths;
        }

        /**
         * Shows an indeterminate progress dialog whose message starts at 0 of the total path
         * count.
         */
        @Override
        public void onPreExecute()
        {
            if(!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mProgressDialog = ProgressDialog.show(getActivity(), getActivity().getString(R.string.dialog_please_wait),
                                                              String.format(getActivity().getString(R.string.dialog_deleting_files), 0, mFilePaths.size()), true);
                    }
                });
            }
        }

        /**
         * Each loop turn deletes the head of mDeleteFiles and removes it only on success, so the
         * list always holds exactly the work still to do.
         */
        @Override
        public Void doInBackground(Void... unused)
        {
            if(!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
            {
                // The shared queue is reset from this task's paths, discarding whatever a previous
                // task left behind.
                mDeleteFiles.clear();
                for(int i = 0; i < mFilePaths.size(); i++)
                {
                    File file = new File(mFilePaths.get(i));
                    mDeleteFiles.add(file);
                }

                File file;
                int deletedFiles = 0;
                while(mDeleteFiles.size() > 0)
                {
                    file = mDeleteFiles.get(0);

                    // Direct children are listed before the delete, while the directory still
                    // exists.
                    File[] dirFiles = file.isDirectory() ? file.listFiles() : null;

                    // FileSystem.deleteFile receives the activity as context along with the file.
                    boolean deleted = FileSystem.deleteFile(getActivity(), file);

                    if(deleted)
                    {
                        deletedFiles++;

                        // Progress reports count this task's successes against the full path
                        // count, for example "2 of 5" after the second success.
                        publishProgress(String.format(getActivity().getString(R.string.dialog_deleting_files), deletedFiles, mFilePaths.size()));

                        // After deleting a directory, favourites and history are cleaned for its
                        // direct children only, as listed before the delete.
                        if(dirFiles != null)
                        {
                            for(File f : dirFiles)
                            {
                                AppSettings.getInstance().mFavoriteFiles.remove(f.getAbsolutePath());
                                AppSettings.getInstance().mHistoryFiles.remove(f.getAbsolutePath());
                            }
                        }
                        else
                        {
                            AppSettings.getInstance().mFavoriteFiles.remove(file.getAbsolutePath());
                            AppSettings.getInstance().mHistoryFiles.remove(file.getAbsolutePath());
                        }

                        // The file was deleted from the file system, so remove it from the list of files to delete
                        AppState.getInstance().setNeedsReloadOtherFragments(FileBrowserBaseFragment.this);
                        mDeleteFiles.remove(0);
                    }
                    else
                    {
                        // A failed delete triggers the same SDK-dependent access request as
                        // renaming, with result code 1012 for tree grants and 1021 for the
                        // all-files screen.
                        if(Build.VERSION.SDK_INT <= 28)
                        {
                            StorageManager storageManager = (StorageManager) getActivity().getSystemService(Context.STORAGE_SERVICE);
                            StorageVolume storageVolume = storageManager.getStorageVolume(file);

                            if(storageVolume != null)
                            {
                                Intent intent = storageVolume.createAccessIntent(null);
                                if(intent != null)
                                {
                                    try
                                    {
                                        intent.setFlags(
                                                Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                                                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
                                                Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

                                        startActivityForResult(intent, 1012);
                                    }
                                    catch(Exception ignored)
                                    {

                                    }
                                }
                            }
                        }
                        else if(Build.VERSION.SDK_INT == 29)
                        {
                            try
                            {
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                startActivityForResult(intent, 1012);
                            }
                            catch(Exception ignored)
                            {

                            }
                        }
                        else if(Build.VERSION.SDK_INT >= 30)
                        {
                            try
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                                intent.setData(Uri.fromParts("package", "com.velsarel.android.app.gpxviewer", null));
                                startActivityForResult(intent, 1021);
                            }
                            catch(Exception ignored)
                            {

                            }
                        }

                        // The task returns without refilling, so the list keeps the undeleted
                        // files until the access result triggers a retry.
                        return null;
                    }
                }

                // After all deletions the list is refilled on the UI thread, with the attached and
                // alive checks repeated there because the state may change between posting and
                // running.
                if(!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed() && getActivity() != null)
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
                            {
                                fillAndScroll();
                            }
                        }
                    });
                }
            }

            return null;
        }

        /**
         * Progress strings arrive on the UI thread and replace the dialog message.
         */
        @Override
        public void onProgressUpdate(String... progress)
        {
            super.onProgressUpdate(progress);

            if(!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed() && mProgressDialog != null)
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mProgressDialog.setMessage(progress[0]);
                    }
                });
            }
        }

        /**
         * Both completion paths end by dismissing the progress dialog.
         */
        @Override
        public void onCancelled(Void unused)
        {
            cancelProgressDialog();
        }

        @Override
        public void onPostExecute(Void unused)
        {
            cancelProgressDialog();
        }
    }

    private class CompressFilesTask extends AsyncTask<Void, String, Void>
    {
        /**
         * Compresses GPX/KML files. With no target document, files are compressed next to their
         * sources through FileSystem.compressGpxKmlFile, one by one for several paths and with a
         * single toast for one. With a target document, the first path is written into that
         * document's stream.
         */
        private ArrayList<String> mFilePaths = null;
        private DocumentFile mDocumentFile = null;
        private ProgressDialog mProgressDialog = null;

        private void cancelProgressDialog()
        {
            try
            {
                if(isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed() && mProgressDialog != null && mProgressDialog.isShowing())
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mProgressDialog.cancel();
                        }
                    });
                }
            }
            catch(Exception ignored)
            {

            }
        }

        public CompressFilesTask(ArrayList<String> filePaths)
        {
            mFilePaths = filePaths;
        }

        /**
         * Used after a document-tree grant: the destination document already exists, so only the
         * first path of filePaths is compressed into it.
         */
        public CompressFilesTask(ArrayList<String> filePaths, DocumentFile documentFile)
        {
            this(filePaths);
            mDocumentFile = documentFile;
        }

        @Override
        public void onPreExecute()
        {
            if(!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mProgressDialog = ProgressDialog.show(getActivity(), getActivity().getString(R.string.dialog_please_wait),
                                                              String.format(getActivity().getString(R.string.dialog_compressing_files), 0, mFilePaths.size()), true);
                    }
                });
            }
        }

        @Override
        public Void doInBackground(Void... unused)
        {
            if(!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
            {
                boolean compressed = false;

                // The file-system path refills mCompressFiles from this task's paths so a failed
                // run leaves the uncompressed remainder for onActivityResult.
                if(mDocumentFile == null)
                {
                    mCompressFiles.clear();
                    for(int i = 0; i < mFilePaths.size(); i++)
                    {
                        mCompressFiles.add(new File(mFilePaths.get(i)));
                    }

                    // More than one path uses the counting loop; exactly one path takes the
                    // single-file branch with its own success toast.
                    if(mFilePaths.size() > 1)
                    {
                        File file;
                        int compressedFiles = 0;

                        while(mCompressFiles.size() > 0)
                        {
                            file = mCompressFiles.get(0);

                            // Progress is published before each attempt, so the count shows files
                            // finished so far, 0 for the first file.
                            publishProgress(String.format(getActivity().getString(R.string.dialog_compressing_files), compressedFiles, mFilePaths.size()));

                            // A null result from compressGpxKmlFile counts as failure; the file
                            // stays at the head of the queue and an access request is made.
                            if(FileSystem.compressGpxKmlFile(getActivity(), file) != null)
                            {
                                compressedFiles++;
                                mCompressFiles.remove(0);
                            }
                            else
                            {
                                if(Build.VERSION.SDK_INT <= 28)
                                {
                                    StorageManager storageManager = (StorageManager) getActivity().getSystemService(Context.STORAGE_SERVICE);
                                    StorageVolume storageVolume = storageManager.getStorageVolume(file);

                                    if(storageVolume != null)
                                    {
                                        Intent intent = storageVolume.createAccessIntent(null);
                                        if(intent != null)
                                        {
                                            try
                                            {
                                                intent.setFlags(
                                                        Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                                                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
                                                        Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

                                                startActivityForResult(intent, 1013);
                                            }
                                            catch(Exception ignored)
                                            {

                                            }
                                        }
                                    }
                                }
                                else if(Build.VERSION.SDK_INT == 29)
                                {
                                    try
                                    {
                                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                        startActivityForResult(intent, 1013);
                                    }
                                    catch(Exception ignored)
                                    {

                                    }
                                }
                                else if(Build.VERSION.SDK_INT >= 30)
                                {
                                    try
                                    {
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                                        intent.setData(Uri.fromParts("package", "com.velsarel.android.app.gpxviewer", null));
                                        startActivityForResult(intent, 1022);
                                    }
                                    catch(Exception ignored)
                                    {

                                    }
                                }

                                // Returning here leaves the current and remaining files in
                                // mCompressFiles, shows no summary toast and skips the refill.
                                return null;
                            }
                        }

                        // The summary toast reports successes against the total, for example "3 of
                        // 3", after the loop has emptied the queue.
                        if(getActivity() != null)
                        {
                            final int finalCompressedFiles = compressedFiles;

                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if(!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
                                    {
                                        Toast.makeText(getActivity(), String.format(getString(R.string.dialog_compress_files_result), finalCompressedFiles, mFilePaths.size()), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }

                        // Other fragments need reloading only when at least one new compressed
                        // file was written.
                        if(compressedFiles > 0)
                        {
                            AppState.getInstance().setNeedsReloadOtherFragments(FileBrowserBaseFragment.this);
                        }
                    }
                    else
                    {
                        // Single-file branch: compression is attempted first, and the file is then
                        // placed in mCompressFiles so a 1013 grant can retry it through a document
                        // tree.
                        File file = new File(mFilePaths.get(0));
                        final File compressedFile = FileSystem.compressGpxKmlFile(getActivity(), file);

                        mCompressFiles.clear();
                        mCompressFiles.add(file);

                        if(compressedFile == null)
                        {
                            // Unlike the multi-file branch, every SDK above 28 here asks for a
                            // document tree with 1013; the all-files screen is not used for a
                            // single file.
                            if(Build.VERSION.SDK_INT <= 28)
                            {
                                StorageManager storageManager = (StorageManager) getActivity().getSystemService(Context.STORAGE_SERVICE);
                                StorageVolume storageVolume = storageManager.getStorageVolume(file);

                                if(storageVolume != null)
                                {
                                    Intent intent = storageVolume.createAccessIntent(null);
                                    if(intent != null)
                                    {
                                        try
                                        {
                                            intent.setFlags(
                                                    Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                                                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
                                                    Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

                                            startActivityForResult(intent, 1013);
                                        }
                                        catch(Exception ignored)
                                        {

                                        }
                                    }
                                }
                            }
                            else
                            {
                                try
                                {
                                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                    startActivityForResult(intent, 1013);
                                }
                                catch(Exception ignored)
                                {

                                }
                            }

                            return null;
                        }

                        if(getActivity() != null)
                        {
                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if(!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
                                    {
                                        if(compressedFile != null)
                                        {
                                            Toast.makeText(getActivity(), String.format(getString(R.string.dialog_success_compress_file), compressedFile.getAbsolutePath()), Toast.LENGTH_LONG).show();
                                        }
                                        else
                                        {
                                            Toast.makeText(getActivity(), getString(R.string.dialog_failure_compress_file), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            });
                        }

                        AppState.getInstance().setNeedsReloadOtherFragments(FileBrowserBaseFragment.this);
                    }
                }
                else
                {
                    // Document branch: only the first path is read, and the archive entry name is
                    // derived from the document's display name by getEntryNameForCompressedFile.
                    final File file = new File(mFilePaths.get(0));

                    try(FileInputStream inputStream = new FileInputStream(file))
                    {
                        // The output stream comes from the content resolver for the granted
                        // document; if it is null nothing is written and compressed stays false.
                        OutputStream outputStream = getActivity().getContentResolver().openOutputStream(mDocumentFile.getUri());

                        if(outputStream != null)
                        {
                            // Any exception while opening or compressing leaves compressed false,
                            // which produces the failure toast.
                            compressed = FileSystem.compress(inputStream, outputStream, FileSystem.getEntryNameForCompressedFile(mDocumentFile.getName()));
                        }
                    }
                    catch(Exception ignored)
                    {

                    }

                    if(getActivity() != null)
                    {
                        final boolean finalCompressed = compressed;

                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if(!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
                                {
                                    if(finalCompressed)
                                    {
                                        Toast.makeText(getActivity(), String.format(getString(R.string.dialog_success_compress_file), FileSystem.getNameForCompressedFile(file.getAbsolutePath())), Toast.LENGTH_LONG).show();
                                    }
                                    else
                                    {
                                        Toast.makeText(getActivity(), getString(R.string.dialog_failure_compress_file), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        });
                    }
                }

                // Every branch that does not return early ends with a refill on the UI thread so
                // new compressed files appear.
                if(!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed() && getActivity() != null)
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
                            {
                                fillAndScroll();
                            }
                        }
                    });
                }
            }

            return null;
        }

        @Override
        public void onProgressUpdate(String... progress)
        {
            super.onProgressUpdate(progress);

            if(!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed() && mProgressDialog != null)
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mProgressDialog.setMessage(progress[0]);
                    }
                });
            }
        }

        @Override
        public void onCancelled(Void unused)
        {
            cancelProgressDialog();
        }

        @Override
        public void onPostExecute(Void unused)
        {
            cancelProgressDialog();
        }
    }

    private class PasteFilesTask extends AsyncTask<Void, String, Void>
    {
        /**
         * Pastes the clipboard into its directory, or, when built with a stream pair,
         * copies just that pair. Files are pasted from the head of the list and removed only after
         * success, so a failed write leaves the rest for onActivityResult (1014 or 1023).
         */
        private InputStream mInputStream = null;
        private OutputStream mOutputStream = null;
        private File mCutFile = null;
        private File mDir = null;
        private ProgressDialog mProgressDialog = null;

        private void cancelProgressDialog()
        {
            try
            {
                if(isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed() && mProgressDialog != null && mProgressDialog.isShowing())
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mProgressDialog.cancel();
                        }
                    });
                }
            }
            catch(Exception ignored)
            {

            }
        }

        /**
         * Clipboard mode: both streams stay null.
         */
        public PasteFilesTask(File dir)
        {
            mDir = dir;
        }

        /**
         * Stream mode: onActivityResult opens the source file and the granted destination itself
         * and hands both in here, with the source file to delete after the copy in cut mode.
         */
        public PasteFilesTask(InputStream inputStream, OutputStream outputStream, File cutFile)
        {
            mInputStream = inputStream;
            mOutputStream = outputStream;
            mCutFile = cutFile;
        }

        @Override
        public void onPreExecute()
        {
            if(!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
            {
                // With no copied files the cut files are pasted
                boolean cutMode = (mCopyFiles.size() == 0);
                // Stream mode always shows a total of one; clipboard mode shows the size of
                // whichever list is being pasted.
                int filesCount = 1;

                if(mInputStream == null || mOutputStream == null)
                {
                    filesCount = (cutMode ? mCutFiles : mCopyFiles).size();
                }

                final int count = filesCount;

                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mProgressDialog = ProgressDialog.show(getActivity(), getActivity().getString(R.string.dialog_please_wait),
                                                              String.format(getActivity().getString(R.string.dialog_pasting_files), 0, count), true);
                    }
                });
            }
        }

        @Override
        public Void doInBackground(Void... unused)
        {
            if(!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
            {
                // With no copied files the cut files are pasted
                boolean cutMode = (mCopyFiles.size() == 0);
                int filesCount;

                // The count is computed again here because doInBackground cannot read the value
                // onPreExecute used.
                if(mInputStream != null && mOutputStream != null)
                {
                    filesCount = 1;
                }
                else
                {
                    filesCount = (cutMode ? mCutFiles : mCopyFiles).size();
                }

                // Stream mode copies the pair through FileSystem.copyStream and leaves the
                // clipboard untouched.
                if(mInputStream != null && mOutputStream != null)
                {
                    // In cut mode the source is deleted only after its copy succeeded.
                    if(FileSystem.copyStream(mInputStream, mOutputStream) && mCutFile != null)
                    {
                        FileSystem.deleteFile(getActivity(), mCutFile);
                    }
                }
                else if(mDir != null)
                {
                    // This is the clipboard list itself, not a copy; successful pastes remove
                    // entries from it, so a fully pasted cut or copy leaves the clipboard empty.
                    ArrayList<File> filesToPaste = cutMode ? mCutFiles : mCopyFiles;
                    int pastedFiles = 0;

                    while(filesToPaste.size() > 0)
                    {
                        File file = filesToPaste.get(0);
                        // The destination name comes from getResolvedDuplicationName for the
                        // target directory and the source name, so a paste into a folder that
                        // already holds that name can receive a different name.
                        String dstFileName = FileSystem.getResolvedDuplicationName(mDir.getAbsolutePath(), file.getName());
                        File dstFile = new File(mDir.getAbsolutePath(), dstFileName);
                        FileOutputStream outputStream = null;

                        try
                        {
                            // Failing to open the destination, for example for lack of write
                            // access, leaves outputStream null and selects the permission branch
                            // below.
                            outputStream = new FileOutputStream(dstFile);
                        }
                        catch(Exception ignored)
                        {

                        }

                        // The counter rises as soon as the destination opens, before the copy, so
                        // progress shows "1 of N" while the first file is copied.
                        if(outputStream != null)
                        {
                            pastedFiles++;

                            try
                            {
                                publishProgress(String.format(getActivity().getString(R.string.dialog_pasting_files), pastedFiles, filesCount));
                            }
                            catch(Exception ignored)
                            {

                            }

                            // Copy errors are swallowed; the file still counts as pasted and is
                            // removed from the list, and the unfinished destination is closed and
                            // removed.
                            boolean copied = false;
                            try
                            {
                                copied = FileSystem.copyStream(new FileInputStream(file), outputStream);
                            }
                            catch(Exception ignored)
                            {

                            }

                            if(!copied)
                            {
                                try
                                {
                                    outputStream.close();
                                }
                                catch(Exception ignore)
                                {

                                }
                                dstFile.delete();
                            }

                            // In cut mode the source is deleted after a successful copy and its
                            // favourite and history entries dropped, but only if the delete
                            // succeeds.
                            if(cutMode && copied && FileSystem.deleteFile(getActivity(), file))
                            {
                                AppSettings.getInstance().mFavoriteFiles.remove(file.getAbsolutePath());
                                AppSettings.getInstance().mHistoryFiles.remove(file.getAbsolutePath());
                                AppState.getInstance().setNeedsReloadOtherFragments(FileBrowserBaseFragment.this);
                            }
                        }
                        else
                        {
                            // pasted is set only by the SDK 29 branch below, which can finish the
                            // write through an existing grant without asking the user again.
                            boolean pasted = false;

                            if(Build.VERSION.SDK_INT <= 28)
                            {
                                StorageManager storageManager = (StorageManager) getActivity().getSystemService(Context.STORAGE_SERVICE);
                                StorageVolume storageVolume = storageManager.getStorageVolume(dstFile);

                                if(storageVolume != null)
                                {
                                    Intent intent = storageVolume.createAccessIntent(null);
                                    if(intent != null)
                                    {
                                        try
                                        {
                                            intent.setFlags(
                                                    Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                                                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
                                                    Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

                                            startActivityForResult(intent, 1014);
                                        }
                                        catch(Exception ignored)
                                        {

                                        }
                                    }
                                }
                            }
                            else if(Build.VERSION.SDK_INT == 29)
                            {
                                // Try the already persisted write permissions first
                                for(UriPermission permission : getActivity().getContentResolver().getPersistedUriPermissions())
                                {
                                    // Only persisted grants with write permission are tried;
                                    // read-only grants cannot create the destination.
                                    if(!permission.isWritePermission())
                                    {
                                        continue;
                                    }

                                    // createDocumentFileDir resolves or creates the destination
                                    // folder under the granted tree; a null result means this
                                    // grant does not cover the folder, so the next grant is tried.
                                    DocumentFile createdDocumentFileDir = FileSystem.createDocumentFileDir(getActivity(), permission.getUri(), dstFile.getParentFile());
                                    if(createdDocumentFileDir == null)
                                    {
                                        continue;
                                    }

                                    DocumentFile documentFileDst = createdDocumentFileDir.createFile("", dstFile.getName());
                                    if(documentFileDst == null)
                                    {
                                        continue;
                                    }

                                    try
                                    {
                                        OutputStream documentOutputStream = getActivity().getContentResolver().openOutputStream(documentFileDst.getUri());
                                        boolean copied = FileSystem.copyStream(new FileInputStream(file), documentOutputStream);

                                        if(cutMode && copied && FileSystem.deleteFile(getActivity(), file))
                                        {
                                            AppSettings.getInstance().mFavoriteFiles.remove(file.getAbsolutePath());
                                            AppSettings.getInstance().mHistoryFiles.remove(file.getAbsolutePath());
                                            AppState.getInstance().setNeedsReloadOtherFragments(FileBrowserBaseFragment.this);
                                        }

                                        // The first grant that copies without an exception ends
                                        // the search; an exception moves on to the next grant.
                                        pasted = true;
                                    }
                                    catch(Exception ignored)
                                    {
                                        continue;
                                    }

                                    break;
                                }

                                // Only when no persisted grant worked is the user asked to pick a
                                // tree, with result code 1014.
                                if(!pasted)
                                {
                                    try
                                    {
                                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                        startActivityForResult(intent, 1014);
                                    }
                                    catch(Exception ignored)
                                    {

                                    }
                                }
                            }
                            else if(Build.VERSION.SDK_INT >= 30)
                            {
                                try
                                {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                                    intent.setData(Uri.fromParts("package", "com.velsarel.android.app.gpxviewer", null));
                                    startActivityForResult(intent, 1023);
                                }
                                catch(Exception ignored)
                                {

                                }
                            }

                            // On SDK 28 and below and on 30 and above pasted stays false, so the
                            // task always stops here and leaves the current file at the head of
                            // the list for the access result.
                            if(!pasted)
                            {
                                return null;
                            }
                        }

                        // Reached after a successful file-system paste or a successful write
                        // through a persisted grant on SDK 29.
                        filesToPaste.remove(0);
                    }
                }

                if(!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed() && getActivity() != null)
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
                            {
                                fillAndScroll();
                            }
                        }
                    });
                }
            }

            return null;
        }

        @Override
        public void onProgressUpdate(String... progress)
        {
            super.onProgressUpdate(progress);

            if(!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed() && mProgressDialog != null)
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mProgressDialog.setMessage(progress[0]);
                    }
                });
            }
        }

        @Override
        public void onCancelled(Void unused)
        {
            cancelProgressDialog();
        }

        @Override
        public void onPostExecute(Void unused)
        {
            cancelProgressDialog();
        }
    }

    private class SearchFilesTask extends AsyncTask<String, String, Void>
    {
        /**
         * Runs a recursive search, shows the matches as the list and records them in the shared
         * State. There is no onPreExecute; the progress dialog is created on the UI thread from
         * within doInBackground.
         */
        private ProgressDialog mProgressDialog = null;

        private void cancelProgressDialog()
        {
            try
            {
                if(isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed() && mProgressDialog != null && mProgressDialog.isShowing())
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mProgressDialog.cancel();
                        }
                    });
                }
            }
            catch(Exception ignored)
            {

            }
        }

        @Override
        public Void doInBackground(String... params)
        {
            // Parameters arrive in the order showSearchDialog passes them: start path, optional
            // parent path and the already lower-cased query.
            String searchStartPath = params[0];
            File searchStartDir = new File(searchStartPath);
            // Without an explicit parent the up row points at the search directory's own parent;
            // getParent may be null for a root path.
            String filterParentPath = (params[1] == null) ? searchStartDir.getParent() : params[1];
            String filter = params[2];
            ArrayList<ListItemFile> listItems;
            ListItemFile listItem;

            if(!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
            {
                if(getActivity() != null)
                {
                    // The progress dialog and the path buttons, marked as a search view, are
                    // created on the UI thread while the search continues here.
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
                            {
                                mProgressDialog = ProgressDialog.show(getActivity(), getActivity().getString(R.string.dialog_searching),
                                                                      String.format(getActivity().getString(R.string.dialog_searching_for_file), filter), true);
                                generateDirectoryButtons(searchStartDir, true);
                            }
                        }
                    });
                }

                // Searched directory and parent are stored in the shared State before scanning so
                // other code can see where the search applies.
                getSettings().setSearchedDir(searchStartDir);
                getSettings().setSearchedDirParent(new File(filterParentPath));
                saveScrollbarPosition();

                if(!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
                {
                    listItems = searchFiles(searchStartDir, filter);

                    // Sort the listed items
                    if(mFilterType == FileBrowserFilterType.TRACKS)
                    {
                        // Tracks use ListItemFile's own comparator; every other filter type uses
                        // the items' natural ordering.
                        Collections.sort(listItems, new ListItemFile.ListItemFileComparator());
                    }
                    else
                    {
                        Collections.sort(listItems);
                    }

                    // Counters are recomputed for the result set: total is the number of matches,
                    // selected and opened are counted by path against mCheckedFiles and the
                    // activity's opened files.
                    mSelectedFilesInCurrentDir = 0;
                    mOpenedFilesInCurrentDir = 0;
                    mAllFilesInCurrentDir = listItems.size();

                    // A non-null list marks the search as active and blocks showSearchDialog until
                    // it is reset elsewhere.
                    getSettings().mSearchedItems = new ArrayList<String>();

                    for(ListItemWithDescBase item : listItems)
                    {
                        getSettings().mSearchedItems.add(item.getDescription());

                        if(mCheckedFiles.contains(item.getDescription()))
                        {
                            mSelectedFilesInCurrentDir++;
                        }
                        if(AppState.getInstance().mFileBrowserActivity.isFileOpened(item.getDescription()))
                        {
                            mOpenedFilesInCurrentDir++;
                        }
                    }

                    // Don't add a ".." item if we are in the root directory
                    if(!searchStartDir.getAbsolutePath().equalsIgnoreCase(AppSettings.ROOT_DIR) && getSettings().getSearchedDirParent() != null)
                    {
                        // The up row's description is filterParentPath, so it leads to the given
                        // parent rather than necessarily to the direct parent.
                        listItem = new ListItemFile(FileBrowserBaseFragment.this,
                                                    getActivity(),
                                                    searchStartDir.getParentFile(),
                                                    getActivity().getString(R.string.other_parent_directory),
                                                    getActivity().getString(R.string.file_browser_parent_directory),
                                                    "",
                                                    filterParentPath,
                                                    IMAGE_RES_DIRECTORY_UP,
                                                    mItemLayoutResId);

                        listItems.add(0, listItem);
                    }

                    if(!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
                    {
                        ArrayList<ListItem> items = new ArrayList<>(listItems);
                        // The adapter is built on the background thread but attached only on the
                        // UI thread; the highlighted position comes from getHiglighted over the
                        // new rows.
                        mAdapter = new ListItemArrayAdapter(getActivity(), items, getHiglighted(items), 0);

                        if(!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed() && getActivity() != null)
                        {
                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Attaching the adapter and updating the counters run together
                                    // so the counter text matches the displayed results.
                                    mListView.setAdapter(mAdapter);
                                    updateSelectedFiles();
                                }
                            });
                        }
                    }
                }
            }

            return null;
        }

        @Override
        public void onCancelled(Void unused)
        {
            cancelProgressDialog();
        }

        @Override
        public void onPostExecute(Void unused)
        {
            cancelProgressDialog();
        }
    }

    /**
     * The host activity is kept as the result listener only if it implements OnCompleteListener;
     * otherwise the field stays null.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if(context instanceof Activity)
        {
            Activity a = (Activity) context;

            try
            {
                mOnCompleteListener = (OnCompleteListener) a;
            }
            catch(ClassCastException ignored)
            {
                mOnCompleteListener = null;
            }
        }
    }

    /**
     * Reads the configuration from saved state or arguments, derives the filter list, makes sure a
     * State exists, inflates the layout and wires the long-click options, the Cancel and Open
     * buttons and the overflow menu. It finally chooses the row layout and button sizing for
     * dialog or full-screen mode.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Saved state wins over arguments; both store the filter type as an enum ordinal, so
        // reordering FileBrowserFilterType would change which type is restored.
        if(savedInstanceState != null)
        {
            mFilterType = FileBrowserFilterType.values()[savedInstanceState.getInt(ARG_FILTER_TYPE)];
            mMultiselection = savedInstanceState.getBoolean(ARG_MULTISELECTION);
            mShowFilePath = savedInstanceState.getString(ARG_SHOW_FILE_PATH);
            mHomeDir = savedInstanceState.getString(ARG_HOME_DIRECTORY);
            // The saved state, which onSaveInstanceState builds from a copy of the arguments plus
            // current values, becomes the bundle returned to the listener.
            mBundle = savedInstanceState;
        }
        else if(getArguments() != null)
        {
            Bundle arguments = getArguments();

            if(arguments.containsKey(ARG_FILTER_TYPE))
            {
                mFilterType = FileBrowserFilterType.values()[arguments.getInt(ARG_FILTER_TYPE)];
            }

            if(arguments.containsKey(ARG_MULTISELECTION))
            {
                mMultiselection = arguments.getBoolean(ARG_MULTISELECTION);
            }

            if(arguments.containsKey(ARG_SHOW_FILE_PATH))
            {
                mShowFilePath = arguments.getString(ARG_SHOW_FILE_PATH);
            }

            if(arguments.containsKey(ARG_HOME_DIRECTORY))
            {
                mHomeDir = arguments.getString(ARG_HOME_DIRECTORY);
            }

            mBundle = arguments;
        }

        // Must follow the filter-type resolution above, since every row builder indexes into this
        // array.
        mFilter = FileBrowserFilterTypeFilesBase.getFileTypes(mFilterType);

        // Creates the shared State early so later getSettings calls and subclass fills find it in
        // place.
        if(!AppState.getInstance().mFileBrowserFragment.mSettings.containsKey(mFilterType))
        {
            AppState.getInstance().mFileBrowserFragment.mSettings.put(mFilterType, new State());
        }

        mView = inflater.inflate(R.layout.fragment_file_browser, container, false);

        mListView = mView.findViewById(android.R.id.list);
        mRelativeLayoutTopBar = mView.findViewById(R.id.relativeLayoutTopBar);
        mScrollViewDirectoryPath = mView.findViewById(R.id.scrollViewDirectoryPath);
        mImageViewDirectoryPathBottomDivider = mView.findViewById(R.id.imageViewDirectoryPathBottomDivider);
        mImageViewSelectedFilesBottomDivider = mView.findViewById(R.id.imageViewSelectedFilesBottomDivider);
        mRelativeLayoutSelectedFiles = mView.findViewById(R.id.relativeLayoutSelectedFiles);
        mTextViewSelectedFiles = mView.findViewById(R.id.textViewSelectedFiles);
        mImageViewMenu = mView.findViewById(R.id.imageViewMenu);
        mLinearLayoutBottomButtons = mView.findViewById(R.id.linearLayoutBottomButtons);
        // The layout's empty view is shown automatically whenever the adapter has no rows.
        mListView.setEmptyView(mView.findViewById(android.R.id.empty));

        // Directory-picker dialogs get no long-click menu, so no file operations are offered
        // there.
        if(!isDialogDirectory())
        {
            mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
            {
                @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long id)
                {
                    // Options of a file
                    final int actionShowFullPath = 0;
                    final int actionRenameFile = 1;
                    final int actionShareFile = 2;
                    final int actionCopyFile = 3;
                    final int actionCutFile = 4;
                    final int actionPasteFile = 5;
                    final int actionDeleteFile = 6;
                    final int actionCompressFile = 7;

                    // Options of a directory
                    final int actionSearchInDir = 0;
                    final int actionRenameDir = 1;
                    final int actionPasteInDir = 2;
                    final int actionDeleteDir = 3;

                    // Option of the parent directory item
                    final int actionPasteHere = 0;

                    // Computed per long click: either just the pressed file or all checked files,
                    // and captured by the option handlers below.
                    final ArrayList<String> selectedFiles;
                    ListItem listItem = mAdapter.getItem(position);

                    // Non-file rows consume the long click without showing anything.
                    if(!(listItem instanceof ListItemFile))
                    {
                        return true;
                    }

                    final ListItemFile item = (ListItemFile) listItem;
                    ArrayList<CharSequence> itemsList;
                    ArrayList<Integer> itemsListIds;

                    // Directory and up rows, plus rows without a path, take this branch; ordinary
                    // file rows go to the else branch.
                    if(item.getDescription() == null || item.getDescription().equals("") ||
                            item.getImageRes().startsWith(IMAGE_RES_DIRECTORY_PREFIX) || item.getImageRes().equals(IMAGE_RES_DIRECTORY_UP))
                    {
                        // Here only the up row and rows without a path remain; directory rows with
                        // a path get the directory menu in the else branch.
                        if(item.getDescription() == null || item.getDescription().equals("") || !item.getImageRes().startsWith(IMAGE_RES_DIRECTORY_PREFIX))
                        {
                            if(item.getImageRes().equals(IMAGE_RES_DIRECTORY_UP))
                            {
                                // The up row offers only "paste here", and only with a current
                                // directory and a non-empty clipboard; pasting goes into the
                                // current directory, not the parent.
                                boolean pasteHere = (getSettings().getCurrentDir() != null && (mCopyFiles.size() > 0 || mCutFiles.size() > 0));
                                if(pasteHere)
                                {
                                    itemsList = new ArrayList<>();

                                    // The paste label shows the copy count when copying, otherwise
                                    // the cut count; only one of the two lists is filled at a
                                    // time.
                                    itemsList.add(String.format(getActivity().getString(R.string.dialog_button_paste), (mCopyFiles.size() > 0) ? mCopyFiles.size() : mCutFiles.size()));

                                    CharSequence[] itemsArr = itemsList.toArray(new CharSequence[itemsList.size()]);

                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle(getSettings().getCurrentDir().getName());

                                    builder.setItems(itemsArr, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            if(which == actionPasteHere)
                                            {
                                                pasteFiles();
                                            }
                                        }
                                    });

                                    builder.show();
                                }
                            }

                            return true;
                        }
                        else
                        {
                            // Directory menu: search, rename, paste when the clipboard is
                            // non-empty, and delete.
                            itemsList = new ArrayList<>();
                            itemsListIds = new ArrayList<>();

                            itemsList.add(getActivity().getString(R.string.dialog_search));
                            itemsListIds.add(actionSearchInDir);
                            itemsList.add(getActivity().getString(R.string.dialog_button_rename));
                            itemsListIds.add(actionRenameDir);

                            // itemsListIds maps each shown position to its action id, because the
                            // optional paste entry shifts the positions after it.
                            if(mCopyFiles.size() > 0 || mCutFiles.size() > 0)
                            {
                                itemsList.add(String.format(getActivity().getString(R.string.dialog_button_paste), (mCopyFiles.size() > 0) ? mCopyFiles.size() : mCutFiles.size()));
                                itemsListIds.add(actionPasteInDir);
                            }

                            itemsList.add(getActivity().getString(R.string.dialog_button_delete));
                            itemsListIds.add(actionDeleteDir);

                            CharSequence[] itemsArr = itemsList.toArray(new CharSequence[itemsList.size()]);

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(item.getName());
                            builder.setItems(itemsArr, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    int optionId = itemsListIds.get(which);

                                    if(optionId == actionSearchInDir)
                                    {
                                        // The search starts at this directory, with the up row
                                        // then pointing at its parent.
                                        showSearchDialog(item.getDescription());
                                    }
                                    else if(optionId == actionRenameDir)
                                    {
                                        String name = item.getName();

                                        String title = getString(R.string.dialog_rename_file);

                                        Dialog.showEnterTextInputDialog(getActivity(), title, name, new SimpleCallbackParam<EditText>()
                                        {
                                            @Override
                                            public void call(EditText editText)
                                            {
                                                String newName = editText.getText().toString();
                                                if(!newName.equals(""))
                                                {
                                                    File oldFile = new File(item.getDescription());

                                                    // The new path keeps the old parent, and the entered
                                                    // name replaces the whole directory name.
                                                    String parent = Text.deleteLastSlash(oldFile.getParent());
                                                    String newFilePath = FragmentTransactionHelper.joinPath(new StringBuilder().append(parent), File.separator, newName);
                                                    File newFile = new File(newFilePath);

                                                    // A rename to the same path is ignored, an existing
                                                    // target only shows a message, and a source that
                                                    // vanished just refreshes the list.
                                                    if(oldFile.exists() && !item.getDescription().equals(newFilePath))
                                                    {
                                                        if(!newFile.exists())
                                                        {
                                                            renameFile(oldFile, newFile);
                                                        }
                                                        else
                                                        {
                                                            Dialog.showOkDialog(getActivity(), R.string.dialog_overwrite_directory);
                                                        }
                                                    }
                                                    else if(!oldFile.exists())
                                                    {
                                                        AppState.getInstance().setNeedsReloadOtherFragments(FileBrowserBaseFragment.this);
                                                        fillAndScroll();
                                                    }
                                                }
                                            }
                                        });
                                    }
                                    else if(optionId == actionPasteInDir)
                                    {
                                        pasteFiles(new File(item.getDescription()));
                                    }
                                    else if(optionId == actionDeleteDir)
                                    {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setMessage(String.format(getActivity().getString(R.string.dialog_confirm_delete), item.getName()));
                                        builder.setPositiveButton(getActivity().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                ArrayList<String> filePaths = new ArrayList<>();
                                                filePaths.add(item.getDescription());
                                                // Directories are deleted through the same
                                                // background task as files, as a one-element path
                                                // list.
                                                deleteFiles(filePaths);
                                            }
                                        });
                                        builder.setNegativeButton(getActivity().getString(R.string.dialog_button_no), null);
                                        builder.show();
                                    }
                                }
                            });
                            builder.show();
                        }
                    }
                    else
                    {
                        // Long-pressing an unchecked file acts on that file alone; long-pressing a
                        // checked one acts on a copy of the whole selection.
                        if(!mCheckedFiles.contains(item.getDescription()))
                        {
                            selectedFiles = new ArrayList<>();
                            selectedFiles.add(item.getDescription());
                        }
                        else
                        {
                            selectedFiles = new ArrayList<>(mCheckedFiles);
                        }

                        // The compress option depends only on the pressed file's extension, even
                        // when the action applies to several selected files.
                        String fileExt = FileSystem.getFileExtension(item.getDescription());
                        itemsList = new ArrayList<>();
                        itemsListIds = new ArrayList<>();

                        itemsList.add(getActivity().getString(R.string.dialog_show_full_path));
                        itemsListIds.add(actionShowFullPath);
                        itemsList.add(getActivity().getString(R.string.dialog_button_rename));
                        itemsListIds.add(actionRenameFile);

                        // With several files the labels include the count; single-file labels are
                        // fixed strings.
                        if(selectedFiles.size() > 1)
                        {
                            itemsList.add(String.format(getActivity().getString(R.string.dialog_button_share_multiple), selectedFiles.size()));
                            itemsListIds.add(actionShareFile);
                            itemsList.add(String.format(getActivity().getString(R.string.dialog_button_copy_multiple), selectedFiles.size()));
                            itemsListIds.add(actionCopyFile);
                            itemsList.add(String.format(getActivity().getString(R.string.dialog_button_cut_multiple), selectedFiles.size()));
                            itemsListIds.add(actionCutFile);

                            if(mCopyFiles.size() > 0 || mCutFiles.size() > 0)
                            {
                                itemsList.add(String.format(getActivity().getString(R.string.dialog_button_paste), (mCopyFiles.size() > 0) ? mCopyFiles.size() : mCutFiles.size()));
                                itemsListIds.add(actionPasteFile);
                            }

                            itemsList.add(String.format(getActivity().getString(R.string.dialog_button_delete_multiple), selectedFiles.size()));
                            itemsListIds.add(actionDeleteFile);

                            // Only plain ".gpx" and ".kml" files offer compression, in either
                            // case; already compressed formats do not.
                            if(fileExt.equalsIgnoreCase(".gpx") || fileExt.equalsIgnoreCase(".kml"))
                            {
                                itemsList.add(String.format(getActivity().getString(R.string.dialog_button_compress_multiple), selectedFiles.size()));
                                itemsListIds.add(actionCompressFile);
                            }
                        }
                        else
                        {
                            itemsList.add(getActivity().getString(R.string.dialog_button_share));
                            itemsListIds.add(actionShareFile);
                            itemsList.add(getActivity().getString(R.string.dialog_button_copy));
                            itemsListIds.add(actionCopyFile);
                            itemsList.add(getActivity().getString(R.string.dialog_button_cut));
                            itemsListIds.add(actionCutFile);

                            if(mCopyFiles.size() > 0 || mCutFiles.size() > 0)
                            {
                                itemsList.add(String.format(getActivity().getString(R.string.dialog_button_paste), (mCopyFiles.size() > 0) ? mCopyFiles.size() : mCutFiles.size()));
                                itemsListIds.add(actionPasteFile);
                            }

                            itemsList.add(getActivity().getString(R.string.dialog_button_delete));
                            itemsListIds.add(actionDeleteFile);

                            if(fileExt.equalsIgnoreCase(".gpx") || fileExt.equalsIgnoreCase(".kml"))
                            {
                                itemsList.add(getActivity().getString(R.string.dialog_button_compress));
                                itemsListIds.add(actionCompressFile);
                            }
                        }

                        CharSequence[] itemsArr = itemsList.toArray(new CharSequence[itemsList.size()]);

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(item.getName());
                        builder.setItems(itemsArr, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Positions map to action ids through itemsListIds; for one file
                                // and an empty clipboard the list is path, rename, share, copy,
                                // cut, delete, compress, so position 5 maps to id 6, delete.
                                int optionId = itemsListIds.get(which);

                                if(optionId == actionShowFullPath)
                                {
                                    Dialog.showOkDialog(getActivity(), item.getDescription());
                                }
                                else if(optionId == actionRenameFile)
                                {
                                    String name = item.getName();
                                    String ext = "";
                                    String title = getString(R.string.dialog_rename_file);
                                    // The extension is split off at the last dot and kept: for
                                    // "walk.tar.gpx" the user edits "walk.tar" and ".gpx" is
                                    // appended back; a name with no dot is edited whole with an
                                    // empty extension.
                                    int pos = item.getName().lastIndexOf('.');

                                    if(pos > -1)
                                    {
                                        name = item.getName().substring(0, pos);
                                        ext = item.getName().substring(pos);
                                    }

                                    final String fileExt = ext;

                                    Dialog.showEnterTextInputDialog(getActivity(), title, name, new SimpleCallbackParam<EditText>()
                                    {
                                        @Override
                                        public void call(EditText editText)
                                        {
                                            String newName = editText.getText().toString();

                                            if(!newName.equals(""))
                                            {
                                                File oldFile = new File(item.getDescription());
                                                String parent = Text.deleteLastSlash(oldFile.getParent());
                                                // The new path is the old parent plus the separator,
                                                // the entered name and the preserved extension, for
                                                // example "/t/a.gpx" renamed to "b" becomes
                                                // "/t/b.gpx".
                                                String newFilePath = parent + File.separator + newName + fileExt;
                                                final File newFile = new File(newFilePath);

                                                // Same-path renames do nothing; an existing target
                                                // asks for confirmation, after which renameFile runs
                                                // over it.
                                                if(oldFile.exists() && !item.getDescription().equals(newFilePath))
                                                {
                                                    if(!newFile.exists())
                                                    {
                                                        renameFile(oldFile, newFile);
                                                    }
                                                    else
                                                    {
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                        builder.setMessage(getActivity().getString(R.string.dialog_overwrite_file));
                                                        builder.setPositiveButton(getActivity().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener()
                                                        {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which)
                                                            {
                                                                renameFile(oldFile, newFile);
                                                            }
                                                        });
                                                        builder.setNegativeButton(getActivity().getString(R.string.dialog_button_no), null);
                                                        builder.show();
                                                    }
                                                }
                                                else if(!oldFile.exists())
                                                {
                                                    AppState.getInstance().setNeedsReloadOtherFragments(FileBrowserBaseFragment.this);
                                                    fillAndScroll();
                                                }
                                            }
                                        }
                                    });

                                }
                                else if(optionId == actionShareFile)
                                {
                                    if(selectedFiles.size() > 1)
                                    {
                                        ArrayList<File> files = new ArrayList<>();
                                        for(String filePath : selectedFiles)
                                        {
                                            files.add(new File(filePath));
                                        }

                                        Dialog.showShareFilesDialog(getActivity(), files);
                                    }
                                    else
                                    {
                                        Dialog.showShareFileDialog(getActivity(), new File(item.getDescription()));
                                    }
                                }
                                else if(optionId == actionCopyFile)
                                {
                                    // Copying clears both clipboard lists first, which keeps cut
                                    // and copy mutually exclusive.
                                    mCopyFiles.clear();
                                    mCutFiles.clear();

                                    for(int i = 0; i < selectedFiles.size(); i++)
                                    {
                                        mCopyFiles.add(new File(selectedFiles.get(i)));
                                    }

                                    // The copied files are unchecked and the list refilled so
                                    // their rows lose the checked icon.
                                    mCheckedFiles.removeAll(selectedFiles);
                                    fillAndScroll();
                                }
                                else if(optionId == actionCutFile)
                                {
                                    mCopyFiles.clear();
                                    mCutFiles.clear();

                                    for(int i = 0; i < selectedFiles.size(); i++)
                                    {
                                        mCutFiles.add(new File(selectedFiles.get(i)));
                                    }

                                    mCheckedFiles.removeAll(selectedFiles);
                                    fillAndScroll();
                                }
                                else if(optionId == actionPasteFile)
                                {
                                    pasteFiles();
                                }
                                else if(optionId == actionDeleteFile)
                                {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    String message;

                                    // In the history browser, delete removes entries from history
                                    // only and leaves the files on disk.
                                    if(FileBrowserBaseFragment.this instanceof HistoryBrowserFragment)
                                    {
                                        if(selectedFiles.size() > 1)
                                        {
                                            message = String.format(getActivity().getString(R.string.dialog_confirm_delete_file_from_history),
                                                                    String.format(AppSettings.getQuantityStringForLocale(getActivity(),R.plurals.plurals_file, selectedFiles.size(), AppSettings.getInstance().getLocale()), selectedFiles.size()));
                                        }
                                        else
                                        {
                                            message = String.format(getActivity().getString(R.string.dialog_confirm_delete_file_from_history), item.getName());
                                        }

                                        builder.setMessage(message);
                                        builder.setPositiveButton(getActivity().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                for(String filePath : selectedFiles)
                                                {
                                                    // History entries are removed by the exact path
                                                    // strings held in the selection.
                                                    AppSettings.getInstance().mHistoryFiles.remove(filePath);
                                                }

                                                mCheckedFiles.removeAll(selectedFiles);
                                                fillAndScroll();
                                            }
                                        });
                                        builder.setNegativeButton(getActivity().getString(R.string.dialog_button_no), null);
                                    }
                                    else
                                    {
                                        if(selectedFiles.size() > 1)
                                        {
                                            message = String.format(getActivity().getString(R.string.dialog_confirm_delete),
                                                                    String.format(AppSettings.getQuantityStringForLocale(getActivity(),R.plurals.plurals_file, selectedFiles.size(), AppSettings.getInstance().getLocale()), selectedFiles.size()));
                                        }
                                        else
                                        {
                                            message = String.format(getActivity().getString(R.string.dialog_confirm_delete), item.getName());
                                        }

                                        builder.setMessage(message);
                                        builder.setPositiveButton(getActivity().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                // The background delete starts before the selection
                                                // is cleared; the task works on the list it was
                                                // given.
                                                deleteFiles(selectedFiles);
                                                mCheckedFiles.removeAll(selectedFiles);
                                            }
                                        });
                                        builder.setNegativeButton(getActivity().getString(R.string.dialog_button_no), null);
                                    }

                                    builder.show();
                                }
                                else if(optionId == actionCompressFile)
                                {
                                    // A one-time warning with a "don't show again" check box
                                    // precedes compression; unchecking that box keeps the warning
                                    // for next time.
                                    if(AppSettings.getInstance().mFileBrowserShowWarningCompress)
                                    {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_checkbox, null);
                                        final TextView messageTextView = view.findViewById(R.id.textViewMessage);
                                        final CheckBox dontShowAgainCheckBox = view.findViewById(R.id.checkboxDontShowAgain);

                                        messageTextView.setText(R.string.dialog_compress_warning);
                                        builder.setView(view);

                                        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                AppSettings.getInstance().mFileBrowserShowWarningCompress = !dontShowAgainCheckBox.isChecked();

                                                compressFiles(selectedFiles);
                                            }
                                        });
                                        builder.show();
                                    }
                                    else
                                    {
                                        compressFiles(selectedFiles);
                                    }
                                }
                            }
                        });
                        builder.show();
                    }
                    return true;
                }
            });
        }

        // Cancel in dialog mode reports a single null value to the listener and closes the dialog;
        // in activity mode it just finishes the activity.
        final Button buttonCancel = mView.findViewById(R.id.buttonCancel);
        if(buttonCancel != null)
        {
            buttonCancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if(isDialog())
                    {
                        ArrayList<String> list = new ArrayList<>();
                        list.add(null);
                        mOnCompleteListener.onFileBrowserBaseComplete(list, mBundle);

                        if(getDialog() != null && getDialog().isShowing())
                        {
                            // The dialog is dismissed allowing state loss only while resumed, and
                            // an IllegalArgumentException from dismissing is ignored.
                            if(isResumed())
                            {
                                try
                                {
                                    dismissAllowingStateLoss();
                                }
                                catch(IllegalArgumentException e)
                                {

                                }
                            }
                        }
                    }
                    else
                    {
                        getActivity().finish();
                    }
                }
            });
        }

        // Open returns the checked files when there are any and this is not a directory picker; a
        // directory picker returns the current directory; with neither, a toast says nothing is
        // selected.
        final Button buttonOpen = mView.findViewById(R.id.buttonOpen);
        if(buttonOpen != null)
        {
            buttonOpen.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if(mCheckedFiles.size() > 0 && !isDialogDirectory())
                    {
                        if(isDialog())
                        {
                            // Dialog mode passes the live mCheckedFiles list to the listener
                            // rather than a copy.
                            mOnCompleteListener.onFileBrowserBaseComplete(mCheckedFiles, mBundle);
                            dismiss();
                        }
                        else
                        {
                            Intent resultIntent = new Intent();
                            resultIntent.putStringArrayListExtra("EXTRA_FILE_PATHS", mCheckedFiles);
                            // Activity mode returns the paths and the keep-opened-files setting as
                            // extras and marks the activity as opening files.
                            resultIntent.putExtra("EXTRA_DONT_CLOSE_OPENED_FILES", AppSettings.getInstance().mFileBrowserDontCloseOpenedFiles);
                            getActivity().setResult(Activity.RESULT_OK, resultIntent);
                            getActivity().finish();

                            AppState.getInstance().mFileBrowserActivity.mOpeningFiles = true;
                        }
                    }
                    else if(getSettings().getCurrentDir() != null && isDialogDirectory())
                    {
                        // The directory picker returns exactly one path, the current directory,
                        // ignoring any checked files.
                        ArrayList<String> list = new ArrayList<>();
                        list.add(getSettings().getCurrentDir().getAbsolutePath());

                        mOnCompleteListener.onFileBrowserBaseComplete(list, mBundle);
                        dismiss();
                    }
                    else
                    {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.dialog_no_file_selected), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // In tagged, single-select file dialogs the Open button is hidden, since a single
            // click already returns the file; directory pickers relabel it as confirm.
            if(getTag() != null)
            {
                if(mMultiselection || isDialogDirectory())
                {
                    if(isDialogDirectory())
                    {
                        buttonOpen.setText(getString(R.string.file_browser_button_confirm));
                    }
                }
                else
                {
                    buttonOpen.setVisibility(View.GONE);
                }
            }
        }

        // The selected-files bar and its overflow menu appear only with multiselection and the
        // counter setting on; otherwise the bar and the divider under the path are hidden.
        if(mMultiselection && AppSettings.getInstance().mShowSelectedFilesCount)
        {
            updateSelectedFiles();

            IndexedKeyBuilder.applyRipple(mImageViewMenu);
            mImageViewMenu.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showOptionsContextMenu(v);
                }
            });
        }
        else
        {
            mRelativeLayoutSelectedFiles.setVisibility(View.GONE);
            mImageViewDirectoryPathBottomDivider.setVisibility(View.GONE);
        }

        // The dialog title depends on whether it picks a file or a directory; an untagged fragment
        // sets no title.
        if(getTag() != null)
        {
            if(isDialogFile())
            {
                getDialog().setTitle(getActivity().getString(R.string.dialog_select_file));
            }
            else if(isDialogDirectory())
            {
                getDialog().setTitle(getActivity().getString(R.string.dialog_select_directory));
            }
        }

        // Dialog mode uses the compact row layout, sizes both buttons from dialog dimensions and
        // gives the list a bottom margin equal to the button height so the buttons do not cover
        // the last rows.
        if(isDialog())
        {
            mItemLayoutResId = R.layout.row_file_browser_list_item_dialog;

            int bottomButtonsHeight = getResources().getDimensionPixelSize(R.dimen.dialog_button_height);
            int bottomButtonsHeightFont = getResources().getDimensionPixelSize(R.dimen.dialog_button_font_height);

            if(buttonCancel != null)
            {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) buttonCancel.getLayoutParams();
                params.height = bottomButtonsHeight;
                buttonCancel.setLayoutParams(params);
                buttonCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, bottomButtonsHeightFont);
            }

            if(buttonOpen != null)
            {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) buttonOpen.getLayoutParams();
                params.height = bottomButtonsHeight;
                buttonOpen.setLayoutParams(params);
                buttonOpen.setTextSize(TypedValue.COMPLEX_UNIT_PX, bottomButtonsHeightFont);
            }

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mListView.getLayoutParams();
            params.bottomMargin = bottomButtonsHeight;
            mListView.setLayoutParams(params);
        }
        else
        {
            // Full-screen mode uses the standard row layout and keeps the layout's own button
            // sizing.
            mItemLayoutResId = R.layout.row_file_browser_list_item;
        }

        return mView;
    }

    /**
     * Resumes work that stopped for missing storage access. Tree-picker results (1008 to 1014)
     * persist the granted tree and retry through it; all-files-access results (1017 to 1023) retry
     * with plain file access. Each retry reads the pending state the failed operation left in this
     * fragment's fields.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        DocumentFile documentFile;
        Uri docTreeUri;
        int uriFlags;

        // Tree results count only when the user confirmed and returned a URI; cancelling leaves
        // the pending work untouched.
        if((requestCode == 1008 || requestCode == 1009 || requestCode == 1011 || requestCode == 1012 || requestCode == 1013 || requestCode == 1014) && data != null && resultCode == Activity.RESULT_OK)
        {
            docTreeUri = data.getData();

            if(docTreeUri != null)
            {
                uriFlags = data.getFlags();
                // Only the read and write grant bits may be persisted, so the returned flags are
                // masked to those before takePersistableUriPermission, which lets later writes
                // reuse the grant.
                uriFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                getActivity().getContentResolver().takePersistableUriPermission(docTreeUri, uriFlags);

                // Directory creation is retried inside the granted tree, then the list is refilled
                // without a new write check.
                if(requestCode == 1009)
                {
                    if(mCreateDir != null)
                    {
                        FileSystem.createDocumentFileDir(getActivity(), docTreeUri, mCreateDir);
                        fillDontCheckWrite();
                    }
                }
                else if(requestCode == 1011)
                {
                    if(mRenameFileOriginal != null && mRenameFileNew != null)
                    {
                        // The rename is retried through the document tree; references and list
                        // change only if it succeeds.
                        boolean completed = FileSystem.renameFile(getActivity(), docTreeUri, mRenameFileOriginal, mRenameFileNew);
                        if(completed)
                        {
                            updateFile(mRenameFileOriginal, mRenameFileNew);
                            fillDontCheckWrite();
                        }
                    }
                }
                else if(requestCode == 1012)
                {
                    // A new delete task receives exactly the files left in mDeleteFiles, that is
                    // the one that failed and those after it.
                    ArrayList<String> filePaths = new ArrayList<>();

                    for(File file : mDeleteFiles)
                    {
                        filePaths.add(file.getAbsolutePath());
                    }

                    deleteFiles(filePaths);
                }
                else if(requestCode == 1013)
                {
                    // Iterates over a copy because each compressFiles call starts a task that may
                    // change mCompressFiles.
                    ArrayList<File> compressFiles = new ArrayList<>(mCompressFiles);

                    for(final File compressFile : compressFiles)
                    {
                        DocumentFile createdDocumentFileDir = FileSystem.createDocumentFileDir(getActivity(), docTreeUri, compressFile.getParentFile());
                        if(createdDocumentFileDir != null)
                        {
                            // A destination document named by getNameForCompressedFile is created
                            // in the granted tree, and a one-path task compresses into it.
                            documentFile = createdDocumentFileDir.createFile("", FileSystem.getNameForCompressedFile(compressFile.getName()));
                            ArrayList<String> filePath = new ArrayList<>();
                            filePath.add(compressFile.getAbsolutePath());
                            compressFiles(filePath, documentFile);
                        }
                    }
                }
                else if(requestCode == 1014)
                {
                    // With no copied files the cut files are pasted
                    boolean cutMode = (mCopyFiles.size() == 0);
                    // Each remaining clipboard file gets its own stream-mode paste task writing
                    // into a new document in the granted tree.
                    ArrayList<File> filesToCopy = cutMode ? mCutFiles : mCopyFiles;

                    File dstFile;
                    String dstFileName;

                    if(getSettings().getCurrentDir() != null)
                    {
                        for(File file : filesToCopy)
                        {
                            // The destination name is resolved the same way as in the direct paste
                            // so a retry picks the same naming.
                            dstFileName = FileSystem.getResolvedDuplicationName(getSettings().getCurrentDir().getAbsolutePath(), file.getName());
                            dstFile = new File(getSettings().getCurrentDir().getAbsolutePath(), dstFileName);

                            DocumentFile createdDocumentFileDir = FileSystem.createDocumentFileDir(getActivity(), docTreeUri, dstFile.getParentFile());
                            if(createdDocumentFileDir != null)
                            {
                                DocumentFile documentFileDst = createdDocumentFileDir.createFile("", dstFile.getName());

                                try
                                {
                                    OutputStream outputStream = getActivity().getContentResolver().openOutputStream(documentFileDst.getUri());

                                    // Stream-mode tasks are started in a loop and each replaces
                                    // mPasteFilesTask, so onDestroyView can cancel only the last
                                    // one.
                                    // In cut mode the task deletes the source after its copy.
                                    pasteFiles(new FileInputStream(file), outputStream, cutMode ? file : null);
                                }
                                catch(Exception ignore)
                                {

                                }
                            }
                        }
                    }

                    // The clipboard is emptied once all retries have been started, whatever their
                    // outcome.
                    filesToCopy.clear();
                }
                else
                {
                    fillDontCheckWrite();
                }
            }
        }
        else if((requestCode == 1017 || requestCode == 1018 || requestCode == 1020 || requestCode == 1021 || requestCode == 1022 || requestCode == 1023) && (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) && Build.VERSION.SDK_INT >= 30)
        {
            // All-files-access results are handled on SDK 30 and above whether the user confirmed
            // or cancelled the settings screen; each branch simply retries with plain file access.
            if(requestCode == 1018)
            {
                if(mCreateDir != null)
                {
                    FileSystem.mkDirs(getActivity(), mCreateDir);
                    fillDontCheckWrite();
                }
            }
            else if(requestCode == 1020)
            {
                if(mRenameFileOriginal != null && mRenameFileNew != null)
                {
                    // The rename is retried directly, and if it succeeds updateFile moves the
                    // stored references to the new path.
                    if(FileSystem.renameFile(getActivity(), mRenameFileOriginal, mRenameFileNew))
                    {
                        updateFile(mRenameFileOriginal, mRenameFileNew);
                    }
                    fillDontCheckWrite();
                }
            }
            else if(requestCode == 1021)
            {
                // As with tree grants, a new delete task handles exactly the files left in
                // mDeleteFiles.
                ArrayList<String> filePaths = new ArrayList<>();

                for(File file : mDeleteFiles)
                {
                    filePaths.add(file.getAbsolutePath());
                }

                deleteFiles(filePaths);
            }
            else if(requestCode == 1022)
            {
                // Each pending file is compressed by its own single-path task, in place next to
                // its source.
                ArrayList<File> compressFiles = new ArrayList<>(mCompressFiles);

                ArrayList<String> filePath;
                for(final File compressFile : compressFiles)
                {
                    filePath = new ArrayList<>();
                    filePath.add(compressFile.getAbsolutePath());
                    compressFiles(filePath);
                }
            }
            else if(requestCode == 1023)
            {
                // With no copied files the cut files are pasted
                boolean cutMode = (mCopyFiles.size() == 0);
                // Each remaining clipboard file is opened for writing at its resolved destination,
                // and files that still cannot be opened are skipped.
                ArrayList<File> filesToCopy = cutMode ? mCutFiles : mCopyFiles;

                File dstFile;
                String dstFileName;

                if(getSettings().getCurrentDir() != null)
                {
                    for(File file : filesToCopy)
                    {
                        dstFileName = FileSystem.getResolvedDuplicationName(getSettings().getCurrentDir().getAbsolutePath(), file.getName());
                        dstFile = new File(getSettings().getCurrentDir().getAbsolutePath(), dstFileName);

                        FileOutputStream outputStream = null;
                        try
                        {
                            outputStream = new FileOutputStream(dstFile);
                        }
                        catch(Exception ignore)
                        {

                        }

                        if(outputStream != null)
                        {
                            try
                            {
                                // Stream mode copies each pair in its own task; in cut mode the
                                // task deletes the source after its copy.
                                pasteFiles(new FileInputStream(file), outputStream, cutMode ? file : null);
                            }
                            catch(FileNotFoundException ignore)
                            {

                            }
                        }
                    }
                }

                // The clipboard is cleared after the retries are started.
                filesToCopy.clear();
            }
            else if(Environment.isExternalStorageManager())
            {
                // Other codes, such as 1017, only refill, and only once all-files access is in
                // fact granted.
                fillDontCheckWrite();
            }
        }
    }

    /**
     * Dropping the listener after detach stops the fragment from holding the old activity.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        mOnCompleteListener = null;
    }

    /**
     * All running tasks are cancelled with interruption when the view goes away; the tasks also
     * check isAdded and the activity state before touching the UI.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        if(mDeleteFilesTask != null)
        {
            mDeleteFilesTask.cancel(true);
        }
        if(mCompressFilesTask != null)
        {
            mCompressFilesTask.cancel(true);
        }
        if(mPasteFilesTask != null)
        {
            mPasteFilesTask.cancel(true);
        }
        if(mSearchFilesTask != null)
        {
            mSearchFilesTask.cancel(true);
        }
    }

    /**
     * Arguments are copied first and then overwritten with the current filter type, multiselection
     * and highlight path; the home directory is saved only through that copied arguments bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(getArguments() != null)
        {
            outState.putAll(getArguments());
        }

        // The ordinal is stored, matching how onCreateView reads the filter type back.
        outState.putInt(ARG_FILTER_TYPE, mFilterType.ordinal());
        outState.putBoolean(ARG_MULTISELECTION, mMultiselection);
        outState.putString(ARG_SHOW_FILE_PATH, mShowFilePath);
    }

    /**
     * Row click handler. In multiselect mode it toggles the file's checked state and rebuilds the
     * row with the matching icon, or removes the row when the file is gone. In single-select mode
     * it returns the path straight away.
     */
    public void onFileClick(ListItemFile listItemFile)
    {
        if(listItemFile != null && listItemFile.getDescription() != null)
        {
            int position;

            if(mMultiselection)
            {
                File file = new File(listItemFile.getDescription());

                if(file.exists())
                {
                    if(!mCheckedFiles.contains(listItemFile.getDescription()))
                    {
                        mCheckedFiles.add(listItemFile.getDescription());
                        // The row is located by the clicked item itself, so setItem replaces
                        // exactly that row with the rebuilt checked version.
                        position = mAdapter.getPosition(listItemFile);
                        mAdapter.setItem(position, getListItem(file));
                        mSelectedFilesInCurrentDir++;
                    }
                    else
                    {
                        mCheckedFiles.remove(listItemFile.getDescription());
                        position = mAdapter.getPosition(listItemFile);
                        mAdapter.setItem(position, getListItem(file));
                        mSelectedFilesInCurrentDir--;
                    }

                    updateSelectedFiles();
                }
                else
                {
                    // A file that vanished is removed from the list, leaving the counters and
                    // selection unchanged.
                    mAdapter.remove(listItemFile);
                }

                mAdapter.notifyDataSetChanged();
            }
            else
            {
                ArrayList<String> files = new ArrayList<>();
                files.add(listItemFile.getDescription());

                if(isDialog())
                {
                    // A directory picker ignores single file clicks; file dialogs report the one
                    // path and close.
                    if(!isDialogDirectory())
                    {
                        mOnCompleteListener.onFileBrowserBaseComplete(files, mBundle);
                        dismiss();
                    }
                }
                else
                {
                    // Activity mode finishes with the single path in EXTRA_FILE_PATHS and no
                    // keep-opened flag, unlike the Open button.
                    Intent resultIntent = new Intent();
                    resultIntent.putStringArrayListExtra("EXTRA_FILE_PATHS", files);
                    getActivity().setResult(Activity.RESULT_OK, resultIntent);
                    getActivity().finish();

                    AppState.getInstance().mFileBrowserActivity.mOpeningFiles = true;
                }
            }
        }
    }

}
