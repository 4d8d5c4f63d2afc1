// Stand-in for Google Play Billing (not served by any registry): purchase update callback.
package com.android.billingclient.api

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}
