// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdListener (ad service, not reachable
// here).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
