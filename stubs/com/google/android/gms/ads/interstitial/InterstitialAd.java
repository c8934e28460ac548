// Stand-in for Google Mobile Ads' com.google.android.gms.ads.interstitial.InterstitialAd (ad
// service, not reachable here). load() answers no fill on the main thread, unless a test's own call
// to setFillForTest(true) lets it hand back an ad; show() reports the ad dismissed at once.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {
    private static volatile boolean fillForTest;

    private FullScreenContentCallback fullScreenContentCallback;

    private InterstitialAd() {
    }

    /** For tests only: whether load() hands back an ad. */
    public static void setFillForTest(boolean fill) {
        fillForTest = fill;
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        boolean fill = fillForTest;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fill) {
                callback.onAdLoaded(new InterstitialAd());
            } else {
                callback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill."));
            }
        });
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    /**
     * The activity is not used, and nothing is drawn over it.
     */
    public void show(Activity activity) {
        if (fullScreenContentCallback != null) {
            fullScreenContentCallback.onAdDismissedFullScreenContent();
        }
    }
}
