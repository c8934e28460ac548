/*
 * Shows a full-height bottom sheet that advertises the premium subscription and fills in its price
 * from the RevenueCat offerings. The view binding exists only between onCreateView and
 * onDestroyView, while priceText outlives it, so the price result can arrive at any time and is
 * shown either at once or when the view is next built. The upgrade and restore buttons only
 * forward to the callbacks passed to the constructor. The host drives the loading indicator
 * through showLoader and hideLoader.
 */
package evtalor.nonstop.cam.ui.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.Purchases

import evtalor.nonstop.cam.R
import evtalor.nonstop.cam.databinding.FragmentPremiumSubscriptionBinding
import evtalor.nonstop.cam.ui.activities.UpdateUIOfPremiumDialogue
import evtalor.nonstop.cam.ui.views.TermsConditionsView

class PremiumSubscriptionDialog(
    val upgradeCallback: ()->Unit,
    val restoreCallBack: ()->Unit,
    val onSubscriptionSuccess: (() -> Unit)? = null
) : BottomSheetDialogFragment(), UpdateUIOfPremiumDialogue {
    /**
     * Set in onCreateView and cleared in onDestroyView; the non-null binding getter throws if it
     * is read outside that window.
     */
    private var _binding: FragmentPremiumSubscriptionBinding? = null
    private val binding get() = _binding!!
    /**
     * Starts empty and holds the last price text, so a rebuilt view can show it again through
     * onViewCreated.
     */
    private var priceText = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentPremiumSubscriptionBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onStart() {
        super.onStart()

        // dialog is null until the fragment has built it. Forcing the sheet container to
        // MATCH_PARENT, starting it expanded and skipping the collapsed state makes the sheet open
        // full-height and close without stopping halfway.
        dialog?.let { bottomSheetDialog ->
            val bottomSheet = bottomSheetDialog.findViewById<View>(
                com.google.android.material.R.id.design_bottom_sheet
            )
            bottomSheet?.layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT

            val behavior = BottomSheetBehavior.from(bottomSheet!!)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED // Full screen
            behavior.skipCollapsed = true // Prevent collapsing
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Empty the first time the view is built, until getOfferings delivers a price.
        binding.priceText.text = priceText
        val termsFragment = TermsConditionsView()
        // Added through childFragmentManager, so the terms view follows this dialog's fragment
        // lifecycle.
        childFragmentManager.beginTransaction()
            .replace(R.id.termsViewFrag, termsFragment)
            .commit()
        // Runs on every view creation, so each rebuilt view asks for the price again.
        this.getOfferings()
        with(binding) {
            subscriptionTitle.text = getString(R.string.premium_subscription)
            subscriptionDescription.text = getString(R.string.get_premium_features)
            monthlyPremium.text = getString(R.string.monthly_premium)
            adRemoval1.text = getString(R.string.ad_removal_info_1)
            adRemoval2.text = getString(R.string.ad_removal_info_2)
            frameRate1.text = getString(R.string.frame_rate_info_1)
            frameRate2.text = getString(R.string.frame_rate_info_2)
            hdRecording1.text = getString(R.string.hd_recording_info_1)
            hdRecording2.text = getString(R.string.hd_recording_info_2)
            upgradeButton.setOnClickListener {
                upgradeCallback()
            }
            restoreButtonCallBack.setOnClickListener {
                restoreCallBack()
            }
            closeButton.setOnClickListener {
                dismiss()
            }
        }
    }
    /**
     * Uses the first package of the current offering. On error, or when there is no current
     * offering or it has no packages, it falls back to the fixed price text.
     */
    private fun getOfferings() {
        Purchases.sharedInstance.getOfferingsWith(onError = {
            priceText = "$9.99"
            updatePriceText()
            // An error occurred
        }) { offerings ->
            val packageToPresent = offerings.current?.availablePackages?.firstOrNull()
            if (packageToPresent != null) {
                // Keeps the text before the first dot, so "$4.99" becomes "$4"; a formatted price
                // with no dot is kept whole.
                priceText = packageToPresent.product.price.formatted.substringBefore(".")
                updatePriceText()
            } else {
                priceText = "$9.99"
                updatePriceText()
            }
        }
    }
    /**
     * Reads the nullable _binding, so a result delivered after onDestroyView only updates
     * priceText and touches no view.
     */
    private fun updatePriceText() {
        _binding?.priceText?.text = priceText
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Called by the host activity through UpdateUIOfPremiumDialogue; it does nothing while the
     * view is gone.
     */
    override fun showLoader() {
        _binding?.loadingIndicator?.visibility = View.VISIBLE
    }

    override fun hideLoader() {
        _binding?.loadingIndicator?.visibility = View.GONE
    }
}
