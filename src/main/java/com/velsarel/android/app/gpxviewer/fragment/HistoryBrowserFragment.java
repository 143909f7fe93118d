/*
 * Lists previously opened track files grouped under day headers, reusing the base file browser
 * with its top bar and selection panel hidden. fill reads the history map from AppSettings under a
 * lock and skips files that no longer exist. It adds a header whenever an entry's day differs from
 * the previous kept entry, then installs a new adapter and clears the AppState reload flag. The
 * scroll position is kept in AppState: it is saved in onDestroyView and restored after fill(true),
 * which runs from onViewCreated. onResume refills only when the view exists and a reload has been
 * requested.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.adapter.ListItemArrayAdapter;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserFilterType;
import com.velsarel.android.app.gpxviewer.enumeration.ListItemType;
import com.velsarel.android.app.gpxviewer.model.ListItem;
import com.velsarel.android.app.gpxviewer.model.ListItemFile;
import com.velsarel.android.app.gpxviewer.model.ListItemHeader;
import com.velsarel.android.app.gpxviewer.model.ScrollbarPosition;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.Unit;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Zoznam historie
 */
public class HistoryBrowserFragment extends FileBrowserBaseFragment 
{
	/** Metody **/

	@Override
	public void fill(final OnFillListener onFillListener)
	{
		final OnFillListener fillListener = onFillListener;

		if (fillListener != null)
			fillListener.onStart();

		ArrayList<ListItem> listItems = new ArrayList<ListItem>();
		// Today and yesterday go through the same Unit.removeTime as each entry's date below, so
		// the header checks compare values produced the same way.
		Date today = Unit.removeTime(new Date(System.currentTimeMillis()));
		Date yesterday = Unit.removeTime(Unit.getYesterday());

		// The settings singleton is locked while the keys are copied and their timestamps are
		// read, so both come from one consistent map.
		synchronized (AppSettings.getInstance())
		{
			// The keys are file paths, copied into a list so they can be walked by index; looping
			// from the last key to the first shows entries in reverse key order.
			ArrayList<String> files = new ArrayList<>(AppSettings.getInstance().mHistoryFiles.keySet());
			Date dateLast = null;
			String groupName = null;

			// Cyklus pre zobrazenie suborov zo zoznamu
			for (int index = files.size()-1; index >= 0; index--)
			{
				String path = files.get(index);
				Long lastModified = AppSettings.getInstance().mHistoryFiles.get(files.get(index));

				// A file missing from disk is skipped before any header logic, so a day whose
				// files are all gone gets no header.
				File file = new File(path);

				// Ak subor existuje
				if (file.exists())
				{
					Date dateNew = Unit.removeTime(new Date(lastModified));

					// Ak je potrebne vytvorit novu hlavicku
					if ((dateLast == null) || (dateLast.compareTo(dateNew) != 0))
					{
						// Ziskanie nazvu hlavicky
						if (dateNew.compareTo(today) == 0)
							groupName = getActivity().getString(R.string.file_browser_today);
						else if (dateNew.compareTo(yesterday) == 0)
							groupName = getActivity().getString(R.string.file_browser_yesterday);
						else
							groupName = Unit.formatTimeOnlyDate(getActivity(), dateNew);

						// Vytvorenie hlavicky
						ListItemHeader listItemHeader = new ListItemHeader(groupName, 0, R.layout.row_file_browser_list_header);

						listItems.add(listItemHeader);

						dateLast = dateNew;
					}

					// Vytvorenie listitemu
					ListItemFile listItem = getListItem(file);

					// The header is added before this check, so a header can appear with no file
					// row beneath it.
					if (listItem != null)
						listItems.add(listItem);						
				}
			}
		}

		// A new adapter replaces the whole list on every fill, which moves the list back to the
		// top; fill(true) therefore restores the saved position in onEnd.
		mAdapter = new ListItemArrayAdapter(getActivity(), listItems);

		mListView.setAdapter(mAdapter);

		// Reset priznaku pre aktualizaciu
		AppState.getInstance().mHistoryBrowserFragment.mNeedsReload = false;

		if (fillListener != null)
			fillListener.onEnd();
	}

	@Override
	public void fill()
	{
		fill(false);
	}

	@Override
	public void fill(boolean scrollToFirstVisibleItem)
	{
		// true wraps the fill with a listener that restores the saved scroll position once the
		// list is filled; false fills with no listener.
		if (scrollToFirstVisibleItem)
		{
			fill(new OnFillListener()
			{
				@Override
				public void onStart() 
				{
					// Ziadna metoda
				}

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
	public void fillDontCheckWrite() 
	{
		// History has no write check, so this is a plain refill without scrolling.
		fill(false);
	}

	@Override
	public void generateDirectoryButtons(File directory, boolean fillThreadRunning) 
	{
		// Ziadna metoda			
	}

	@Override
	public void loadScrollbarPosition()
	{		
		// Ak je objekt ulozeny
		if (AppState.getInstance().mHistoryBrowserFragment.mScrollbarPosition != null)
			mListView.setSelectionFromTop(AppState.getInstance().mHistoryBrowserFragment.mScrollbarPosition.mIndex, 
					AppState.getInstance().mHistoryBrowserFragment.mScrollbarPosition.mTop);
	}

	@Override
	public void saveScrollbarPosition()
	{		
		// The first visible row index and its pixel offset are saved so a restore puts that row at
		// the same offset; with no child view the offset is 0.
		int index = mListView.getFirstVisiblePosition();
		View view = mListView.getChildAt(0);
		int top = (view != null ? view.getTop() : 0);

		AppState.getInstance().mHistoryBrowserFragment.mScrollbarPosition = new ScrollbarPosition(index, top);
	}

	@Override
	public void sort() 
	{
		// Ziadna metoda. Z historie sa nic netriedi
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// These are set before the base onCreateView runs, so they are already in place while it
		// builds the view.
		mFilterType = FileBrowserFilterType.TRACKS;
		mMultiselection = true;

		super.onCreateView(inflater, container, savedInstanceState);

		mListView.setOnItemClickListener(mOnClickListener);

		// The directory path bar, the selected-files panel and their dividers are hidden, since
		// history has no folder to show or selection summary.
		mRelativeLayoutTopBar.setVisibility(View.GONE);
		mImageViewDirectoryPathBottomDivider.setVisibility(View.GONE);
		mImageViewSelectedFilesBottomDivider.setVisibility(View.GONE);
		mRelativeLayoutSelectedFiles.setVisibility(View.GONE);

		return mView;
	}

	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();

		mViewCreated = false;

		// The position is saved after the view is destroyed, and onViewCreated reads it back when
		// the view is next built.
		saveScrollbarPosition();
	}		

	@Override
	public void onResume()
	{
		// onViewCreated sets mViewCreated after its own fill, which clears mNeedsReload, so the
		// first resume does not fill twice. Later resumes refill only if something has set the
		// flag again.
		super.onResume();

		// Ak je zobrazenie vytvorene a je potrebna aktualizacia
		if (mViewCreated && AppState.getInstance().mHistoryBrowserFragment.mNeedsReload)
			fillAndScroll();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);

		fill(true);

		mViewCreated = true;
	}

	private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() 
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			ListItem listItem = (ListItem) mAdapter.getItem(position);

			// Header rows are ignored; only file rows open a file.
			if (listItem.getViewType() == ListItemType.LIST_ITEM.ordinal())
				onFileClick((ListItemFile)listItem);
		}	
	};
}
