/*
 * Switches the dialog's layout on the UI thread after a login response. It clears both credential
 * fields and hides any earlier message. It then shows or hides the login, logout and show-on-map
 * sections according to AppSettings.isLoggedInTrackbook().
 */
package com.velsarel.android.app.gpxviewer.util;

import com.velsarel.android.app.gpxviewer.preference.AppSettings;

class Dialog$50$1$4
    implements Runnable
{

    @Override
    public void run()
    {
        outer.outer.editTextEmail.setText("");
        outer.outer.editTextPassword.setText("");
        outer.outer.linearLayoutAccountLogin.setVisibility(AppSettings.getInstance().isLoggedInTrackbook() ? 8 : 0);
        outer.outer.linearLayoutAccountLogout.setVisibility(AppSettings.getInstance().isLoggedInTrackbook() ? 0 : 8);
        outer.outer.linearLayoutShowOnMap.setVisibility(AppSettings.getInstance().isLoggedInTrackbook() ? 0 : 8);
        outer.outer.textViewMsg.setVisibility(8);
    }

    final Dialog$50$1 outer;

    public Dialog$50$1$4(Dialog$50$1 outer)
    {
        this.outer = outer;
    }
}
