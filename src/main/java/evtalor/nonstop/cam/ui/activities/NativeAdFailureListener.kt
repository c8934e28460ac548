/*
 * Listens for native ad load failures on the draft list and only logs the error code and message
 * through the activity.
 */
package evtalor.nonstop.cam.ui.activities

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

class NativeAdFailureListener(private val activity: DraftListActivity) : AdListener() {
    override fun onAdFailedToLoad(error: LoadAdError) {
        activity.log(
            "Native ad failed to load with error code: " + error.code + " and message: " + error.message
        )
    }
}
