/* Stand-in for Google Play services' tasks OnCompleteListener (not available here): told when a
 * Task stand-in has completed. */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
