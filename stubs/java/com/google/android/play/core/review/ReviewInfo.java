/*
 * Stand-in for com.google.android.play.core.review.ReviewInfo (Play In-App Review): the token
 * ReviewManager.requestReviewFlow hands back for launchReviewFlow. Carries nothing.
 */
package com.google.android.play.core.review;

public final class ReviewInfo {
    ReviewInfo() {
    }
}
