/*
 * When the interstitial ad closes, starts export of the draft chosen earlier and, in the callback
 * given to startExportActivity, refreshes its row and clears the choice, which must stay non-null
 * until then. Both dismissal and show failure drop the ad reference.
 */
package evtalor.nonstop.cam.ui.activities

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

class InterstitialAdCallback(private val activity: DraftListActivity) :
    FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
        activity.startExportActivity(
            activity.draftDirSelectedForExporting!!
        ) {
            (activity.binding?.recyclerView?.adapter as DraftListActivity.DraftsAdapter).refreshDraftInList(
                activity.draftDirSelectedForExporting!!
            )
            activity.draftDirSelectedForExporting = null
        }
        activity.interstitialAd = null
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        activity.interstitialAd = null
    }

}
