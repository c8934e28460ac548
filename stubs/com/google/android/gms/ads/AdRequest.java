// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdRequest (ad service, not reachable
// here).
package com.google.android.gms.ads;

public class AdRequest {
    /** The code of an ad request answered with no ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
