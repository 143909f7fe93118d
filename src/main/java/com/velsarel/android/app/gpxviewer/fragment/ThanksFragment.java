/*
 * Lists translators, showing each one's language name, flag and name, built from two parallel
 * array resources of language codes and names. Entries with an empty translator name are dropped,
 * and the rows are display only.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.adapter.TwoRowsImageAdapter;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.util.Util;

public class ThanksFragment extends Fragment
{
    private ListView mListView = null;
    private View mView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.fragment_thanks, container, false);

        mListView = mView.findViewById(android.R.id.list);

        String[] languages = getResources().getStringArray(R.array.localized_languages);
        String[] names = getResources().getStringArray(R.array.translators_names);

        // The first pass counts non-empty names so the output arrays have exact size; names {"A",
        // "", "B"} gives 2.
        int nnames = 0;
        for (String name : names)
            if (!name.equals(""))
                nnames++;

        String[] languagesToDisplay = new String[nnames];
        String[] namesToDisplay = new String[nnames];
        Integer[] flagsToDisplay = new Integer[nnames];
        boolean[] enabled = new boolean[nnames];

        for (int i = 0; i < nnames; i++)
            enabled[i] = true;

        // index advances only for kept entries, while languages is read at the source position i,
        // so languages must be at least as long as names and aligned with it.
        int index = 0;
        for (int i = 0; i < names.length; i++)
        {
            if (!names[i].equals(""))
            {
                languagesToDisplay[index] = AppSettings.getLanguageDisplayName(getActivity(), languages[i]);
                namesToDisplay[index] = names[i];
                flagsToDisplay[index] = Util.getDrawableId(getActivity(), AppSettings.getLanguageFlag(languages[i]));

                index++;
            }
        }

        ListAdapter adapter = new TwoRowsImageAdapter(getActivity(), languagesToDisplay, namesToDisplay, flagsToDisplay, enabled, -1, false, R.layout.row_two_rows_image_thanks, null, null);
        mListView.setAdapter(adapter);
        // No click listener, so tapping a row does nothing.
        mListView.setOnItemClickListener(null);

        return mView;
    }
}
