/*
 * Shows the licence text by filling the eula_text format with the app name in upper case, then the
 * app name, then the company name. The upper-casing uses AppSettings.LOCALE, not the device
 * default.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;

//--------------------------------------------------------------------------------------------------
// Displays End User License Agreement for the application
//
//--------------------------------------------------------------------------------------------------
public class EULAFragment extends Fragment
{
	private View mView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		mView = inflater.inflate(R.layout.fragment_eula, container, false);

		TextView textViewEula = mView.findViewById(R.id.textViewEula);
		String appName = getString(R.string.app_name);
		String companyName = getString(R.string.other_company_name);
		textViewEula.setText(String.format(getString(R.string.eula_text), appName.toUpperCase(AppSettings.LOCALE), appName, companyName));

		return mView;
	}
}
