/*
 * Runs on the UI thread after the post-login sync fails. It restores the sync button, hides the
 * progress bar and puts the error text where the last-sync time goes, leaving the checkbox counts
 * unchanged.
 */
package com.velsarel.android.app.gpxviewer.util;

import com.velsarel.android.app.gpxviewer.R;

class Dialog$50$1$3$1
    implements Runnable
{

    @Override
    public void run()
    {
        outer.outer.outer.buttonSynchronize.setVisibility(0);
        outer.outer.outer.progressBarSynchronize.setVisibility(8);
        outer.outer.outer.textViewLastSynchronization.setText(String.format(outer.outer.outer.activity.getString(R.string.dialog_trackbook_last_synchronzation), new Object[] {
            outer.outer.outer.activity.getString(R.string.dialog_trackbook_error_synchronzation)
        }));
    }

    final Dialog$50$1$3 outer;

    public Dialog$50$1$3$1(Dialog$50$1$3 outer)
    {
        this.outer = outer;
    }
}
