/*
 * Runs on the UI thread after a button-started sync fails. It puts the sync button back, hides the
 * progress bar and shows the error text as the last-sync value, leaving the checkbox counts as
 * they were.
 */
package com.velsarel.android.app.gpxviewer.util;

import com.velsarel.android.app.gpxviewer.R;

class Dialog$53$2$1
    implements Runnable
{

    @Override
    public void run()
    {
        outer.outer.buttonSynchronize.setVisibility(0);
        outer.outer.progressBarSynchronize.setVisibility(8);
        outer.outer.textViewLastSynchronization.setText(String.format(outer.outer.activity.getString(R.string.dialog_trackbook_last_synchronzation), new Object[] {
            outer.outer.activity.getString(R.string.dialog_trackbook_error_synchronzation)
        }));
    }

    final Dialog$53$2 outer;

    public Dialog$53$2$1(Dialog$53$2 outer)
    {
        this.outer = outer;
    }
}
