/*
 * Abstract fragment base whose overridable hook decides whether to ask before overwriting the
 * original tracks file; by default it always asks.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import androidx.fragment.app.Fragment;

import com.velsarel.android.app.gpxviewer.model.TracksFile;

public abstract class InfoBaseBaseFragment extends Fragment
{
    /**
     * Indicates whether the user should be asked if he wants to overwrite the original file.
     *
     * @return True if question should be asked
     */
    public boolean shouldShowOverwriteOriginalFileDialog(TracksFile tracksFile)
    {
        return true;
    }
}
