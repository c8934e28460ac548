// Stand-in for Play In-App Review's com.google.android.play.core.review.ReviewInfo (Play Store
// service, not reachable here).
package com.google.android.play.core.review;

public class ReviewInfo {
    ReviewInfo() {
    }
}
