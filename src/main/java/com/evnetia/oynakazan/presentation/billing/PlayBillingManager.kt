/*
 * Manages Google Play in-app purchases for a lifecycle owner. It connects a BillingClient, starts
 * purchase flows, consumes owned purchases and sends each one to a server verification use case.
 * Purchases move along one path: queryPurchases fills unconsumedPurchases, and consumeProducts
 * consumes each through consumeAsync. addUnverifiedPurchase then writes each as JSON into
 * SharedPreferences under its orderId, and processUnverifiedPurchases reloads every stored value
 * and verifies it. The connected flag gates billing calls, and a lost connection is retried after
 * a delay on the scope built from job. Results reach the UI through the nullable callback as
 * Triples from createUIResponseFromCode, and create must run first because job and billingClient
 * are lateinit.
 */
package com.evnetia.oynakazan.presentation.billing

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.core.content.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.google.gson.Gson
import com.evnetia.oynakazan.data.mapForbidden
import com.evnetia.oynakazan.domain.ApiErrorException
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.EventBus
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.formatThrowable
import com.evnetia.oynakazan.domain.model.home.HomeDataModel
import com.evnetia.oynakazan.domain.model.profile.VerifyPurchaseModel
import com.evnetia.oynakazan.domain.purchase.VerifyPurchaseUseCase
import com.evnetia.oynakazan.presentation.billing.model.PurchaseModel
import com.evnetia.oynakazan.presentation.billing.model.SkuDetailsModel
import com.evnetia.oynakazan.presentation.model.PurchaseSuccessEvent
import com.oynakazanapp.android.R
import io.reactivex.Maybe
import io.reactivex.rxkotlin.subscribeBy
import java.util.LinkedList
import java.util.Queue
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONException

/**
 * Observes a lifecycle through the annotated methods and acts as its own CoroutineScope, so every
 * launch here runs on Dispatchers.Default under job. The SharedPreferences passed in serves as the
 * store of pending purchases: processUnverifiedPurchases tries to parse every string value it
 * holds as a PurchaseModel.
 */
class PlayBillingManager(private val appContext: Context, private val gson: Gson, private val sharedPreferences : SharedPreferences,  private val logger: AnalyticsTracker, private val _verifyPurchase: VerifyPurchaseUseCase) : LifecycleObserver, CoroutineScope {
    /**
     * Created in create and cancelled in destroy, so the pending reconnect delays and the
     * verification loop stop together when the owner is destroyed.
     */
    lateinit private var job: Job
    lateinit private var billingClient: BillingClient
    /**
     * Cleared in destroy; every use goes through ?. so events that arrive before it is set or
     * after destroy are dropped.
     */
    var callback : BillingCallbacks? = null

    /**
     * Kept so startConnection can swap in a fresh listener for each attempt and destroy can drop
     * it.
     */
    private var connectionStateListener : BillingClientStateListener? = null
    /**
     * Built as the object is constructed because create hands it to the BillingClient builder, and
     * it receives the results of every launchBillingFlow.
     */
    private val purchaseUpdateListener: PurchasesUpdatedListener = createPurchaseUpdateListener()
    /**
     * Filled by addUnverifiedPurchase, rebuilt from SharedPreferences by
     * processUnverifiedPurchases and drained by that method's coroutine.
     */
    private val unverifiedPurchases : Queue<PurchaseModel> = LinkedList<PurchaseModel>()
    /**
     * Rebuilt from scratch on each successful queryPurchases and drained by consumeProducts.
     */
    private val unconsumedPurchases : Queue<PurchaseModel> = LinkedList<PurchaseModel>()
    /**
     * True while a consume batch is outstanding, so a second consumeProducts call does not start
     * another batch; it is reset when the queue empties or a consume fails.
     */
    private var consuming = false
    /**
     * Set only by the connection listener; purchase, consumeProducts, processUnconsumedPurchases
     * and queryPurchaseHistory all check it before touching billingClient.
     */
    private var connected = false
    /**
     * Guards processUnverifiedPurchases against reloading while its coroutine is still draining
     * the queue; the coroutine resets it when the queue runs dry.
     */
    private var unverifiedLoaded = false

