/*
 * Lists third-party components with their names and links from two array resources, and opens a
 * row's link in a browser when it is tapped. The adapter is kept as a field so the click listener
 * can read the link back by position.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.adapter.TwoRowsImageAdapter;
import com.velsarel.android.app.gpxviewer.util.Util;

public class ThirdPartiesFragment extends Fragment
{
    private ListView mListView = null;
    private View mView = null;
    private TwoRowsImageAdapter mAdapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.fragment_3rd_parties, container, false);

        mListView = mView.findViewById(android.R.id.list);

        String[] uses = getResources().getStringArray(R.array.parties_3rd_names);
        String[] links = getResources().getStringArray(R.array.parties_3rd_links);

        // Every row is enabled; the count follows the names array, so the links array needs at
        // least as many entries.
        boolean[] enabled = new boolean[uses.length];
        for (int i = 0; i < enabled.length; i++)
            enabled[i] = true;

        mAdapter = new TwoRowsImageAdapter(getActivity(), uses, links, enabled, -1, false, R.layout.row_two_rows_image_thanks, null, null);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(onClickListener);

        return mView;
    }

    private AdapterView.OnItemClickListener onClickListener = new AdapterView.OnItemClickListener()
    {
        @SuppressWarnings("unchecked")
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
        {
            // The adapter was given the links array as its descriptions, so this passes the link
            // of the tapped row.
            Util.openInternetBrowser(getActivity(), mAdapter.getItemDescription(position), 0);
        }
    };
}
