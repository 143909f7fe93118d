/*
 * Callback with one method taking no argument and returning nothing.
 */
package com.velsarel.android.app.gpxviewer.callback;

public interface SimpleCallback {

    void call();
}