    /**
     * Prevents overlapping history queries; historyFetched becomes true after the first OK answer
     * and stops all later queries for this instance.
     */
    private var historyQueryInProgress = false
    private var historyFetched = false


    /**
     * Combining job with Dispatchers.Default means cancelling job cancels every coroutine launched
     * from this object.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Default

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun create() {
        // A new Job on each create, so a scope cancelled by an earlier destroy is not reused.
        job = Job()

        billingClient = BillingClient.newBuilder(appContext)
            .setListener(purchaseUpdateListener)
            .build()
        // Setup is asynchronous; only the listener's OK branch sets connected and calls resume.
        startConnection()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun resume() {
        // processUnconsumedPurchases returns false when not connected or when queryPurchases
        // fails, and in that case it is invoked a second time. Before setup finishes both calls do
        // nothing, because the setup listener calls resume again once the connection is OK.
        if (!processUnconsumedPurchases()) {
            processUnconsumedPurchases()
        }

        // Runs after the purchase queue is processed; it does nothing if history was already
        // fetched or a query is still running.
        queryPurchaseHistory(BillingClient.SkuType.INAPP)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    internal fun destroy() {
        // Stops any delayed reconnect so startConnection is not called on a client that is
        // shutting down.
        job.cancel()

        // endConnection is called only when the client exists and reports it is ready.
        if (this::billingClient.isInitialized) {
            if (billingClient.isReady) {
                billingClient.endConnection()
            }
        }

        connectionStateListener = null
        callback = null
    }


    /**
     * Every attempt, including the delayed retries, registers a newly created listener with the
     * same client.
     */
    private fun startConnection() {
        connectionStateListener = null
        connectionStateListener = createConnectionStateListener()
        // The !! holds because the field was assigned on the line above.
        billingClient.startConnection(connectionStateListener!!)
    }

