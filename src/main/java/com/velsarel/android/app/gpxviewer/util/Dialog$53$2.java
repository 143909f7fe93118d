/*
 * Failure callback of the button-started sync; it only posts Dialog$53$2$1 to the activity's UI
 * thread so the views are reset there.
 */
package com.velsarel.android.app.gpxviewer.util;

import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;

class Dialog$53$2
    implements SimpleCallback
{

    @Override
    public void call()
    {
        outer.activity.runOnUiThread(new Dialog$53$2$1(this));
    }

    final Dialog$53 outer;

    public Dialog$53$2(Dialog$53 outer)
    {
        this.outer = outer;
    }
}
