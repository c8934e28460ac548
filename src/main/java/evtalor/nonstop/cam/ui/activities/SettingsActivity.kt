/*
 * Builds the settings screen from one shared flag, Settings.isSubscribed, which decides the
 * remove-ads switch, the unsubscribe link, the toolbar "upgrade" title and which video quality
 * rows can be chosen. onCreate wires the listeners in order and builds the quality list only once
 * the camera setup callback reports that qualities are ready. Upgrade taps from the switch, its
 * row, the toolbar end area and premium quality rows all go to one premium dialog, which fetches
 * and buys the subscription through the RevenueCat Purchases instance or restores it from customer
 * entitlements. A flag and a fragment tag stop duplicate dialogs, and a successful purchase or
 * restore writes the flag, refreshes the views and calls restartApp.
 */
package evtalor.nonstop.cam.ui.activities

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.camera.video.Quality
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.switchmaterial.SwitchMaterial
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.ProductType
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.getCustomerInfoWith
import com.revenuecat.purchases.interfaces.GetStoreProductsCallback
import com.revenuecat.purchases.interfaces.PurchaseCallback
import com.revenuecat.purchases.models.StoreProduct
import com.revenuecat.purchases.models.StoreTransaction

import evtalor.nonstop.cam.R
import evtalor.nonstop.cam.Settings
import evtalor.nonstop.cam.databinding.ActivitySettingsBinding
import evtalor.nonstop.cam.enums.Language
import evtalor.nonstop.cam.pojos.QualityItem
import evtalor.nonstop.cam.ui.dialogs.ListBottomSheetDialog
import evtalor.nonstop.cam.ui.dialogs.PremiumSubscriptionDialog
import evtalor.nonstop.cam.ui.views.TermsConditionsView
import evtalor.nonstop.cam.utils.Utils
import evtalor.nonstop.cam.utils.getNameString

/**
 * Settings screen activity; every view that depends on subscription is refreshed from
 * Settings.isSubscribed rather than from state kept in the activity.
 */
@Suppress("DEPRECATION", "ObsoleteSdkInt")
class SettingsActivity : BaseToolbarActivity() {
    private lateinit var binding: ActivitySettingsBinding
    private lateinit var removeAdsToggle: SwitchMaterial
    /**
     * Set when the premium dialog is opened and cleared only by the fragment lifecycle callback
     * when that dialog's view is destroyed.
     */
    private var isDialogShown: Boolean = false
    /**
     * Holds the most recently created premium dialog so purchase callbacks can show and hide its
     * loader; it is null until the dialog is first opened, so the safe calls do nothing before
     * that.
     */
    var updateDialogueUI: UpdateUIOfPremiumDialogue? = null

