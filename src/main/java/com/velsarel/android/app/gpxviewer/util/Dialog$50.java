/*
 * Click handler for the login button. When the device is connected, it builds a JSON body from the
 * typed email and password, the app name and lng, and posts it on a UrlInputStreamThread. Success
 * continues in Dialog$50$1. On failure the response body is parsed for a message, which is shown
 * in the error text color.
 */
package com.velsarel.android.app.gpxviewer.util;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.worker.UrlInputStreamThread;

import java.io.InputStream;

import unnamed.UiHelper;

class Dialog$50
    implements android.view.View.OnClickListener
{

    @Override
    public void onClick(View v)
    {
        // With no connection no request is made, and the not-connected text goes into the same
        // message view used for server errors.
        if (Connectivity.isConnected(activity))
        {
            // Email and password go through escapeJson, so a quote in a password cannot end the
            // JSON string early. The app name and lng are appended without escaping.
            String email = escapeJson(editTextEmail.getText().toString());
            String password = escapeJson(editTextPassword.getText().toString());
            // The body is one flat JSON object with the keys email, password, agent (the app_name
            // string) and lng, in that order.
            String jsonPostString = (new StringBuilder()).append("{\"email\":\"").append(email).append("\",\"password\":\"").append(password).append("\",\"agent\":\"").append(activity.getString(R.string.app_name)).append("\",\"lng\":\"").append(lng).append("\"}").toString();
            UrlInputStreamThread urlThread = new UrlInputStreamThread("https://api.account-service.example/public/login", "", "", "", jsonPostString);
            // Both callbacks are set before start(), since the thread may finish at any time once
            // it runs.
            urlThread.setOnSuccessCallback(new Dialog$50$1(this));
            urlThread.setOnFailureCallback(new UrlInputStreamThread.OnFailureThreadListener() {

                @Override
                public void onFailure(InputStream stream)
                {
                    String inputStreamString = Text.inputStreamToString(stream);
                    // If the failure body can't be read, the user sees no message at all.
                    if (inputStreamString != null)
                    {
                        final Dialog.TrackbookLogin trackbookLogin = (Dialog.TrackbookLogin)(new GsonBuilder()).create().fromJson(inputStreamString, (new TypeToken<Dialog.TrackbookLogin>() {
                        }).getType());
                        // The parsed message is applied through runOnUiThread, because views may
                        // only be changed on the UI thread.
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run()
                            {
                                textViewMsg.setText(trackbookLogin.mMsg);
                                textViewMsg.setVisibility(0);
                                UiHelper.setTextColorAttr(textViewMsg, R.attr.default_text_error);
                            }
                        });
                    }
                }
            });
            // Returns at once; the request and both callbacks run on the thread started here.
            urlThread.start();
        } else
        {
            textViewMsg.setText(activity.getString(R.string.dialog_not_connected_to_internet));
            textViewMsg.setVisibility(0);
            UiHelper.setTextColorAttr(textViewMsg, R.attr.default_text_error);
        }
    }

    // Escapes quotes, backslashes and control characters so the value can be placed inside a JSON string
    private static String escapeJson(String value)
    {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray())
        {
            // A quote becomes backslash-quote, and a single backslash becomes two backslashes.
            if (c == '"' || c == '\\')
            {
                sb.append('\\').append(c);
            } else if (c < 0x20)
            {
                // Characters below 0x20 become a backslash, a u and four hex digits, so a newline
                // (0x0a) is written as backslash, u, 000a. Everything from 0x20 up, including
                // non-ASCII text, passes through unchanged.
                sb.append(String.format("\\u%04x", (int) c));
            } else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Views and values are captured from the dialog that built this listener; the nested callbacks
     * reach them through their outer chain.
     */
    final Activity activity;
    final EditText editTextEmail;
    final EditText editTextPassword;
    final String lng;
    final Button buttonSynchronize;
    final ProgressBar progressBarSynchronize;
    final TextView textViewLastSynchronization;
    final CheckBox checkBoxShowOnMapTracks;
    final CheckBox checkBoxShowOnMapWaypoints;
    final LinearLayout linearLayoutAccountLogin;
    final LinearLayout linearLayoutAccountLogout;
    final LinearLayout linearLayoutShowOnMap;
    final TextView textViewMsg;

    public Dialog$50(Activity activity1, EditText edittext, EditText edittext1, String s, Button button, ProgressBar progressbar, TextView textview, CheckBox checkbox, CheckBox checkbox1, 
            LinearLayout linearlayout, LinearLayout linearlayout1, LinearLayout linearlayout2, TextView textview1)
    {
        activity = activity1;
        editTextEmail = edittext;
        editTextPassword = edittext1;
        lng = s;
        buttonSynchronize = button;
        progressBarSynchronize = progressbar;
        textViewLastSynchronization = textview;
        checkBoxShowOnMapTracks = checkbox;
        checkBoxShowOnMapWaypoints = checkbox1;
        linearLayoutAccountLogin = linearlayout;
        linearLayoutAccountLogout = linearlayout1;
        linearLayoutShowOnMap = linearlayout2;
        textViewMsg = textview1;
    }
}
