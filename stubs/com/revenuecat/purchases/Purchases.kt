// Stand-in for RevenueCat's com.revenuecat.purchases.Purchases (billing service, not reachable here).
// It answers as a store with nothing bought and nothing on sale: no active entitlement, no current
// offering, no products, and every purchase fails. Answers are posted to the main thread. Only a
// test's own call to setActiveEntitlementForTest makes an entitlement active.
package com.revenuecat.purchases

import android.os.Handler
import android.os.Looper
import com.revenuecat.purchases.interfaces.GetStoreProductsCallback
import com.revenuecat.purchases.interfaces.PurchaseCallback

class Purchases private constructor() {

    private val activeEntitlements = mutableMapOf<String, EntitlementInfo>()

    /** For tests only: makes the entitlement [identifier] active for this installation. */
    fun setActiveEntitlementForTest(identifier: String) {
        activeEntitlements[identifier] = EntitlementInfo(true)
    }

    fun getProducts(productIds: List<String>, type: ProductType, callback: GetStoreProductsCallback) {
        post { callback.onReceived(emptyList()) }
    }

    fun purchase(purchaseParams: PurchaseParams, callback: PurchaseCallback) {
        post {
            callback.onError(
                PurchasesError(
                    PurchasesErrorCode.ProductNotAvailableForPurchaseError,
                    "The product is not available for purchase."
                ),
                false
            )
        }
    }

    internal fun customerInfo() = CustomerInfo(EntitlementInfos(activeEntitlements.toMap()))

    internal fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    companion object {
        private var instance: Purchases? = null

        val sharedInstance: Purchases
            get() = instance
                ?: throw UninitializedPropertyAccessException("Purchases.configure must be called first")

        /**
         * The configuration is ignored here. Each call makes a new instance, which drops
         * entitlements set for tests.
         */
        fun configure(configuration: PurchasesConfiguration): Purchases =
            Purchases().also { instance = it }
    }
}

fun Purchases.getCustomerInfoWith(
    onError: (PurchasesError) -> Unit,
    onSuccess: (CustomerInfo) -> Unit
) {
    post { onSuccess(customerInfo()) }
}

fun Purchases.restorePurchasesWith(
    onError: (PurchasesError) -> Unit,
    onSuccess: (CustomerInfo) -> Unit
) {
    post { onSuccess(customerInfo()) }
}

fun Purchases.getOfferingsWith(
    onError: (PurchasesError) -> Unit,
    onSuccess: (Offerings) -> Unit
) {
    post { onSuccess(Offerings(null)) }
}