    /**
     * Initializes the settings screen, sets up toolbar, listeners, camera, UI, and terms fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContent(binding.root)
        // Both branches ask for dark status bar icons: API 30 and later use the insets controller,
        // and older versions fall back to the deprecated visibility flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        setTitle(getString(R.string.settings))
        setupToolbarBack()
        // Initialize right title text
        setUpRightTitleText()
        setRemoveAdsListener()
        setupChangeLanguageListener()
        setUnderlineText()
        // Assigned before setupCamera() is called, so the callback is already in place when camera
        // setup reports that qualities are ready.
        cameraSetupListener = (object : CameraSetupListener {
            override fun onQualitiesReady() {
                setUpVideoQualitiesOfCamera()
            }
        })
        setupCamera()
        // Setup upgrade button listener
        setUpUpgradeListener()
        // Must run before anything calls updateToggleState, because removeAdsToggle is lateinit
        // and is assigned here; initializeSubscriptionState on the next line depends on this.
        setupRemoveAdsToggle()
        initializeSubscriptionState()
        // replace() swaps out whatever fragment is already in the terms container instead of
        // stacking a second one.
        val fragment = TermsConditionsView()
        supportFragmentManager.beginTransaction()
            .replace(R.id.termsViewSettings, fragment).commit()
    }

    /**
     * Shows the unsubscribe row only to subscribers; its text is parsed as legacy HTML, and a tap
     * opens the store's subscription management page with an ACTION_VIEW intent.
     */
    private fun setUnderlineText() {
        val isSubscribed = Settings.isSubscribed
        if (isSubscribed) {
            binding.unsubscribeLayout.visibility = VISIBLE
            val textView = findViewById<TextView>(R.id.unsubscribeText)
            textView.text = Html.fromHtml(getString(R.string.unsubscribe), Html.FROM_HTML_MODE_LEGACY)
            binding.unsubscribeText.setOnClickListener {
                val url = "https://play.google.com/store/account/subscriptions"
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(url)
                }
                startActivity(intent)
            }
        } else {
            binding.unsubscribeLayout.visibility = GONE
        }
    }

    /**
     * Taps on the remove-ads row open the upgrade dialog only for non-subscribers; for subscribers
     * the tap does nothing.
     */
    private fun setRemoveAdsListener() {
        binding.removeAdsLayout.setOnClickListener {
            if (!Settings.isSubscribed) {
                openUpgradeDialogue()
            }
        }
    }

    /**
     * Sets the upgrade title only when not subscribed; when subscribed it leaves the right title
     * as it already is.
     */
    private fun setUpRightTitleText() {
        // Initialize right title text only if not subscribed
        if (!Settings.isSubscribed) {
            setRightTextTitle(R.string.upgrade)
        }
    }

    /**
     * No subscription check here; the guard inside openUpgradeDialogue is the only thing that
     * stops repeated opens.
     */
    private fun setUpUpgradeListener() {
        endButtonsContainer.setOnClickListener {
            openUpgradeDialogue()
        }
    }

    private fun openUpgradeDialogue() {
        // Guard against rapid taps and also validate there isn't an existing dialog instance
        if (isDialogShown || supportFragmentManager.findFragmentByTag("PremiumSubscriptionDialog") != null) {
            return
        }

        isDialogShown = true

        // upgradeCallback fetches the subscription product and then buys it, restoreCallBack
        // checks the active entitlements, and onSubscriptionSuccess re-syncs the views from
        // whatever Settings.isSubscribed currently holds.
        val dialog = PremiumSubscriptionDialog(
            upgradeCallback = {
                updateDialogueUI?.showLoader();
                val productIds = listOf("com.evtalor.nonstopcam.monthlypremium")
                Purchases.sharedInstance.getProducts(productIds, ProductType.SUBS, object : GetStoreProductsCallback {
                    // A failed product fetch hides the loader, logs the error code and shows the
                    // library's error message in a long toast.
                    @SuppressLint("StringFormatMatches")
                    override fun onError(error: PurchasesError) {
                        updateDialogueUI?.hideLoader()
                        log("Subscription", "Error fetching products: ${error.message} : Error code ${error.code}")
                        Toast.makeText(activity, "${getString(R.string.error_fetching_products)} ${error.message}", Toast.LENGTH_LONG).show()
                    }

                    @SuppressLint("StringFormatMatches")
                    override fun onReceived(storeProducts: List<StoreProduct>) {
                        updateDialogueUI?.hideLoader()
                        // Only the first returned product is bought; an empty list gets the same
                        // error toast as a failed fetch.
                        if (storeProducts.isNotEmpty()) {
                            val productToPurchase = storeProducts[0]  // Assuming the first product is the one you want

                            val purchaseParams = PurchaseParams.Builder(activity, productToPurchase).build()
                            // The loader is shown again because it was hidden when the products
                            // arrived, and the purchase is a second asynchronous call.
                            updateDialogueUI?.showLoader();
                            Purchases.sharedInstance.purchase(purchaseParams, object : PurchaseCallback {
                                override fun onCompleted(storeTransaction: StoreTransaction, customerInfo: CustomerInfo) {
                                    updateDialogueUI?.hideLoader()
                                    val transactionId = storeTransaction.orderId
                                    log("Purchase successful: $transactionId")

                                    // The flag is written before onSubscriptionStatusChanged,
                                    // which also writes it and then refreshes the toggle, the
                                    // unsubscribe row and the title from it.
                                    Settings.isSubscribed = true

                                    onSubscriptionStatusChanged(true)
                                    Toast.makeText(activity, R.string.subscription_successful, Toast.LENGTH_LONG).show()
                                    // restartApp runs one second (1000 ms) later on the main
                                    // looper, so the success toast appears before the restart.
                                    val handler = Handler(Looper.getMainLooper())
                                    handler.postDelayed({
                                        restartApp(activity)
                                    }, 1000)
                                }

                                // userCancelled is not checked, so a cancelled purchase shows the
                                // same "purchase failed" toast as a real error.
                                override fun onError(error: PurchasesError, userCancelled: Boolean) {
                                    updateDialogueUI?.hideLoader()
                                    log("Purchase failed: Error message: ${error.message} Error code ${error.code}")
                                    Toast.makeText(activity, "${getString(R.string.purchase_failed)} ${error.message}", Toast.LENGTH_LONG).show()
                                }
                            })
                        } else {
                            updateDialogueUI?.hideLoader()
                            log("Product not found")
                            Toast.makeText(activity, getString(R.string.error_fetching_products), Toast.LENGTH_LONG).show()
                        }
                    }
                })
            },
            restoreCallBack = {
                updateDialogueUI?.showLoader();
                Purchases.sharedInstance.getCustomerInfoWith(
                    onError = { error ->
                        updateDialogueUI?.hideLoader()
                        log("RevenueCat", "Error fetching customer info: ${error.message}")
                        showAlertWhenNotSubscribed()
                    },
                    onSuccess = { customerInfo ->
                        updateDialogueUI?.hideLoader()
                        if (customerInfo.entitlements.active.containsKey("com.evtalor.nonstopcam.monthlypremium")) {
                            // The entitlement key checked here is the same string as the product
                            // id used for the purchase; on a match the app restarts at once, with
                            // no delay.
                            log("RevenueCat", "User has an active subscription: com.evtalor.nonstopcam.monthlypremium")
                            // Update app state to reflect subscription
                            Settings.isSubscribed = true
                            onSubscriptionStatusChanged(true)
                            restartApp(activity)

                        } else {
                            // Both a failed lookup and a missing entitlement end in
                            // showAlertWhenNotSubscribed, which also sets the flag to false.
                            showAlertWhenNotSubscribed()
                            log("RevenueCat", "No active subscription found.")
                        }
                    }
                )
            },
            onSubscriptionSuccess = { onSubscriptionStatusChanged(Settings.isSubscribed) }
        )
        // Stored so that the callbacks above, which run later, can reach this dialog's loader.
        updateDialogueUI = dialog as UpdateUIOfPremiumDialogue;
        // The tag must match the one checked in the guard at the top of this method.
        dialog.show(supportFragmentManager, "PremiumSubscriptionDialog")

        // Reset guard when the dialog view is destroyed to allow future opens
        supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            // A new callback is registered on every open and removes itself at the first destroyed
            // PremiumSubscriptionDialog view; the false argument limits it to fragments held
            // directly by supportFragmentManager.
            override fun onFragmentViewDestroyed(fm: FragmentManager, f: Fragment) {
                if (f is PremiumSubscriptionDialog) {
                    isDialogShown = false
                    if (!Settings.isSubscribed) {
                        // A tap on the switch flips it on before the dialog opens, so closing the
                        // dialog without subscribing resets it to off.
                        updateToggleState(); // user didn't subscribe, reset toggle to off
                    }
                    fm.unregisterFragmentLifecycleCallbacks(this)
                }
            }
        }, false)
    }

    /**
     * Clears Settings.isSubscribed without refreshing any views; the switch is brought back in
     * line when the dialog closes and the lifecycle callback calls updateToggleState.
     */
    private fun showAlertWhenNotSubscribed() {
        Settings.isSubscribed = false
        val alertDialog = AlertDialog.Builder(activity)
            .setTitle(R.string.alert)
            .setMessage(R.string.subscription_not_found)
            .setPositiveButton(R.string.ok) { dialog: DialogInterface, which: Int ->
                dialog.dismiss()
            }
            .create()

        // The button colour is set in the show listener because getButton returns the button only
        // after the dialog has been created and shown.
        alertDialog.setOnShowListener {
            val positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton?.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent))
        }
        alertDialog.show()
    }

    /**
     * Builds one row for each of the four qualities, whether or not the device supports it;
     * support is checked only when a row is tapped.
     */
    private fun setUpVideoQualitiesOfCamera() {
        val qualities = ArrayList<QualityItem>()

        // After reversed() the order is UHD, FHD, HD, SD, so the highest resolution is listed
        // first.
        val supportedQualities = listOf(
            Quality.SD,
            Quality.HD,
            Quality.FHD,
            Quality.UHD
        ).reversed() // to show in descending order

        val savedResolution = Settings.savedResolution

        supportedQualities.forEach { qualityState ->
            val name = qualityState.getNameString()
            // A row starts selected only when it equals the saved resolution, so at most one row
            // is checked at first.
            val isSelected = savedResolution == qualityState
            val isPremium = Utils.isQualityAPremium(qualityState)

            val quality = QualityItem(
                quality = qualityState,
                nameString = name,
                isSelected = isSelected,
                isPremium = isPremium
            )
            qualities.add(quality)
        }

        // Persisting the choice happens in the row click handler; this callback only logs the
        // chosen name.
        val onItemSelected: (QualityItem) -> Unit = { selectedQuality ->
            // Handle the selected quality here
            Log.d("Quality Selected", selectedQuality.nameString)
        }

        val adapter = QualityAdapter(qualities, onItemSelected)

        binding.qualitiesRecyclerView.layoutManager = LinearLayoutManager(this)
        binding.qualitiesRecyclerView.adapter = adapter
    }

    private fun setupChangeLanguageListener() {
        binding.changeLanguageLayout.setOnClickListener {
            val sheetDialog = ListBottomSheetDialog(this)

            // Options are added in Language.entries order, which is what lets the click position
            // be mapped back to an entry below; an option is checked when the saved string equals
            // "code-country".
            Language.entries.forEach { language ->
                val isChecked = Settings.getDeviceSavedLanguage() == "${language.code}-${language.country}"
                sheetDialog.addOption(ListBottomSheetDialog.Companion.Data(null, language.displayName, isChecked))
            }

            // getOrNull means a position outside the entries list is ignored instead of throwing.
            sheetDialog.optionClickListener = { position, _ ->
                val selectedOption = Language.entries.getOrNull(position)

                if (selectedOption != null) {
                    val languageCode = "${selectedOption.code}-${selectedOption.country}"
                    // Save the new language code before restarting
                    Log.d("LanguageDebug", "About to save language: $languageCode")
                    // The language is saved before restartApp so the restarted app can read the
                    // new value.
                    Settings.setDeviceSavedLanguage(languageCode)
                    Log.d("LanguageDebug", "Language saved, restarting app...")

                    // Debug: Print all available languages to help with troubleshooting
                    Log.d("LanguageDebug", "Available languages: ${Language.entries.joinToString { it.code + "-" + it.country }}")

                    // Restart the app to reflect language change
                    restartApp(this)
                }
            }

            sheetDialog.show()
        }
    }

    /**
     * This reads the qualities collection visible at activity scope, not the adapter's QualityItem
     * list, and compares Quality values against it.
     */
    private fun isQualityDeviceSupported(quality: Quality): Boolean {
        val supported = qualities.contains(quality)
        android.util.Log.d("SettingsActivity", "Device support for ${quality.getNameString()}: $supported")
        return supported
    }

    /**
     * Declared inner so that rows can call the activity's isQualityDeviceSupported, showToast and
     * openUpgradeDialogue.
     */
    inner class QualityAdapter(
        private val qualities: List<QualityItem>, private val onItemSelected: (QualityItem) -> Unit
    ) :
        RecyclerView.Adapter<QualityAdapter.QualityViewHolder>() {

        /**
         * Starts at -1 before any tap and is then set to the position of the last accepted
         * selection.
         */
        private var selectedPosition = -1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QualityViewHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.item_quality, parent, false)
            return QualityViewHolder(view)
        }

        override fun onBindViewHolder(holder: QualityViewHolder, position: Int) {
            holder.bind(qualities[position], position)
        }

        override fun getItemCount(): Int = qualities.size

        inner class QualityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val qualityName: TextView = itemView.findViewById(R.id.qualityName)
            private val crownIcon: ImageView = itemView.findViewById(R.id.crownIcon)
            private val dividerView: View = itemView.findViewById(R.id.dividerView)
            private val selectedCheckRadio: RadioButton =
                itemView.findViewById(R.id.selectedCheckRadio)

            /**
             * Called for every bind, so visibility, checked state and both click listeners are set
             * again each time a holder is reused.
             */
            fun bind(qualityItem: QualityItem, position: Int) {
                qualityName.text = qualityItem.nameString
                // The divider is hidden only on the last row, so there is no line below the list.
                dividerView.visibility =
                    if (position != qualities.lastIndex) VISIBLE else GONE

                // Show checkbox if subscribed OR if quality is not premium (even unsubscribed users can select non-premium)
                selectedCheckRadio.visibility = if (Settings.isSubscribed || !qualityItem.isPremium) {
                    VISIBLE
                } else {
                    GONE
                }

                // Show crown only if not subscribed AND quality is premium
                crownIcon.visibility = if (!Settings.isSubscribed && qualityItem.isPremium) {
                    VISIBLE
                } else {
                    GONE
                }

                selectedCheckRadio.isChecked = qualityItem.isSelected
                // The radio cannot be clicked or focused, so every tap on the row goes to the
                // itemView listener below.
                selectedCheckRadio.isClickable = false
                selectedCheckRadio.isFocusable = false

                itemView.setOnClickListener {
                    val selectedQuality = qualityItem.quality
                    // For an unsupported quality the handler shows a toast, puts the radio back to
                    // its model state and stops before anything is saved.
                    if (!isQualityDeviceSupported(selectedQuality)) {
                        showToast(R.string.settings_not_supported)
                        Log.d("SettingsActivity", "Click: ${selectedQuality.getNameString()} not supported by device")
                        // Don't change the selection if device doesn't support this quality
                        selectedCheckRadio.isChecked = qualityItem.isSelected
                        return@setOnClickListener
                    }
                    // Only allow selection if subscribed OR if quality is not premium
                    if (!qualityItem.isPremium || Settings.isSubscribed) {
                        // Clears every row marked as selected and rebinds it, then checks this
                        // row's radio directly without notifying it. Example: with HD selected at
                        // index 2, tapping FHD at index 1 unchecks index 2 and saves FHD to
                        // Settings.savedResolution.
                        qualities.forEachIndexed { index, item ->
                            if (item.isSelected) {
                                item.isSelected = false
                                notifyItemChanged(index)
                            }
                        }
                        log("Selected Resolution ${qualityItem.quality.getNameString()}")
                        Settings.savedResolution = selectedQuality
                        qualityItem.isSelected = true
                        selectedCheckRadio.isChecked = true
                        selectedPosition = position
                        onItemSelected(qualityItem)
                    } else {
                        // Show upgrade dialog for premium qualities
                        Log.d("SettingsActivity", "Click: ${selectedQuality.getNameString()} requires subscription")
                        // A premium quality tapped by a non-subscriber opens the upgrade dialog
                        // and leaves the selection as it was.
                        openUpgradeDialogue()
                    }
                }

                // The crown does the same device-support check as the row before it opens the
                // upgrade dialog.
                crownIcon.setOnClickListener {
                    // Shared check for toast and premium UI
                    val selectedQuality = qualityItem.quality
                    if (!isQualityDeviceSupported(selectedQuality)) {
                        showToast(R.string.settings_not_supported)
                        Log.d("SettingsActivity", "Crown: ${selectedQuality.getNameString()} not supported by device")
                        return@setOnClickListener
                    }
                    Log.d("SettingsActivity", "Crown: ${selectedQuality.getNameString()} supported - showing premium dialog")
                    openUpgradeDialogue()
                }
            }
        }
    }

    /**
     * Adds a back button at the start of the toolbar; the button and onSupportNavigateUp both go
     * through the back dispatcher.
     */
    private fun setupToolbarBack() {

        val backButton = createImageButtonForToolbar(R.drawable.ic_back, true) {
            onBackPressedDispatcher.onBackPressed()
        }

        addButtonToStart(backButton)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    // Subscription integration
    private fun setupRemoveAdsToggle() {
        removeAdsToggle = binding.removeAdsToggle

        updateToggleState()

        removeAdsToggle.setOnClickListener {
            handleToggleClick()
        }
    }

    /**
     * Subscribers see the switch checked, dimmed and disabled, with the row faded to half opacity;
     * everyone else gets it unchecked, enabled and fully opaque.
     */
    private fun updateToggleState() {
        val isSubscribed = Settings.isSubscribed

        if (isSubscribed) {
            removeAdsToggle.isChecked = true
            removeAdsToggle.alpha = 0.75f
            removeAdsToggle.isEnabled = false  // Disable for all subscribed users
            binding.removeAdsLayout.alpha = 0.5f
            return
        }

        removeAdsToggle.isChecked = false
        removeAdsToggle.alpha = 1.0f
        removeAdsToggle.isEnabled = true
        binding.removeAdsLayout.alpha = 1.0f
    }

    /**
     * The switch is disabled for subscribers, so the early return only matters if a click gets
     * through anyway; other clicks open the upgrade dialog.
     */
    private fun handleToggleClick() {
        val isSubscribed = Settings.isSubscribed

        if (isSubscribed) {
            return
        } else {
            openUpgradeDialogue()
        }
    }

    // Update methods for external changes
    fun onSubscriptionStatusChanged(isSubscribed: Boolean) {
        Settings.isSubscribed = isSubscribed
        updateToggleState()
        setUnderlineText()
        // Refresh right title text when subscription status changes
        setUpRightTitleText()
    }

    /**
     * Runs the same three refreshes as onSubscriptionStatusChanged, without writing the flag, so
     * the first screen matches the stored subscription state.
     */
    private fun initializeSubscriptionState() {
        updateToggleState()
        // Also ensure underline text visibility matches subscription status on init
        setUnderlineText()
        // Initialize right title text based on current subscription status
        setUpRightTitleText()
    }
}
