/*
 * Holds the subscription product identifier, the API key, and separate test and real ad unit
 * identifiers for native and interstitial ads.
 */
package evtalor.nonstop.cam.utils

object MonetizationConstants {
    const val MONTHLY_SUBSCRIPTION_ID = "com.evtalor.nonstopcam.monthlypremium"
    const val REVENUE_CAT_ID = "REVENUECAT_API_KEY_PLACEHOLDER"
    const val NATIVE_AD_TEST_ID = "ca-app-pub-3940256099942544/2247696110"
    const val NATIVE_AD_REAL_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/NATIVE_AD_UNIT_PLACEHOLDER"
    const val INTERSTITIAL_AD_TEST_ID = "ca-app-pub-3940256099942544/1033173712"
    const val INTERSTITIAL_AD_REAL_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_AD_UNIT_PLACEHOLDER"
}
