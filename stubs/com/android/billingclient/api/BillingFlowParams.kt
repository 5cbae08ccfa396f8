// Stand-in for the Google Play Billing Library 1.x BillingFlowParams (com.android.billingclient.api), not the
// real library: the product a purchase flow is asked for.
package com.android.billingclient.api

class BillingFlowParams private constructor(val skuDetails: SkuDetails?) {

    /**
     * Only the product can be set here, whereas the library's builder also takes an account id and
     * an old SKU to replace.
     */
    class Builder internal constructor() {
        private var skuDetails: SkuDetails? = null

        fun setSkuDetails(skuDetails: SkuDetails): Builder {
            this.skuDetails = skuDetails
            return this
        }

        fun build(): BillingFlowParams = BillingFlowParams(skuDetails)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
