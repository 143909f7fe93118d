/*
 * Callback with one method that maps a T to an R.
 */
package com.velsarel.android.app.gpxviewer.callback;

public interface SimpleCallbackParamReturn<T, R> {

    R call(T param);
}
