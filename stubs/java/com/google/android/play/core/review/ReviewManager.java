/*
 * Stand-in for com.google.android.play.core.review.ReviewManager (Play In-App Review): asks the
 * store for a review flow and launches it. The stand-in (see ReviewManagerFactory) completes both
 * at once and shows nothing.
 */
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

public interface ReviewManager {
    Task<ReviewInfo> requestReviewFlow();

    Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo);
}