    private fun createConnectionStateListener(): BillingClientStateListener {
        return object : BillingClientStateListener {
            /**
             * On OK, connected is set and resume consumes the owned purchases and fetches history.
             * On SERVICE_DISCONNECTED or SERVICE_UNAVAILABLE, it retries after 2500 ms. Any other
             * failure code leaves the client disconnected until purchase or
             * createUIResponseFromCode schedules a reconnect.
             */
            override fun onBillingSetupFinished(@BillingClient.BillingResponse billingResponseCode: Int) {
                val bundle = Bundle()
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    bundle.putString("caller", "createConnectionStateListener->onBillingSetupFinished")
                    bundle.putString("message",  "onBillingSetupFinished success: " + billingResponseCode)
                    logger.trackStatefulEvent("purchase", bundle, ResultState.Empty);
                    // Set before resume because each helper resume calls returns early while
                    // connected is false.
                    connected = true
                    resume()
                } else {
                    bundle.putString("caller", "createConnectionStateListener->onBillingSetupFinished")
                    bundle.putString("message",  "onBillingSetupFinished fail: " + billingResponseCode)
                    logger.trackStatefulEvent("purchase", bundle, ResultState.Failed);
                    connected = false

                    if (billingResponseCode == BillingClient.BillingResponse.SERVICE_DISCONNECTED || billingResponseCode == BillingClient.BillingResponse.SERVICE_UNAVAILABLE) {
                        launch {
                            // service is not available, try to connect again after a delay
                            delay(2500)
                            startConnection()
                        }
                    }
                }
            }

            /**
             * Every disconnect schedules a retry after 2500 ms, and failed setups keep
             * rescheduling until setup succeeds or job is cancelled.
             */
            override fun onBillingServiceDisconnected() {
                val bundle = Bundle()
                bundle.putString("caller", "createConnectionStateListener->onBillingServiceDisconnected")
                logger.trackStatefulEvent("purchase", bundle, ResultState.Failed);
                connected = false

                launch {
                    // service is not available, try to connect again after a delay
                    delay(2500)
                    startConnection()
                }
            }
        }
    }

    /**
     * Maps a billing response code to a Triple of success flag, string resource id and a third
     * flag. The third flag is false for OK, USER_CANCELED and ITEM_NOT_OWNED and true for every
     * other code. Some branches act as well as map: ITEM_ALREADY_OWNED re-queries owned purchases,
     * and SERVICE_UNAVAILABLE and SERVICE_DISCONNECTED schedule a reconnect after 1000 ms. For
     * example, USER_CANCELED yields (false, empty_string, false) and logs nothing.
     */
    private fun createUIResponseFromCode(responseCode: Int): Triple<Boolean, Int, Boolean> {
        return when (responseCode) {
            BillingClient.BillingResponse.OK -> { Triple(true, R.string.iap_success, false) }
            BillingClient.BillingResponse.ITEM_UNAVAILABLE -> {
                val bundle = Bundle()
                bundle.putString("caller", "createUIResponseFromCode")
                bundle.putString("data", "responseCode " + responseCode)
                bundle.putString("message",  "ITEM_UNAVAILABLE")
                logger.trackStatefulEvent("purchase", bundle, ResultState.Cancelled);
                Triple(false, R.string.iap_item_unavailable, true)
            }
            BillingClient.BillingResponse.USER_CANCELED -> { Triple(false, R.string.empty_string, false) }
            BillingClient.BillingResponse.ITEM_NOT_OWNED -> {
                val bundle = Bundle()
                bundle.putString("caller", "createUIResponseFromCode")
                bundle.putString("data", "responseCode " + responseCode)
                bundle.putString("message",  "ITEM_NOT_OWNED")
                logger.trackStatefulEvent("purchase", bundle, ResultState.Cancelled);
                Triple(false, R.string.iap_not_owned, false)
            }
            BillingClient.BillingResponse.ITEM_ALREADY_OWNED -> {
                val bundle = Bundle()
                bundle.putString("caller", "createUIResponseFromCode")
                bundle.putString("data", "responseCode " + responseCode)
                bundle.putString("message",  "ITEM_ALREADY_OWNED")
                logger.trackStatefulEvent("purchase", bundle, ResultState.Cancelled);
                // Re-querying lets the item already owned be consumed and verified, which frees it
                // to be bought again.
                processUnconsumedPurchases()
                Triple(false, R.string.iap_already_owned, true)
            }
            BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED -> {
                val bundle = Bundle()
                bundle.putString("caller", "createUIResponseFromCode")
                bundle.putString("data", "responseCode " + responseCode)
                bundle.putString("message",  "FEATURE_NOT_SUPPORTED")
                logger.trackStatefulEvent("purchase", bundle, ResultState.Cancelled);
                Triple(false, R.string.iap_unsupported_feature, true)
            }
            BillingClient.BillingResponse.ERROR -> {
                val bundle = Bundle()
                bundle.putString("caller", "createUIResponseFromCode")
                bundle.putString("data", "responseCode " + responseCode)
                bundle.putString("message",  "ERROR")
                logger.trackStatefulEvent("purchase", bundle, ResultState.Cancelled);
                Triple(false, R.string.iap_fatal_error, true)
            }
            BillingClient.BillingResponse.DEVELOPER_ERROR -> {
                val bundle = Bundle()
                bundle.putString("caller", "createUIResponseFromCode")
                bundle.putString("data", "responseCode " + responseCode)
                bundle.putString("message",  "DEVELOPER_ERROR")
                logger.trackStatefulEvent("purchase", bundle, ResultState.Cancelled);
                Triple(false, R.string.iap_developer_error, true)
            }
            BillingClient.BillingResponse.SERVICE_UNAVAILABLE -> {
                val bundle = Bundle()
                bundle.putString("caller", "createUIResponseFromCode")
                bundle.putString("data", "responseCode " + responseCode)
                bundle.putString("message",  "SERVICE_UNAVAILABLE")
                logger.trackStatefulEvent("purchase", bundle, ResultState.Failed);
                // Reconnects after 1000 ms, sooner than the 2500 ms used by the connection
                // listener.
                launch {
                    // service is not available, try to connect again after a delay
                    delay(1000)
                    startConnection()
                }
                Triple(false, R.string.iap_service_unavailable, true)
            }
            BillingClient.BillingResponse.BILLING_UNAVAILABLE -> {
                val bundle = Bundle()
                bundle.putString("caller", "createUIResponseFromCode")
                bundle.putString("data", "responseCode " + responseCode)
                bundle.putString("message",  "BILLING_UNAVAILABLE")
                logger.trackStatefulEvent("purchase", bundle, ResultState.Cancelled);
                Triple(false, R.string.iap_billing_unavailable, true)
            }
            // The only failure branch that logs nothing.
            BillingClient.BillingResponse.SERVICE_DISCONNECTED -> {
                launch {
                    // service is disconnected, try to connect again after a delay
                    delay(1000)
                    startConnection()
                }
                Triple(false, R.string.iap_service_disconnected, true)
            }
            else -> {
                val bundle = Bundle()
                bundle.putString("caller", "createUIResponseFromCode")
                bundle.putString("data", "responseCode " + responseCode)
                bundle.putString("message",  "unknown response code")
                logger.trackStatefulEvent("purchase", bundle, ResultState.Cancelled);
                Triple(false, R.string.iap_wtf_error, true)
            }
        }
    }

    /**
     * Needs connected to be true. The SkuDetailsModel is turned into JSON by Gson and parsed back
     * by SkuDetails, so its serialized field names must match what SkuDetails reads; a
     * JSONException from that parse propagates to the caller. The returned Triple only tells
     * whether the flow started, while the purchase result arrives later through
     * purchaseUpdateListener.
     */
    @Throws(JSONException::class)
    fun purchase(activity: Activity, product: SkuDetailsModel) : Triple<Boolean, Int, Boolean> {
        if (connected) {
            val skuDetailsJson = gson.toJson(product)
            val responseCode = billingClient.launchBillingFlow (activity, BillingFlowParams.newBuilder().setSkuDetails(SkuDetails(skuDetailsJson)).build())
            return createUIResponseFromCode(responseCode)
        } else {
            val bundle = Bundle()
            bundle.putString("caller", "purchase")
            bundle.putString("data", "product " + product)
            bundle.putString("message",  "not connected")
            logger.trackStatefulEvent("purchase", bundle, ResultState.Empty);
            // While disconnected, tries to reconnect after 1000 ms and reports the disconnected
            // message right away.
            launch {
                // not connected, try to connect again after a delay
                delay(1000)
                startConnection()
            }
            return Triple(false, R.string.iap_service_disconnected, true)
        }
    }

    /**
     * On OK with a list, logs the first purchase and forwards the whole list to
     * callback.onSkuDetailsLoaded. Otherwise it maps the code, which may also trigger a reconnect
     * or a re-query, and passes the Triple to onPurchasesRestored.
     */
    private fun createPurchaseUpdateListener():PurchasesUpdatedListener {
        return PurchasesUpdatedListener { responseCode, purchases ->
            if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
                val bundle = Bundle()
                bundle.putString("caller", "createPurchaseUpdateListener")
                bundle.putString("data", "purchases[0] " + purchases[0])
                bundle.putString("message",  "success")
                logger.trackStatefulEvent("purchase", bundle, ResultState.Empty)

                callback?.onSkuDetailsLoaded(purchases)


                for (purchase in purchases) {
                }
            } else {
                val bundle = Bundle()
                bundle.putString("caller", "createPurchaseUpdateListener")
                bundle.putString("data", "responseCode: " + responseCode)
                bundle.putString("message",  "fail")
                logger.trackStatefulEvent("purchase", bundle, ResultState.Failed)
                callback?.onPurchasesRestored(createUIResponseFromCode(responseCode))
            }
        }
    }

    /**
     * Takes one of three paths. When disconnected, it logs and reports SERVICE_DISCONNECTED
     * through onPurchaseVerified only if purchases are waiting; that mapping also schedules a
     * reconnect. With an empty queue, it goes straight to verifying stored purchases. Otherwise it
     * starts a consume batch unless one is already running.
     */
    private fun consumeProducts() {
        if (connected) {
            if (unconsumedPurchases.isNotEmpty()){
                if(!consuming) {
                    consuming = true
                    var consumed = false

                    var bundle = Bundle()
                    bundle.putString("message", "Consuming")
                    bundle.putString("caller", "consumeProducts")
                    bundle.putString("data", "unconsumedPurchases.size: " + unconsumedPurchases.size)
                    logger.trackStatefulEvent("purchase", bundle, ResultState.Empty)

                    // Polls the queue without waiting for any consume to finish, starting one
                    // consumeAsync per purchase. For example, three queued purchases start three
                    // consumes, then poll returns null and the loop ends.
                    while (!consumed) {
                        val purchase = unconsumedPurchases.poll()
                        if (purchase != null) {
                            this.callback?.setLoading(true)

                            // On OK, the purchase is reported and persisted for verification. On
                            // failure, the batch flag is reset, the mapped error is reported and
                            // verification of already stored purchases still runs.
                            billingClient.consumeAsync(purchase.purchaseToken) { responseCode, outToken ->
                                if (responseCode == BillingClient.BillingResponse.OK) {
                                    val bundle = Bundle()
                                    bundle.putString("caller", "consumeProducts")
                                    bundle.putString("data", "purchase: " + purchase)
                                    bundle.putString("message",  "success")
                                    logger.trackStatefulEvent("purchase", bundle, ResultState.Empty)
                                    callback?.onPurchaseUpdated(purchase)

                                    addUnverifiedPurchase(purchase)
                                } else {
                                    val bundle = Bundle()
                                    bundle.putString("caller", "consumeProducts")
                                    bundle.putString("data", "purchase: " + purchase)
                                    bundle.putString("exception",  "billingClient.consumeAsync response: "  + responseCode)
                                    logger.trackStatefulEvent("purchase", bundle, ResultState.Cancelled);

                                    consuming = false
                                    callback?.onPurchaseVerified(createUIResponseFromCode(responseCode))
                                    processUnverifiedPurchases()
                                }

                                // Ends the batch when nothing remains queued: clears loading,
                                // resets consuming and starts verifying the stored purchases.
                                if (unconsumedPurchases.size == 0) {
                                    consumed = true
                                    consuming = false
                                    this.callback?.setLoading(false)
                                    processUnverifiedPurchases()
                                }
                            }
                        } else {
                            // Reached once the queue is drained, since poll returns null on an
                            // empty queue; this ends the loop.
                            val bundle = Bundle()
                            bundle.putString("exception", "purchase is null: " + purchase)
                            bundle.putString("caller", "consumeProducts")
                            logger.trackStatefulEvent("purchase", bundle, ResultState.Cancelled);

                            consumed = true
                        }
                    }
                }
            } else {
                processUnverifiedPurchases()
            }
        } else {
            val bundle = Bundle()
            bundle.putString("exception", "not connected")
            bundle.putString("caller", "consumeProducts")
            bundle.putString("data", "unconsumedPurchases.size: " + unconsumedPurchases.size)
            logger.trackStatefulEvent("purchase", bundle, ResultState.Failed);
            if (unconsumedPurchases.size > 0) {
                callback?.onPurchaseVerified(createUIResponseFromCode(BillingClient.BillingResponse.SERVICE_DISCONNECTED))
            }
        }
    }

    /**
     * Returns true only when connected and queryPurchases answered OK. The queue is cleared first
     * so it mirrors the current owned list, and purchases are deduplicated by orderId, so two
     * entries sharing one orderId queue once.
     */
    private fun processUnconsumedPurchases() : Boolean {
        var result = false
        if (connected) {
            // queryPurchases is synchronous and returns its result object directly, with no
            // listener.
            val purchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP)

            if (purchases.responseCode == BillingClient.BillingResponse.OK) {
                val purchaseList = purchases.purchasesList
                unconsumedPurchases.clear()
                for(purchase in purchaseList) {
                    // skip purchases whose order is already queued
                    if(!unconsumedPurchases.any { it.orderId == purchase.orderId }) {
                        unconsumedPurchases.offer(PurchaseModel.factory(purchase))
                    }
                }

                consumeProducts()
                result = true
            } else {
                val bundle = Bundle()
                bundle.putString("exception", purchases.responseCode.toString())
                bundle.putString("caller", "processUnconsumedPurchases")
                logger.trackStatefulEvent("purchase", bundle, ResultState.Failed);
                // The mapped Triple is thrown away; the call is kept for its logging and its
                // reconnect or re-query side effects.
                createUIResponseFromCode(purchases.responseCode)
            }
        }

        return result
    }

    /**
     * Writes with commit=true before queueing, so the record is stored synchronously and outlives
     * the process. A second write for the same orderId overwrites the first. If serializing or
     * writing throws, the failure is logged and the purchase is not queued.
     */
    private fun addUnverifiedPurchase(purchase:PurchaseModel) {
        try {
            val json = gson.toJson(purchase)

            sharedPreferences.edit(commit = true) {
                putString(purchase.orderId, json)
            }

            unverifiedPurchases.offer(purchase)
        } catch (exception: Exception) {
            val bundle = Bundle()
            bundle.putString("exception", formatThrowable(exception))
            bundle.putString("caller", "addUnverifiedPurchase")
            bundle.putString("data", "purchase: " + purchase)
            logger.trackStatefulEvent("deserialize", bundle, ResultState.Cancelled);
        }
    }

    /**
     * Always returns true. Outcomes are reported only through callbacks. An ApiErrorException
     * removes the stored record so it is not retried. Any other error keeps it for the next load
     * and reports success=true with iap_verify_error.
     */
    private fun verifyPurchaseModel(purchaseModel :PurchaseModel) : Boolean {
        // Takes only the first element the use case emits and subscribes without choosing a
        // scheduler, so threading depends on the use case. On success, the stored record is
        // removed, onPurchaseConsumed fires and a PurchaseSuccessEvent carrying the returned
        // wildcards goes out on EventBus.
        val subscribeOn: Maybe<HomeDataModel.HomeProfileModel.ProfileWildcards> = _verifyPurchase.verifyPurchase(VerifyPurchaseModel(productId = purchaseModel.productId, transactionId = purchaseModel.orderId, purchaseToken = purchaseModel.purchaseToken, platform = "Android")).firstElement()
        subscribeOn.subscribeBy(
            onError = { error ->
                val bundle = Bundle()
                bundle.putString("exception", formatThrowable(error))
                bundle.putString("caller", "verifyPurchase")
                logger.trackStatefulEvent("purchase", bundle, ResultState.Cancelled);

                val mappedError = error.mapForbidden(gson)
                if(mappedError is ApiErrorException){
                    sharedPreferences.edit(commit = true) {
                        remove(purchaseModel.orderId)
                    }

                    val apiErrorModel = mappedError.apiErrorModel
                    when {
                        // A non-blank server message is passed as text through onError; otherwise
                        // the generic error resource goes through onPurchaseChecked.
                        apiErrorModel != null && !apiErrorModel.message.isBlank() ->{
                            callback?.onError(Triple(false, apiErrorModel.message, true))
                        }
                        else -> {
                            callback?.onPurchaseChecked(Triple(false, R.string.error, true))
                        }
                    }
                } else {
                    callback?.onPurchaseChecked(Triple(true, R.string.iap_verify_error, true))
                }
            },
            onSuccess = {
                val bundle = Bundle()
                bundle.putString("caller", "verifyPurchase")
                bundle.putString("data", "purchase:"  + purchaseModel)
                bundle.putString("message",  "success")
                logger.trackStatefulEvent("purchase", bundle, ResultState.Empty);

                sharedPreferences.edit(commit = true) {
                    remove(purchaseModel.orderId)
                }

                this.callback?.onPurchaseConsumed(purchaseModel)

                EventBus.post(PurchaseSuccessEvent(it))
            })

        return true
    }

    /**
     * Replaces the in-memory queue with every value in the preferences file; non-string or blank
     * values and unparsable JSON are logged and skipped. Records are removed only by
     * verifyPurchaseModel, so a record that fails to parse stays stored and is tried again on each
     * load.
     */
    private fun processUnverifiedPurchases() {
        if(!unverifiedLoaded) {
            unverifiedLoaded = true

            unverifiedPurchases.clear()
            for (json in sharedPreferences.all.values) {
                if (json is String && !json.isBlank()) {
                    try {
                        val purchase = gson.fromJson(json, PurchaseModel::class.java)
                        unverifiedPurchases.offer(purchase)
                    } catch (exception: Exception) {
                        val bundle = Bundle()
                        bundle.putString("exception", formatThrowable(exception))
                        bundle.putString("caller", "processUnverifiedPurchases")
                        bundle.putString("data", json.toString())
                        logger.trackStatefulEvent("deserialize", bundle, ResultState.Cancelled);
                    }
                } else {
                    val bundle = Bundle()
                    bundle.putString("exception", "json is not string or blank: " + json)
                    bundle.putString("caller", "processUnverifiedPurchases")
                    logger.trackStatefulEvent("local_storage", bundle, ResultState.Cancelled);
                }
            }

            // Drains the queue on Dispatchers.Default and calls verifyPurchaseModel for each
            // purchase. Whether a call waits for the server depends on the use case, so loading
            // may end and the guard may reset before any verification answers.
            launch {
                var processed = false
                while (!processed) {
                    val purchase = unverifiedPurchases.poll()
                    if (purchase != null) {
                        this@PlayBillingManager.callback?.setLoading(true)
                        verifyPurchaseModel(purchase)
                    } else {
                        processed = true
                        this@PlayBillingManager.callback?.setLoading(false)
                        this@PlayBillingManager.unverifiedLoaded = false
                    }
                }
            }
        }
    }

    /**
     * A query is sent only when connected, none is running and none has succeeded yet; the
     * in-progress flag is cleared when the answer arrives, whatever its code.
     */
    private fun queryPurchaseHistory(skuType: String) {
        if (!historyQueryInProgress && connected) {
            if (!historyFetched) {
                historyQueryInProgress = true
                billingClient.queryPurchaseHistoryAsync(
                    skuType,
                    object : PurchaseHistoryResponseListener {
                        override fun onPurchaseHistoryResponse(responseCode: Int, purchasesList: MutableList<Purchase>?) {
                            historyQueryInProgress = false

                            if (responseCode == BillingClient.BillingResponse.OK) {
                                historyFetched = true
                                // Turns analytics tracking on only when the history holds at least
                                // one purchase; a null or empty list turns it off.
                                logger.setTrackingEnabled(purchasesList != null && purchasesList.isNotEmpty())
                            } else {
                                val bundle = Bundle()
                                bundle.putString("caller", "recentPurchaseHistory")
                                bundle.putString("data", "responseCode " + responseCode)
                                logger.trackStatefulEvent("purchase", bundle, ResultState.Cancelled);
                                // Leaving historyFetched false lets the next resume try the query
                                // again.
                                historyFetched = false
                            }
                        }
                    }
                )
            }
        }
    }
}
