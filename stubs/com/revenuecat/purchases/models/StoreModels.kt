// Stand-in for RevenueCat's com.revenuecat.purchases.models StoreProduct, Price and StoreTransaction
// (billing service, not reachable here).
package com.revenuecat.purchases.models

interface StoreProduct {
    val price: Price
}

class Price(val formatted: String)

class StoreTransaction(val orderId: String?)
