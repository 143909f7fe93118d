/*
 * Success callback for the post-login sync; it touches no views itself and only posts
 * Dialog$50$1$2$1 through the activity's runOnUiThread.
 */
package com.velsarel.android.app.gpxviewer.util;

import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;

class Dialog$50$1$2
    implements SimpleCallback
{

    @Override
    public void call()
    {
        outer.outer.activity.runOnUiThread(new Dialog$50$1$2$1(this));
    }

    final Dialog$50$1 outer;

    public Dialog$50$1$2(Dialog$50$1 outer)
    {
        this.outer = outer;
    }
}
