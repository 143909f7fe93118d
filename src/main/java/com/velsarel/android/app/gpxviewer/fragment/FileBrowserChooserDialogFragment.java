/*
 * Shows a dialog offering two file-browser choices as a list, with a "don't show again" checkbox,
 * and reports the user's pick to the hosting activity. The activity becomes the listener in
 * onAttach if it implements FileBrowserChooserDialogListener, and it is cleared in onDetach.
 * onCreateDialog builds the view, the list adapter and the buttons. On OK, the highlighted row
 * index is stored in AppSettings, where it becomes the starting highlight the next time the
 * adapter is built, and then the listener is called. Cancel only closes the dialog.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.adapter.TwoRowsImageAdapter;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;

/**
 * Dialogove okno pre vyber prehliadaca suborov
 */
public class FileBrowserChooserDialogFragment extends DialogFragment 
{
	/** Konstanty */
	// Tag
	public static final String TAG_FILE_BROWSER_CHOOSER = "TAG_FILE_BROWSER_CHOOSER";  

	/** Listener, cez ktory okno komunikuje so svojim rodicom */
	private FileBrowserChooserDialogListener mFileBrowserChooserDialogListener = null;

	public static interface FileBrowserChooserDialogListener 
	{
		/**
		 * dontShowAgain carries the checkbox state; firstOptionSelected is true only when the
		 * highlighted row index is 0, so row 1 gives false.
		 */
		public void onFileBrowserChooserDialogPositiveClickListener(boolean dontShowAgain, boolean firstOptionSelected);
	}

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
				// A host that does not implement the interface throws ClassCastException here,
				// which leaves the listener null, so OK then stores nothing and notifies no one.
				mFileBrowserChooserDialogListener = (FileBrowserChooserDialogListener) activity;
			}
			catch (ClassCastException e) 
			{
				mFileBrowserChooserDialogListener = null;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

		alertDialogBuilder.setTitle(R.string.main_activity_menu_open_files);

		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_listview_checkbox, null);

		String[] titles = getActivity().getResources().getStringArray(R.array.file_browser_types_name);
		String[] texts = getActivity().getResources().getStringArray(R.array.file_browser_types_desc);

		// Icons and checkbox-visibility flags are given per row, two entries each, one for each of
		// the two options.
		Integer[] icons = new Integer[] { R.drawable.menu_open_files, R.drawable.menu_open_files_padding };

		boolean[] checkboxesVisible = new boolean[] { true, true };

		// The last index confirmed with OK is passed in as the starting highlight, so the user's
		// previous choice is preselected.
		final TwoRowsImageAdapter twoRowsImageAdapter = new TwoRowsImageAdapter(getActivity(), titles, texts, 
				icons, checkboxesVisible, AppSettings.getInstance().mFileBrowserChooserLastIndex, true, R.layout.row_two_rows_image_desc_2lines, null, null);

		TextView textViewMessage = (TextView) view.findViewById(R.id.textViewMessage);
		ListView listViewList = (ListView) view.findViewById(R.id.listViewList);

		final CheckBox checkboxDontShowAgain = (CheckBox) view.findViewById(R.id.checkboxDontShowAgain); 

		textViewMessage.setText(R.string.dialog_use_internal_file_browser_question);
		listViewList.setAdapter(twoRowsImageAdapter);
		listViewList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
			{
				// Tapping a row only moves the highlight, and notifyDataSetChanged redraws the
				// rows so the change shows; nothing is reported until OK is pressed.
				twoRowsImageAdapter.setHighlighted(arg2);
				twoRowsImageAdapter.notifyDataSetChanged();
			}
		});

		// The inflated layout is assigned straight to the builder's params as the dialog's content
		// view.
		alertDialogBuilder.setView(view);

		// Nastavenie tlacidla OK
		alertDialogBuilder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				if (mFileBrowserChooserDialogListener != null)
				{
					// The index is saved before the listener runs, so it is already stored
					// whatever the listener then does.
					AppSettings.getInstance().mFileBrowserChooserLastIndex = twoRowsImageAdapter.getHighlighted();
					mFileBrowserChooserDialogListener.onFileBrowserChooserDialogPositiveClickListener(
							checkboxDontShowAgain.isChecked(), twoRowsImageAdapter.getHighlighted() == 0);
				}
			}
		});

		// Nastavenie tlacidla Cancel
		alertDialogBuilder.setNegativeButton(R.string.dialog_button_cancel, null);

		return alertDialogBuilder.create();
	}

	@Override
	public void onDetach() 
	{
		super.onDetach();

		// Dropping the reference keeps a later OK press from calling back into an activity that
		// has been detached.
		mFileBrowserChooserDialogListener = null;
	}
}
