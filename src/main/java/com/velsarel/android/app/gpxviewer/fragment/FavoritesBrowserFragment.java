/*
 * Lists the favorite files saved in AppSettings, reusing the base file browser view with the top
 * bar and the selected-files panel hidden. fill builds list items only for paths that still exist,
 * sorts them, swaps in a new adapter and clears the shared reload flag. The scroll position is
 * saved to AppState in onDestroyView and restored after a fill when requested. onResume refills
 * only once the view exists and some other code has set the reload flag.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.velsarel.android.app.gpxviewer.adapter.ListItemArrayAdapter;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserFilterType;
import com.velsarel.android.app.gpxviewer.model.ListItem;
import com.velsarel.android.app.gpxviewer.model.ListItemFile;
import com.velsarel.android.app.gpxviewer.model.ScrollbarPosition;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

//--------------------------------------------------------------------------------------------------
// Favorites browser: displays favorite files
//
//--------------------------------------------------------------------------------------------------
public class FavoritesBrowserFragment extends FileBrowserBaseFragment
{
	//----------------------------------------------------------------------------------------------
	// On item in list click listener
	//----------------------------------------------------------------------------------------------
	private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Items in this adapter are always ListItemFile, because fill builds it only from
			// those.
			ListItemFile listItem = (ListItemFile) mAdapter.getItem(position);
			onFileClick(listItem);
		}
	};


	@Override
	public void fill()
	{
		// Both entry points fill without restoring the scroll position; no write check is done
		// here.
		fill(false);
	}

	@Override
	public void fillDontCheckWrite()
	{
		fill(false);
	}

	@Override
	public void fill(boolean loadScrollPosition)
	{
		if (loadScrollPosition)
		{
			// The position is restored in onEnd so it is applied to the new adapter, not the old
			// one.
			fill(new OnFillListener()
			{
				@Override
				public void onStart() {}

				@Override
				public void onEnd()
				{
					loadScrollbarPosition();
				}
			});
		}
		else
			fill(null);
	}

	@Override
	public void fill(final OnFillListener onFillListener)
	{
		if (onFillListener != null)
			onFillListener.onStart();

		ArrayList<String> favoriteFiles = AppSettings.getInstance().mFavoriteFiles;
		ArrayList<ListItemFile> listItems = new ArrayList<>();
		// An exception stops the loop; items already collected are still shown, and the rest are
		// dropped.
		try
		{
			for (String favoriteFile : favoriteFiles)
			{
				File file = new File(favoriteFile);
				if (file.exists())
				{
					ListItemFile listItem = getListItem(file);
					if (listItem != null)
						listItems.add(listItem);
				}
			}
		}
		catch (Exception ex)
		{
		}

		// onCreateView always sets TRACKS, so the comparator branch is the one normally used.
		if (mFilterType == FileBrowserFilterType.TRACKS)
			Collections.sort(listItems, new ListItemFile.ListItemFileComparator());
		else
			Collections.sort(listItems);

		// The adapter gets its own copy of the sorted list.
		ArrayList<ListItem> listItemsCopy = new ArrayList<>(listItems);

		mAdapter = new ListItemArrayAdapter(getActivity(), listItemsCopy);

		mListView.setAdapter(mAdapter);

		// Clearing the flag stops onResume from refilling until something sets it again.
		AppState.getInstance().mFavoritesBrowserFragment.mNeedsReload = false;

		if (onFillListener != null)
			onFillListener.onEnd();
	}

	@Override
	public void sort()
	{
	}

	@Override
	public void generateDirectoryButtons(File file, boolean animation)
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Set before the base builds the view, so the filter and multiselection are in place from
		// the start.
		mFilterType = FileBrowserFilterType.TRACKS; // always show tracks
		mMultiselection = true;

		super.onCreateView(inflater, container, savedInstanceState);

		// File list
		mListView.setOnItemClickListener(mOnClickListener);
		// Adds 15 dp of top padding, because the top bar is hidden.
		mListView.setPadding(mListView.getPaddingLeft(), Util.dpToPx(Util.getDisplayMetrics(getActivity()), 15), mListView.getPaddingRight(), mListView.getPaddingBottom());

		// Remove top bar
		mRelativeLayoutTopBar.setVisibility(View.GONE);
		mImageViewDirectoryPathBottomDivider.setVisibility(View.GONE);

		mImageViewSelectedFilesBottomDivider.setVisibility(View.GONE);
		mRelativeLayoutSelectedFiles.setVisibility(View.GONE);

		return mView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// The first fill restores any position saved by an earlier view.
		fill(true);

		// Marks the view as ready so onResume can safely refill the list.
		mViewCreated = true;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Fill files again when a reload is needed, restore scrollbar position
		if (mViewCreated && AppState.getInstance().mFavoritesBrowserFragment.mNeedsReload)
			fillAndScroll();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		mViewCreated = false;

		// Saved here so the next fill(true) can return to the same row.
		saveScrollbarPosition();
	}

	@Override
	public void loadScrollbarPosition()
	{
		// Load position of the scrollbar
		ScrollbarPosition scrollbarPosition = AppState.getInstance().mFavoritesBrowserFragment.mScrollbarPosition;
		if (scrollbarPosition != null)
			mListView.setSelectionFromTop(scrollbarPosition.mIndex, scrollbarPosition.mTop);
	}

	@Override
	public void saveScrollbarPosition()
	{
		// Save position of the scrollbar
		int index = mListView.getFirstVisiblePosition();
		int top = 0;
		View firstView = mListView.getChildAt(0);
		if (firstView != null)
			top = firstView.getTop();

		AppState.getInstance().mFavoritesBrowserFragment.mScrollbarPosition = new ScrollbarPosition(index, top);
	}
}
