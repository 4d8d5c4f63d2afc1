// Stand-in for Google Play Billing (not served by any registry): one purchase of a SKU.
package com.android.billingclient.api

class Purchase(val sku: String, val purchaseToken: String, val purchaseState: Int) {
    /** Set once the app acknowledges the purchase. */
    var isAcknowledged = false
        internal set

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }

    class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>?) {
        val responseCode: Int
            get() = billingResult.responseCode
    }

    override fun toString(): String =
        "Purchase(sku=$sku, purchaseToken=$purchaseToken, purchaseState=$purchaseState)"
}
