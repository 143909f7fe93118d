/*
 * Callback with one method taking a T and returning nothing.
 */
package com.velsarel.android.app.gpxviewer.callback;

public interface SimpleCallbackParam<T> {

    void call(T param);
}
