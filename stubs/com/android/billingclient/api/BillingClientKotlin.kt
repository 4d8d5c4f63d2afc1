// Stand-in for Google Play Billing (not served by any registry): the coroutine SKU query,
// which lists every SKU asked about as a paid product.
package com.android.billingclient.api

suspend fun BillingClient.querySkuDetails(params: SkuDetailsParams): SkuDetailsResult =
    SkuDetailsResult(
        BillingResult(BillingClient.BillingResponseCode.OK),
        params.skusList.map { SkuDetails(it, "\$0.99", params.skuType) }
    )
