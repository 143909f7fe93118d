/*
 * Callback with one method taking no argument, returning an R.
 */
package com.velsarel.android.app.gpxviewer.callback;

public interface SimpleCallbackReturn<R> {

    R call();
}
