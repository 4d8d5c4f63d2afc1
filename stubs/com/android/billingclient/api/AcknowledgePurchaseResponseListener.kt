// Stand-in for Google Play Billing (not served by any registry): acknowledgement callback.
package com.android.billingclient.api

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}
