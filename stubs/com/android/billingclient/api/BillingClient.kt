// Stand-in for the Google Play Billing Library 1.x (com.android.billingclient.api.BillingClient), not the
// real library. It plays a billing service where nothing is ever paid: setup succeeds, no purchase is owned,
// and a purchase flow never completes (a product that is not owned answers ITEM_UNAVAILABLE). Only a test's
// own call to reportPurchaseForTest makes it report a purchase; consuming that purchase removes it from the
// owned ones, the purchase history keeps it. Callbacks arrive on the main thread, as the library's do.
package com.android.billingclient.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class BillingClient private constructor(private val purchasesUpdatedListener: PurchasesUpdatedListener) {

    /** Response codes of the 1.x API. */
    annotation class BillingResponse {
        companion object {
            const val FEATURE_NOT_SUPPORTED = -2
            const val SERVICE_DISCONNECTED = -1
            const val OK = 0
            const val USER_CANCELED = 1
            const val SERVICE_UNAVAILABLE = 2
            const val BILLING_UNAVAILABLE = 3
            const val ITEM_UNAVAILABLE = 4
            const val DEVELOPER_ERROR = 5
            const val ERROR = 6
            const val ITEM_ALREADY_OWNED = 7
            const val ITEM_NOT_OWNED = 8
        }
    }

    /**
     * Only INAPP is defined here; the library's SkuType also has SUBS for subscriptions.
     */
    annotation class SkuType {
        companion object {
            const val INAPP = "inapp"
        }
    }

    /**
     * The context is kept but never used, whereas the library binds to the Play Store service
     * through it.
     */
    class Builder internal constructor(@Suppress("unused") private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener): Builder {
            this.listener = listener
            return this
        }

        fun build(): BillingClient = BillingClient(
            listener ?: throw IllegalArgumentException("Please provide a valid listener for purchases updates.")
        )
    }

    @Volatile
    private var connected = false
    @Volatile
    private var closed = false

    val isReady: Boolean
        get() = connected

    /**
     * The listener's onBillingServiceDisconnected is never called here, whereas the library calls
     * it when its connection to the Play Store service is lost.
     */
    fun startConnection(listener: BillingClientStateListener) {
        mainHandler.post {
            if (closed) {
                // A client is not reused after endConnection
                listener.onBillingSetupFinished(BillingResponse.DEVELOPER_ERROR)
            } else {
                connected = true
                synchronized(lock) { if (!clients.contains(this)) clients.add(this) }
                listener.onBillingSetupFinished(BillingResponse.OK)
            }
        }
    }

    fun endConnection() {
        closed = true
        connected = false
        synchronized(lock) { clients.remove(this) }
    }

    /**
     * Nothing is sold here, so the flow does not start: a product the user already owns (reported by a
     * test and not consumed yet) answers ITEM_ALREADY_OWNED, any other ITEM_UNAVAILABLE.
     */
    fun launchBillingFlow(@Suppress("UNUSED_PARAMETER") activity: android.app.Activity, params: BillingFlowParams): Int {
        if (!connected) return BillingResponse.SERVICE_DISCONNECTED
        val sku = params.skuDetails?.sku ?: return BillingResponse.DEVELOPER_ERROR
        val owned = synchronized(lock) { ownedPurchases.any { it.first == params.skuDetails.type && it.second.sku == sku } }
        return if (owned) BillingResponse.ITEM_ALREADY_OWNED else BillingResponse.ITEM_UNAVAILABLE
    }

    fun queryPurchases(skuType: String): Purchase.PurchasesResult {
        if (!connected) return Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, emptyList())
        val purchases = synchronized(lock) { ownedPurchases.filter { it.first == skuType }.map { it.second } }
        return Purchase.PurchasesResult(BillingResponse.OK, purchases)
    }

    fun consumeAsync(purchaseToken: String, listener: ConsumeResponseListener) {
        val responseCode = when {
            !connected -> BillingResponse.SERVICE_DISCONNECTED
            synchronized(lock) { ownedPurchases.removeAll { it.second.purchaseToken == purchaseToken } } -> BillingResponse.OK
            else -> BillingResponse.ITEM_NOT_OWNED
        }
        mainHandler.post { listener.onConsumeResponse(responseCode, purchaseToken) }
    }

    fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) {
        if (!connected) {
            mainHandler.post { listener.onPurchaseHistoryResponse(BillingResponse.SERVICE_DISCONNECTED, null) }
            return
        }
        val purchases = synchronized(lock) { purchaseHistory.filter { it.first == skuType }.map { it.second } }.toMutableList()
        mainHandler.post { listener.onPurchaseHistoryResponse(BillingResponse.OK, purchases) }
    }

    companion object {
        private val lock = Any()
        /** (sku type, purchase) of the purchases owned and not consumed yet. */
        private val ownedPurchases = mutableListOf<Pair<String, Purchase>>()
        /** (sku type, purchase) of every purchase ever reported, consumed or not. */
        private val purchaseHistory = mutableListOf<Pair<String, Purchase>>()
        /** Connected clients, told of a reported purchase through their PurchasesUpdatedListener. */
        private val clients = mutableListOf<BillingClient>()
        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder(context)

        /**
         * For tests only: the user has paid for [sku]. The purchase becomes owned (until consumed), goes
         * into the history, and every connected client's PurchasesUpdatedListener gets OK with it.
         */
        @JvmStatic
        fun reportPurchaseForTest(sku: String, orderId: String, purchaseToken: String, skuType: String = SkuType.INAPP): Purchase {
            val purchase = Purchase(
                JSONObject()
                    .put("orderId", orderId)
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", purchaseToken)
                    .toString()
            )
            val listeners = synchronized(lock) {
                ownedPurchases.add(skuType to purchase)
                purchaseHistory.add(skuType to purchase)
                clients.filter { it.connected }.map { it.purchasesUpdatedListener }
            }
            listeners.forEach { listener ->
                mainHandler.post { listener.onPurchasesUpdated(BillingResponse.OK, mutableListOf(purchase)) }
            }
            return purchase
        }

        /** For tests only: forgets every reported purchase. */
        @JvmStatic
        fun resetForTest() {
            synchronized(lock) {
                ownedPurchases.clear()
                purchaseHistory.clear()
            }
        }
    }
}
