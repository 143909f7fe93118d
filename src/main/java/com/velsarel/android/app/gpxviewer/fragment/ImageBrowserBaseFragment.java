/*
 * Base for image pickers that run either as a dialog or inside an activity. mView and mAdapter
 * start null and must be set before initViews is called and before rows can be tapped. The result
 * is delivered through OnCompleteListener, taken from the host activity in onAttach and cleared in
 * onDetach, together with mBundle. Tapping a row sends a one-element list holding the item's
 * internal name. Cancel sends a one-element list holding null when shown as a dialog, and
 * otherwise just finishes the activity.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.adapter.ListItemArrayAdapter;
import com.velsarel.android.app.gpxviewer.model.ListItemWithIcon;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.util.ArrayList;

/**
 * Zakladna triedy pre browsre obrazkov
 */
public abstract class ImageBrowserBaseFragment extends BitmapCacheDialogFragment
{
	/** Komponenty */
	protected View mView = null;

	/** Items */
	protected ListItemArrayAdapter mAdapter = null;
	
	/** Bundle */
	protected Bundle mBundle = null;

	/** Listenery */
	protected OnCompleteListener mOnCompleteListener = null;

	/** Metody **/

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		if (context instanceof Activity)
		{
			Activity activity = (Activity) context;

			try 
			{
				// A host without OnCompleteListener leaves this null.
				mOnCompleteListener = (OnCompleteListener) activity;
			}
			catch (ClassCastException e) 
			{
				mOnCompleteListener = null;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// After recreation the saved-state bundle is used instead of the original arguments, and
		// whichever was chosen is handed back with every result.
		mBundle = (savedInstanceState == null) ? getArguments() : savedInstanceState;
	}
	
	/**
	 * Inicializacia komponentov
	 */
	public void initViews()
	{
		int bottomHeight = getBottomHeight();
		int bottomFontHeight = getBottomFontHeight();

		Button buttonCancel = (Button)mView.findViewById(R.id.buttonCancel);

		buttonCancel.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Ak je to dialog
				if (isDialog())
				{
					// The single null entry is how the listener tells a cancel apart from a pick.
					ArrayList<String> images = new ArrayList<>();
					images.add(null);
					
					mOnCompleteListener.onImageBrowserBaseComplete(images, mBundle);
					dismiss();
				}
				else
				{
					// Outside a dialog, cancelling finishes the activity and no callback is sent.
					getActivity().finish();
				}
			}
		});

		Button buttonOpen = (Button)mView.findViewById(R.id.buttonOpen);
		// There is no Open button; picking happens by tapping a row through mOnClickListener.
		buttonOpen.setVisibility(View.GONE);

		if (getDialog() != null)
		{
			getDialog().setTitle(getActivity().getString(R.string.dialog_select_file));
		}

		// The cast needs the Cancel button's parent to be a LinearLayout; only the height is
		// changed, to the value from getBottomHeight.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)buttonCancel.getLayoutParams();
		layoutParams.height = bottomHeight;
		buttonCancel.setLayoutParams(layoutParams);
		// The size is given in pixels because getBottomFontHeight has already converted it from
		// dp.
		buttonCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, bottomFontHeight);
	}

	@Override
	public void onDetach() 
	{
		super.onDetach();

		mOnCompleteListener = null;
	}

	/**
	 * Ziskanie vysky tlacidla
	 * @return  Vysky tlacidla
	 */
	public int getBottomHeight()
	{
		// 35 dp is converted to pixels using the current display density; subclasses may override
		// this to change the button height.
		return Util.dpToPx(getResources().getDisplayMetrics(), 35);
	}

	/**
	 * Ziskanie vysky fontu tlacidla
	 * @return  Vysky fontu tlacidla
	 */
	public int getBottomFontHeight()
	{
		// The button text size, 11 dp converted to pixels; it can be overridden like the height.
		return Util.dpToPx(getResources().getDisplayMetrics(), 11);
	}
	
	/** 
	 * Listener pre upravu pri volani dokoncenia pre aktivitu
	 */
	public interface OnCompleteListener
	{
		/**
		 * Udalost sa vykona pri vybere polozky alebo pri kliknuti na Cancel
		 * @param images  Zoznam nazvov obrazkov. Zoznam obsahuje null, ak sa klikol Cancel 
		 * @param bundle  Bundle
		 */
		public void onImageBrowserBaseComplete(ArrayList<String> images, Bundle bundle);
	}
	
	/** Listener pre kliknutie na polozku */
	protected AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() 
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			ArrayList<String> images = new ArrayList<>();
			ListItemWithIcon listItemWithIcon = (ListItemWithIcon) mAdapter.getItem(position);
			
			// Only the tapped item's internal name is sent, so the list always holds exactly one
			// entry.
			images.add(listItemWithIcon.getInternalName());
					
			// The callback runs before dismiss, so the listener receives the result while the
			// dialog is still attached.
			mOnCompleteListener.onImageBrowserBaseComplete(images, mBundle);
			dismiss();
		}
	};
}
