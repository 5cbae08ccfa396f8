package com.evnetia.oynakazan.presentation.ui.home.shop

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import com.android.billingclient.api.BillingClient
import com.evnetia.oynakazan.presentation.ui.home.HomeTest
import com.oynakazanapp.android.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ShopTest : HomeTest() {

    @After fun forgetPurchases() = BillingClient.resetForTest()

    private fun openShop(extraHealth: Long) {
        openHome { this.extraHealth = extraHealth }
        click(R.id.label_market)
        waitUntil("the shop with its packages") { shows(R.string.shop_referans_kodum) && text(R.id.text_ekstra_can_count) == "$extraHealth" }
    }

    /** Taps the price of the [index]th package in the shop's row [rowId]. */
    private fun buy(rowId: Int, index: Int = 0) =
        activity.findViewById<LinearLayout>(rowId).getChildAt(index).findViewById<View>(R.id.text_price).performClick()

    @Test fun `the unpaid store answers that the item can't be bought and nothing is credited`() {
        openHome { extraHealth = 2 }
        click(R.id.view_card_ekstra_can)
        waitUntil("the shop with its packages") { shows(R.string.shop_referans_kodum) && text(R.id.text_ekstra_can_count) == "2" }
        buy(R.id.layout_ekstra_can, 1)
        waitForSnackbar(activity.getString(R.string.iap_item_unavailable))
        assertEquals(2L, backend.user(phone)!!.extraHealth)
        click(R.id.label_paylas)
        startedActivity().let { assertEquals(Intent.ACTION_SEND, it.action); assertTrue(it.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("yarismaci")) }
    }

    @Test fun `a purchase the store reports is consumed, verified and credited on home`() {
        openShop(extraHealth = 2)
        BillingClient.reportPurchaseForTest("fulljoker_2", "order-1", "token-1")
        controller!!.pause().resume() // the store's purchase screen closes
        waitForSnackbar(activity.getString(R.string.iap_verify_success))
        click(R.id.image_back)
        waitUntil("home with the new counts") {
            listOf(R.id.text_ekstra_can_count, R.id.text_cift_cevap_count, R.id.text_eleme_count).map { text(it) } == listOf("4", "2", "2")
        }
    }

    @Test fun `a purchase token used before is refused with the server's message and credits nothing`() {
        openShop(extraHealth = 0)
        BillingClient.reportPurchaseForTest("extralife_1", "order-1", "token-1")
        controller!!.pause().resume()
        waitForSnackbar(activity.getString(R.string.iap_verify_success))
        BillingClient.reportPurchaseForTest("extralife_1", "order-2", "token-1")
        buy(R.id.layout_ekstra_can) // the store answers that it is owned, and the app consumes and verifies it
        waitForSnackbar("Bu satın alma daha önce kullanılmış")
        assertEquals(1L, backend.user(phone)!!.extraHealth)
        assertEquals("1", text(R.id.text_ekstra_can_count))
    }
}
