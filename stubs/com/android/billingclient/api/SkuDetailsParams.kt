// Stand-in for Google Play Billing (not served by any registry): which SKUs to query.
package com.android.billingclient.api

class SkuDetailsParams private constructor(val skusList: List<String>, val skuType: String) {

    class Builder internal constructor() {
        private var skusList: List<String> = emptyList()
        private var skuType: String = BillingClient.SkuType.INAPP

        fun setSkusList(skusList: List<String>): Builder {
            this.skusList = skusList.toList()
            return this
        }

        fun setType(type: String): Builder {
            this.skuType = type
            return this
        }

        /**
         * An unset type builds here as INAPP, unlike Play Billing, whose build() throws.
         */
        fun build(): SkuDetailsParams = SkuDetailsParams(skusList, skuType)
    }

    companion object {
        fun newBuilder(): Builder = Builder()
    }
}
