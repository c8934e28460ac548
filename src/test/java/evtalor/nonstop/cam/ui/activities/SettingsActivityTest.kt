package evtalor.nonstop.cam.ui.activities

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.camera.video.Quality
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.revenuecat.purchases.Purchases
import evtalor.nonstop.cam.CameraProfilesShadow
import evtalor.nonstop.cam.R
import evtalor.nonstop.cam.Settings
import evtalor.nonstop.cam.TestDevice
import evtalor.nonstop.cam.ui.dialogs.ListBottomSheetDialog
import evtalor.nonstop.cam.ui.dialogs.PremiumSubscriptionDialog
import evtalor.nonstop.cam.utils.Utils
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    @Before
    fun setUpDevice() {
        TestDevice.grantPermissions()
        TestDevice.addCameras()
    }

    @After
    fun restoreDevice() {
        CameraProfilesShadow.maxHeight = 2160
    }

    private fun open(): SettingsActivity =
        Robolectric.buildActivity(SettingsActivity::class.java).setup().get().also { TestDevice.idle(300) }

    private fun ViewGroup.rows() = (0 until childCount).map { getChildAt(it) }

    private fun SettingsActivity.qualityRows() = findViewById<RecyclerView>(R.id.qualitiesRecyclerView).rows()

    private fun SettingsActivity.tapQuality(name: String) {
        qualityRows().first { it.findViewById<TextView>(R.id.qualityName).text == name }.performClick()
        TestDevice.idle()
    }

    private fun SettingsActivity.tap(id: Int) {
        findViewById<View>(id).performClick()
        TestDevice.idle()
    }

    private fun SettingsActivity.premiumDialog() =
        supportFragmentManager.findFragmentByTag("PremiumSubscriptionDialog") as PremiumSubscriptionDialog?

    private fun SettingsActivity.closeDialog() {
        premiumDialog()!!.dismissNow()
        TestDevice.idle()
    }

    private fun SettingsActivity.startedActivity() = shadowOf(this).nextStartedActivity

    @Test
    fun chosenLanguageIsStoredCheckedAndAppliedAfterRestart() {
        val activity = open()
        activity.tap(R.id.changeLanguageLayout)
        (ShadowDialog.getLatestDialog() as ListBottomSheetDialog).findViewById<RecyclerView>(R.id.recyclerView)!!
            .rows().first { TestDevice.texts(it) == listOf("French") }.performClick()
        assertEquals("fr-FR", Settings.getDeviceSavedLanguage())
        val restart = activity.startedActivity()
        assertEquals(HomeActivity::class.java.name, restart.component!!.className)
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        activity.tap(R.id.changeLanguageLayout)
        val checked = (ShadowDialog.getLatestDialog() as ListBottomSheetDialog).findViewById<RecyclerView>(R.id.recyclerView)!!
            .rows().filter { it.findViewById<View>(R.id.bottomSheetDialogItemCheckMark).visibility == View.VISIBLE }
        assertEquals(listOf(listOf("French")), checked.map { TestDevice.texts(it) })
        val restarted = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()
        assertEquals(Locale("fr", "FR"), restarted.resources.configuration.locales[0])
    }

    @Test
    fun qualityListShowsCameraQualitiesAndStoresChoice() {
        val activity = open()
        assertEquals(listOf("4K", "1080p FHD", "720p HD", "480p SD"),
            activity.qualityRows().map { it.findViewById<TextView>(R.id.qualityName).text.toString() })
        activity.tapQuality("720p HD")
        assertEquals(Quality.HD, Settings.savedResolution)
    }

    @Test
    fun qualityTheDeviceLacksIsNotSupported() {
        CameraProfilesShadow.maxHeight = 1080
        val activity = open()
        activity.tapQuality("4K")
        assertEquals(activity.getString(R.string.settings_not_supported), ShadowToast.getTextOfLatestToast())
        assertNull(activity.premiumDialog())
        assertEquals(Quality.FHD, Settings.savedResolution)
    }

    @Test
    fun fourKWithoutSubscriptionOpensPremiumAndUpgradeOrRestoreFindNothing() {
        val activity = open()
        activity.tapQuality("4K")
        assertNotNull(activity.premiumDialog())
        assertEquals(Quality.FHD, Settings.savedResolution)
        activity.premiumDialog()!!.requireView().findViewById<View>(R.id.upgradeButton).performClick()
        TestDevice.idle()
        assertEquals(activity.getString(R.string.error_fetching_products), ShadowToast.getTextOfLatestToast())
        activity.premiumDialog()!!.requireView().findViewById<View>(R.id.restoreButtonCallBack).performClick()
        TestDevice.idle()
        assertEquals(activity.getString(R.string.subscription_not_found),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertFalse(Settings.isSubscribed)
    }

    @Test
    fun restoreWithActiveEntitlementUnlocksFourKAndSubscribedState() {
        val activity = open()
        Purchases.sharedInstance.setActiveEntitlementForTest("com.evtalor.nonstopcam.monthlypremium")
        activity.tapQuality("4K")
        activity.premiumDialog()!!.requireView().findViewById<View>(R.id.restoreButtonCallBack).performClick()
        TestDevice.idle()
        assertTrue(Settings.isSubscribed)
        assertEquals(HomeActivity::class.java.name, activity.startedActivity().component!!.className)

        val subscribed = open()
        assertFalse(subscribed.getString(R.string.upgrade) in TestDevice.texts(subscribed.window.decorView))
        assertTrue(subscribed.findViewById<SwitchMaterial>(R.id.removeAdsToggle).isChecked)
        subscribed.tapQuality("4K")
        assertEquals(Quality.UHD, Settings.savedResolution)
        assertNull(subscribed.premiumDialog())
        subscribed.tap(R.id.unsubscribeText)
        assertEquals("https://play.google.com/store/account/subscriptions", subscribed.startedActivity().dataString)
    }

    @Test
    fun removeAdsToggleAndToolbarUpgradeOpenPremiumDialog() {
        val activity = open()
        activity.tap(R.id.removeAdsToggle)
        assertNotNull(activity.premiumDialog())
        activity.closeDialog()
        assertFalse(activity.findViewById<SwitchMaterial>(R.id.removeAdsToggle).isChecked)
        activity.tap(R.id.endButtonsContainer)
        assertNotNull(activity.premiumDialog())
    }

    @Test
    fun termsAndPrivacyOpenWebViewWithTheirHtml() {
        val activity = open()
        activity.tap(R.id.terms_of_use)
        val terms = activity.startedActivity()
        assertEquals(Utils.readRawResource(activity, R.raw.terms_of_service), terms.getStringExtra("html_content"))
        activity.tap(R.id.endButtonsContainer)
        activity.premiumDialog()!!.requireView().findViewById<View>(R.id.privacy_policy).performClick()
        val privacy = activity.startedActivity()
        assertEquals(WebViewActivity::class.java.name, privacy.component!!.className)
        assertEquals(Utils.readRawResource(activity, R.raw.privacy_policy), privacy.getStringExtra("html_content"))
        val web = Robolectric.buildActivity(WebViewActivity::class.java, terms).setup().get()
        assertEquals(terms.getStringExtra("html_content"),
            shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL.data)
    }
}
