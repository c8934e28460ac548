// Stand-in for Play In-App Review's com.google.android.play.core.review.ReviewException (Play Store
// service, not reachable here).
package com.google.android.play.core.review;

public class ReviewException extends Exception {
    private final int errorCode;

    public ReviewException(int errorCode) {
        super("Review error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
