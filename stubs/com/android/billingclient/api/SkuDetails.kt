// Stand-in for Google Play Billing (not served by any registry): a product and its price.
package com.android.billingclient.api

class SkuDetails(val sku: String, val price: String, val type: String = BillingClient.SkuType.INAPP) {
    override fun toString(): String = "SkuDetails(sku=$sku, price=$price, type=$type)"
}
