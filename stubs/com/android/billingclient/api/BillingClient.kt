// Stand-in for Google Play Billing (not served by any registry): a store that connects at once,
// lists what tests recorded and answers every billing flow as not paid.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor(@Suppress("UNUSED_PARAMETER") context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        fun enablePendingPurchases(): Builder = this

        fun setListener(listener: PurchasesUpdatedListener): Builder {
            this.listener = listener
            return this
        }

        fun build(): BillingClient = BillingClient(listener)
    }

    private val purchases = mutableListOf<Purchase>()

    fun startConnection(listener: BillingClientStateListener) {
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun queryPurchases(@Suppress("UNUSED_PARAMETER") skuType: String): Purchase.PurchasesResult {
        val recorded = synchronized(purchases) { purchases.toList() }
        return Purchase.PurchasesResult(BillingResult(BillingResponseCode.OK), recorded)
    }

    fun launchBillingFlow(
        @Suppress("UNUSED_PARAMETER") activity: Activity,
        @Suppress("UNUSED_PARAMETER") params: BillingFlowParams
    ): BillingResult {
        val result = BillingResult(BillingResponseCode.USER_CANCELED, "Not paid")
        Handler(Looper.getMainLooper()).post { listener?.onPurchasesUpdated(result, null) }
        return result
    }

    fun acknowledgePurchase(
        params: AcknowledgePurchaseParams,
        listener: AcknowledgePurchaseResponseListener
    ) {
        synchronized(purchases) { purchases.filter { it.purchaseToken == params.purchaseToken } }
            .forEach { it.isAcknowledged = true }
        listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK))
    }

    /**
     * Records a purchase of [sku] in [purchaseState] (see [Purchase.PurchaseState]), keeps it for
     * [queryPurchases] and hands it to the PurchasesUpdatedListener with OK, on the calling thread.
     * Only tests call it; nothing in the app does.
     */
    fun deliverPurchaseForTest(sku: String, purchaseState: Int): Purchase {
        val purchase = Purchase(sku, "token-$sku", purchaseState)
        synchronized(purchases) { purchases.add(purchase) }
        listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
        return purchase
    }

    companion object {
        fun newBuilder(context: Context): Builder = Builder(context)
    }
}
