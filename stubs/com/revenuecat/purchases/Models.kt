// Stand-in for RevenueCat's models in com.revenuecat.purchases (billing service, not reachable
// here): CustomerInfo, EntitlementInfos, EntitlementInfo, Offerings, Offering, Package,
// PurchasesError, PurchasesErrorCode, ProductType, PurchaseParams.
package com.revenuecat.purchases

import android.app.Activity
import com.revenuecat.purchases.models.StoreProduct

class CustomerInfo(val entitlements: EntitlementInfos)

class EntitlementInfos(val active: Map<String, EntitlementInfo>)

class EntitlementInfo(val isActive: Boolean)

class Offerings(val current: Offering?)

class Offering(val availablePackages: List<Package>)

class Package(val product: StoreProduct)

class PurchasesError(val code: PurchasesErrorCode, val message: String)

/**
 * Only one code is defined here, while the real enum has many more.
 */
enum class PurchasesErrorCode {
    ProductNotAvailableForPurchaseError
}

enum class ProductType {
    SUBS
}

class PurchaseParams private constructor() {

    class Builder(activity: Activity, product: StoreProduct) {
        fun build() = PurchaseParams()
    }
}
