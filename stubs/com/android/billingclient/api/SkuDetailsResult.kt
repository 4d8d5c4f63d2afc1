// Stand-in for Google Play Billing (not served by any registry): the answer to a SKU query.
package com.android.billingclient.api

class SkuDetailsResult(val billingResult: BillingResult, val skuDetailsList: List<SkuDetails>?)
