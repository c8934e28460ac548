package evtalor.nonstop.cam.ui.activities

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

class InterstitialAdCallback(private val activity: RecordingActivityCameraX) :
    FullScreenContentCallback() {

    override fun onAdDismissedFullScreenContent() {
        // Called when ad is dismissed.
        // Set the ad reference to null.
        activity.interstitialAd = null
        // Export starts only after the ad is dismissed. A failure to show only clears the ad and
        // starts nothing.
        activity.startExportActivity()
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        // Called when ad fails to show.
        activity.interstitialAd = null
    }
}
