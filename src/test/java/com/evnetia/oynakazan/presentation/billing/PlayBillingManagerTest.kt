/*
 * Checks how Play Billing response codes map to the manager's UI response, using the
 * PlayBillingManager that the Koin graph provides. The private createUIResponseFromCode is reached
 * through reflection and called once per code. Each result is compared with an expected Triple
 * built from the same resource ids the app uses.
 */
package com.evnetia.oynakazan.presentation.billing

import com.android.billingclient.api.BillingClient.BillingResponse
import com.oynakazanapp.android.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayBillingManagerTest {

    /**
     * Koin is started by the Robolectric Application for every test and must be stopped before the
     * next one begins.
     */
    @After fun tearDown() {
        stopKoin() // started by the Application
    }

    /** (success, message, shown) for each billing response code: only OK succeeds; a cancel, and a product not owned, show nothing. */
    @Test fun `billing response codes map to their messages`() {
        // The manager comes from the graph that the Application started, and create() runs before
        // the mapping is called.
        val manager = GlobalContext.get().get<PlayBillingManager>().apply { create() }
        // The method is found by its name and Int parameter type, so renaming it or changing its
        // signature breaks this test at run time rather than at compile time.
        val uiResponse = PlayBillingManager::class.java.getDeclaredMethod("createUIResponseFromCode", Int::class.java).apply { isAccessible = true }
        // Covers every code the mapping names, plus 99, which matches none of them and so must
        // reach the fallback iap_wtf_error message.
        val expected = mapOf(
            BillingResponse.OK to Triple(true, R.string.iap_success, false),
            BillingResponse.USER_CANCELED to Triple(false, R.string.empty_string, false),
            BillingResponse.ITEM_NOT_OWNED to Triple(false, R.string.iap_not_owned, false),
            BillingResponse.ITEM_UNAVAILABLE to Triple(false, R.string.iap_item_unavailable, true),
            BillingResponse.ITEM_ALREADY_OWNED to Triple(false, R.string.iap_already_owned, true),
            BillingResponse.FEATURE_NOT_SUPPORTED to Triple(false, R.string.iap_unsupported_feature, true),
            BillingResponse.ERROR to Triple(false, R.string.iap_fatal_error, true),
            BillingResponse.DEVELOPER_ERROR to Triple(false, R.string.iap_developer_error, true),
            BillingResponse.SERVICE_UNAVAILABLE to Triple(false, R.string.iap_service_unavailable, true),
            BillingResponse.BILLING_UNAVAILABLE to Triple(false, R.string.iap_billing_unavailable, true),
            BillingResponse.SERVICE_DISCONNECTED to Triple(false, R.string.iap_service_disconnected, true),
            99 to Triple(false, R.string.iap_wtf_error, true))
        // Comparing whole maps reports every wrong code in a single failure, instead of stopping
        // at the first.
        assertEquals(expected, expected.mapValues { uiResponse.invoke(manager, it.key) })
    }
}
