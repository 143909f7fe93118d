/*
 * Shows a two-row list of the track/route start and end marker icons and lets the user replace
 * either one with a file from the filesystem or an icon from the built-in library, or reset it to
 * default. Tapping a row opens an options dialog, and the first two options open a picker dialog
 * fragment tagged with the row's internal name. The chosen value returns through the two
 * OnComplete callbacks into setMarkerIcon. Every change writes the shared AppSettings icon field,
 * drops a cached bitmap, rebuilds the list with fill, and raises the icons-changed and
 * redraw-markers flags in AppState. Settings and state are saved on every pause.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.adapter.ListItemArrayAdapter;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserFilterType;
import com.velsarel.android.app.gpxviewer.fragment.FileBrowserBaseFragment;
import com.velsarel.android.app.gpxviewer.fragment.FileBrowserFragment;
import com.velsarel.android.app.gpxviewer.fragment.ImageBrowserBaseFragment;
import com.velsarel.android.app.gpxviewer.fragment.LibraryMarkerIconsFragment;
import com.velsarel.android.app.gpxviewer.model.ListItem;
import com.velsarel.android.app.gpxviewer.model.ListItemWithIcon;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.io.File;
import java.util.ArrayList;

import androidx.appcompat.app.AlertDialog;
import androidx.activity.OnBackPressedCallback;
import unnamed.FragmentTransactionHelper;

public class TrackIconsActivity extends AppCompatActivity implements FileBrowserBaseFragment.OnCompleteListener, ImageBrowserBaseFragment.OnCompleteListener
{
    private static final String HELP_LINK = "https://docs.maker.example/viewer/doku.php?id=docs:settings_track_route_start_end_icons";

    private RelativeLayout mRelativeLayoutTrackIcons = null;

    private Toolbar mToolbarActionbar = null;

    private ListView mListView = null;

    private ListItemArrayAdapter mAdapter = null;

    /**
     * Rows are read back through mAdapter, so it must be the adapter most recently built by fill;
     * position 0 is always the start row and 1 the end row, in the order fill adds them.
     */
    private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            final ListItemWithIcon item = (ListItemWithIcon)mAdapter.getItem(position);
            final CharSequence[] items = {
                getString(R.string.start_end_icons_menu_choose_from_filesystem),
                getString(R.string.start_end_icons_menu_choose_from_library),
                getString(R.string.start_end_icons_menu_reset_to_default_icon),
            };
            TrackIconsActivity act = TrackIconsActivity.this;
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(act);
            dialogBuilder.setTitle(getString(R.string.dialog_options));
            dialogBuilder.setItems(items, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int item2)
                {
                    // The index matches the order of the items array above: 0 is filesystem, 1 is
                    // library and 2 is reset.
                    if (item2 == 0)
                    {
                        editIcon(act, item.getInternalName(), true);
                    }

                    else if (item2 == 1)
                    {
                        editIcon(act, item.getInternalName(), false);
                    }

                    else if (item2 == 2)
                    {
                        // Remove the cached bitmap of the icon
                        AppState.getInstance().mCaching.mCachedBitmaps.remove(item.getDescription());

                        // The cache entry removed above is keyed by the row's description, which
                        // fill sets to the stored path for file icons, the same key setMarkerIcon
                        // removes. Any internal name other than "start" resets the end icon.
                        if (item.getInternalName().equals("start"))
                        {
                            // Set the start marker icon back to the default icon
                            AppSettings.getInstance().mStartMarkerIcon = "default";
                        }

                        else
                        {
                            // Set the end marker icon back to the default icon
                            AppSettings.getInstance().mEndMarkerIcon = "default";
                        }

                        // Refresh the list view
                        refill(act);

                        // Mark the icons as changed so that the markers get redrawn
                        AppState.getInstance().mTrackIconsActivity.mIconsChanged = true;

                        AppState.getInstance().mMainActivity.mRedrawMarkers = true;
                    }
                }
            });

            dialogBuilder.show();
        }
    };

    /**
     * These static wrappers let code holding only an activity reference reach the private adapter,
     * editSymbol and fill.
     */
    public static ListItemArrayAdapter getAdapter(TrackIconsActivity act)
    {
        return act.mAdapter;
    }

    /**
     * A true chooseFromFilesystem opens the file browser; false opens the icon library.
     */
    public static void editIcon(TrackIconsActivity act, String startEndIconName, boolean chooseFromFilesystem)
    {
        act.editSymbol(startEndIconName, chooseFromFilesystem);
    }

    /**
     * Opens one of two picker dialogs for the icon named by startEndIconName, where "start" means
     * the start icon and any other value means the end icon. An existing fragment tagged
     * TAG_DIALOG_FILE is looked up first so that a second file browser is not stacked on it. Both
     * dialogs receive the name under ARG_START_END_ICON_NAME. setMarkerIcon later reads that same
     * key from the completion Bundle to decide which setting to write.
     */
    private void editSymbol(String startEndIconName, boolean chooseFromFilesystem)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = FragmentTransactionHelper.beginTransaction(fragmentManager, fragmentManager);

        // Remove any existing dialogs of same type to avoid duplicates
        Fragment prev = getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_FILE");

        if (prev != null)
        {
            transaction.remove(prev);
        }

        transaction.addToBackStack(null);

        if (chooseFromFilesystem)
        {
            FileBrowserFragment dialogFragment = new FileBrowserFragment();

            String currentDirPath = null;

            // Start in the current marker icon directory
            if (startEndIconName.equals("start"))
            {
                currentDirPath = AppSettings.getInstance().mStartMarkerIcon;
            }

            else
            {
                currentDirPath = AppSettings.getInstance().mEndMarkerIcon;
            }

            // "default" refers to the built-in icon, so there is no folder to open. For a stored
            // path such as /sdcard/icons/flag.png, the browser starts in /sdcard/icons.
            if (!currentDirPath.equals("default"))
            {
                File currentDir = new File(currentDirPath);

                // A bare resource name picked from the library has no parent, so the browser's
                // directory is left unchanged.
                if (currentDir.getParent() != null)
                {
                    AppState.getInstance().mFileBrowserFragment.setCurrentDir(FileBrowserFilterType.MARKER_IMAGES, currentDir.getParent());
                }
            }

            Bundle args = new Bundle();
            args.putString("ARG_START_END_ICON_NAME", startEndIconName);
            args.putInt("ARG_FILTER_TYPE", FileBrowserFilterType.MARKER_IMAGES.ordinal());
            // Only single selection is requested, which matches setMarkerIcon reading just the
            // first selected item.
            args.putBoolean("ARG_MULTISELECTION", false);
            dialogFragment.setArguments(args);
            dialogFragment.setRetainInstance(true);
            dialogFragment.show(transaction, "TAG_DIALOG_FILE");
        }

        else
        {
            LibraryMarkerIconsFragment dialogFragment = new LibraryMarkerIconsFragment();

            String iconName = null;

            if (startEndIconName.equals("start"))
            {
                iconName = AppSettings.getInstance().mStartMarkerIcon;
            }

            else
            {
                iconName = AppSettings.getInstance().mEndMarkerIcon;
            }

            Bundle args = new Bundle();
            args.putString("ARG_START_END_ICON_NAME", startEndIconName);
            // The current value is passed as the highlighted icon. It may be "default", a resource
            // name or a file path.
            args.putString("ARG_HIGHLIGHTED_LIBRARY_MARKER_ICON", iconName);
            dialogFragment.setArguments(args);
            dialogFragment.show(transaction, "TAG_DIALOG_LIBRARY_MARKER_ICON");
        }
    }

    public static void refill(TrackIconsActivity act)
    {
        act.fill();
    }

    /**
     * Builds exactly two rows, start then end. Each row carries an internal name, a localized
     * title, a description and the icon drawable, and the list view's adapter is replaced with
     * them. Each icon is resolved in order. First the stored value is decoded as a file. If that
     * fails, it is looked up as a drawable resource name, and the resource entry name becomes the
     * description. If no such resource exists, a fixed fallback drawable is shown and the
     * description keeps the stored value.
     */
    private void fill()
    {
        ArrayList<ListItem> listItems = new ArrayList< >();

        // Start icon
        String markerIcon = AppSettings.getInstance().mStartMarkerIcon;
        String markerIconName = markerIcon.equals("default") ? getString(R.string.other_default) : markerIcon;
        // decodeFile returns null for a missing or undecodable file and for a plain resource name,
        // which sends control to the resource lookup below.
        Bitmap markerBitmap = BitmapFactory.decodeFile(markerIcon);

        if (markerBitmap == null)
        {
            // It is not an absolute filesystem path, so it should be a resource name, try to get the image from predefined marker icons
            int resId = Util.getDrawableId(this, markerIcon);

            if (resId != 0)
            {
                markerBitmap = BitmapFactory.decodeResource(getResources(), resId);
                markerIconName = getResources().getResourceEntryName(resId);
            }

            else
            {
                // In case of faulty custom image, the image could not be found
                markerBitmap = BitmapFactory.decodeResource(getResources(), 2131231386);
            }
        }

        // The description passed here is the key the reset option later removes from the bitmap
        // cache.
        listItems.add(new ListItemWithIcon(null, this, "start", getString(R.string.other_track_route_start), markerIconName, new BitmapDrawable(getResources(), markerBitmap)));

        // End icon
        markerIcon = AppSettings.getInstance().mEndMarkerIcon;
        markerIconName = markerIcon.equals("default") ? getString(R.string.other_default) : markerIcon;
        // The end icon is resolved with the same three steps as the start icon.
        markerBitmap = BitmapFactory.decodeFile(markerIcon);

        if (markerBitmap == null)
        {
            // It is not an absolute filesystem path, so it should be a resource name, try to get the image from predefined marker icons
            int resId = Util.getDrawableId(this, markerIcon);

            if (resId != 0)
            {
                markerBitmap = BitmapFactory.decodeResource(getResources(), resId);
                markerIconName = getResources().getResourceEntryName(resId);
            }

            else
            {
                // In case of faulty custom image, the image could not be found
                markerBitmap = BitmapFactory.decodeResource(getResources(), 2131231386);
            }
        }

        listItems.add(new ListItemWithIcon(null, this, "end", getString(R.string.other_track_route_end), markerIconName, new BitmapDrawable(getResources(), markerBitmap)));

        // A fresh adapter is created on every call, so the click listener always sees the current
        // settings.
        mAdapter = new ListItemArrayAdapter(this, listItems);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Applies the selected value to whichever icon the dialog was opened for. A missing name in
     * args, or any name other than "start", writes the end icon. A null first entry changes
     * nothing. Any cached bitmap keyed by the new value is dropped before the list is rebuilt.
     */
    private void setMarkerIcon(ArrayList<String> selectedItems, Bundle args)
    {
        String startEndIconName = args.getString("ARG_START_END_ICON_NAME");

        // Both callers check size() > 0 first, so get(0) always has an element here.
        String selectedItem = selectedItems.get(0);

        if (selectedItem != null)
        {
            // Remove the cached bitmap of the icon
            AppState.getInstance().mCaching.mCachedBitmaps.remove(selectedItem);

            if (startEndIconName != null && startEndIconName.equals("start"))
            {
                AppSettings.getInstance().mStartMarkerIcon = selectedItem;
            }

            else
            {
                AppSettings.getInstance().mEndMarkerIcon = selectedItem;
            }

            // Refresh the list view
            fill();

            // Mark the icons as changed so that the markers get redrawn
            AppState.getInstance().mTrackIconsActivity.mIconsChanged = true;

            AppState.getInstance().mMainActivity.mRedrawMarkers = true;
        }
    }

    @Override
    public void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);

        // The language is applied to this activity once the base context has been attached.
        MainApplication.setLanguage(this, base);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so that the inflated layout uses it.
        setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));
        setContentView(R.layout.activity_track_icons);

        // Called when user uses the "Back" softbutton on the Android phone
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true)
        {
            @Override
            public void handleOnBackPressed()
            {
                finish();
            }
        });

        mRelativeLayoutTrackIcons = findViewById(R.id.relativeLayoutTrackIcons);

        if (mRelativeLayoutTrackIcons != null)
        {
            // Window insets are applied only on API level 35 and above.
            if (Build.VERSION.SDK_INT >= 35)
            {
                Util.setWindowInsets(mRelativeLayoutTrackIcons);
            }
        }

        mToolbarActionbar = findViewById(R.id.toolbarActionbar);
        setSupportActionBar(mToolbarActionbar);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Util.refreshAppCompatActivityLabel(this);

        // mListView must be found before fill runs, because fill sets the adapter on it.
        mListView = findViewById(android.R.id.list);
        mListView.setOnItemClickListener(mOnClickListener);

        fill();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.track_icons, menu);

        MenuItem menuItem = menu.findItem(R.id.menu_help);

        if (menuItem != null)
        {
            Drawable icon = getDrawable(R.drawable.menu_help_padding);

            if (icon != null)
            {
                // The drawable is mutated before tinting so the color filter does not carry over
                // to other uses of the same drawable resource.
                icon.mutate();

                Util.setColorFilter(icon, AppSettings.getInstance().getColor(R.attr.default_text_primary));

                menuItem.setIcon(icon);
            }
        }

        return true;
    }

    @Override
    public void onFileBrowserBaseComplete(ArrayList<String> selectedItems, Bundle args)
    {
        // An empty selection or missing args is ignored. This check is what guarantees
        // setMarkerIcon a first element and a Bundle to read.
        if (selectedItems.size() > 0 && args != null)
        {
            setMarkerIcon(selectedItems, args);
        }
    }

    @Override
    public void onImageBrowserBaseComplete(ArrayList<String> selectedItems, Bundle args)
    {
        // The library picker's result takes the same path as a file-browser result.
        if (selectedItems.size() > 0 && args != null)
        {
            setMarkerIcon(selectedItems, args);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            finish();
        }

        else if (id == R.id.menu_help)
        {
            Util.openInternetBrowser(this, HELP_LINK, 0);
        }

        else
        {
            // Only unhandled ids reach the superclass; home and help both return true.
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Saving on each pause makes icon changes persist even if the process is later ended without a
     * normal exit.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        AppState.getInstance().saveState();
        AppSettings.getInstance().saveSettings(null);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Util.setWindowMode(this);
    }
}
