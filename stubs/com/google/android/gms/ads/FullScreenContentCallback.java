// Stand-in for Google Mobile Ads' com.google.android.gms.ads.FullScreenContentCallback (ad service,
// not reachable here).
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
