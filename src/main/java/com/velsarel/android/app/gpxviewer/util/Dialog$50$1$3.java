/*
 * Failure callback for the post-login sync; it only posts Dialog$50$1$3$1 to the activity's UI
 * thread, where the controls are reset.
 */
package com.velsarel.android.app.gpxviewer.util;

import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;

class Dialog$50$1$3
    implements SimpleCallback
{

    @Override
    public void call()
    {
        outer.outer.activity.runOnUiThread(new Dialog$50$1$3$1(this));
    }

    final Dialog$50$1 outer;

    public Dialog$50$1$3(Dialog$50$1 outer)
    {
        this.outer = outer;
    }
}
