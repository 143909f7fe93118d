/*
 * Interface for list entries that report a view type, a name and an enabled flag, and build their
 * own row view.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.view.LayoutInflater;
import android.view.View;

public interface ListItem {

    int getViewType();

    String getName();

    boolean isEnabled();

    View getView(LayoutInflater inflater, View view);
}
