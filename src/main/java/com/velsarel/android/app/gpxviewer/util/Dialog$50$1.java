/*
 * Handles a successful login response. The body is parsed as JSON into a Dialog.TrackbookLogin,
 * its token is stored in AppSettings, and a sync starts at once, with Dialog$50$1$2 and
 * Dialog$50$1$3 reporting the result.
 */
package com.velsarel.android.app.gpxviewer.util;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.TrackbookState;
import com.velsarel.android.app.gpxviewer.worker.UrlInputStreamThread;

import java.io.InputStream;

class Dialog$50$1
    implements UrlInputStreamThread.OnSuccessThreadListener
{

    @Override
    public void onSuccess(InputStream stream)
    {
        String inputStreamString = Text.inputStreamToString(stream);
        // A null body from Text.inputStreamToString ends the handler, so the token, the sync and
        // the layout switch are all skipped.
        if (inputStreamString != null)
        {
            Dialog.TrackbookLogin trackbookLogin = (Dialog.TrackbookLogin)(new GsonBuilder()).create().fromJson(inputStreamString, (new TypeToken<Dialog.TrackbookLogin>() {
            }).getType());
            AppSettings.getInstance().mTrackbookJwtToken = trackbookLogin.mToken;
            // This runs on the request thread, so the views change on the UI thread.
            outer.activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    outer.buttonSynchronize.setVisibility(8);
                    outer.progressBarSynchronize.setVisibility(0);
                }
            });
            TrackbookState.getInstance().synchronizeAsync(outer.activity, new Dialog$50$1$2(this), new Dialog$50$1$3(this));
            // The layout switch is posted after the sync has started, so it runs no matter how the
            // sync later ends.
            outer.activity.runOnUiThread(new Dialog$50$1$4(this));
        }
    }

    final Dialog$50 outer;

    public Dialog$50$1(Dialog$50 outer)
    {
        this.outer = outer;
    }
}
