package com.evnetia.oynakazan.presentation.ui.home.banktransfer

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.presentation.ui.home.HomeTest
import com.oynakazanapp.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.shadows.ShadowDialog
import java.util.Collections

/** The earnings card, the bank (IBAN) cash-out and their rules, from home against the stand-in. */
class EarningsTest : HomeTest() {

    private fun waitForText(text: String) = waitUntil(text) { text in shownTexts() }

    /** Waits for [text] in a Snackbar, then for it to close (one shown while another comes in can be lost). */
    private fun waitForSnackbarToClose(text: String) {
        waitForSnackbar(text)
        waitUntil("the Snackbar to close") { snackbarText() == null }
    }

    /** Home's earnings card, then its bank card, as the user taps them. */
    private fun openBankScreen(balance: Long) {
        openHome { totalEarning = 120; pendingPayment = balance }
        click(R.id.view_card_earnings)
        waitForText("${balance}TL")
        click(R.id.view_card_bank_account)
    }

    /** From now on, the params of each "api" event the app logs, as text. */
    private fun recordApiEvents(): List<String> {
        val events = Collections.synchronizedList(mutableListOf<String>())
        val tracker = GlobalContext.get().get<AnalyticsTracker>()
        loadKoinModules(module(override = true) {
            single<AnalyticsTracker> {
                object : AnalyticsTracker by tracker {
                    override fun trackStatefulEvent(name: String, params: Bundle, state: ResultState) {
                        if (name == "api") events.add(params.keySet().joinToString { "$it=${params.get(it)}" })
                        tracker.trackStatefulEvent(name, params, state)
                    }
                }
            }
        })
        return events
    }

    private fun cashOut(iban: String, name: String = "Ayşe Yılmaz") {
        type(R.id.input_iban, iban)
        type(R.id.input_ad_soyad, name)
        click(R.id.button_aktar)
    }

    @Test fun underTheMinimumTheBankCardShowsTheMinimumAndParamIsComingSoon() {
        openBankScreen(balance = 30)
        waitUntil("the zero balance dialog") { "Kazancın en az 50TL olduğunda hesabına aktarabilirsin." in dialogTexts() }
        ShadowDialog.getLatestDialog().dismiss()
        assertEquals(null, activity.findViewById<View>(R.id.input_iban))

        click(R.id.view_card_param_account)
        waitUntil("the coming soon dialog") { activity.getString(R.string.money_cok_yakinda) in dialogTexts() }
    }

    @Test fun ibanCashOutPaysTheBalanceOutAndGoesHome() {
        openBankScreen(balance = 70)
        waitForText("Kazancın: 70TL")
        cashOut("TR12 3456 7890")
        waitForSnackbarToClose(activity.getString(R.string.iban_validation_error))

        cashOut("TR330006100519786457841326")
        waitUntil("the success dialog") { dialogTexts().any { it.startsWith("70 TL tutarındaki ödeme talebiniz alındı") } }
        assertEquals(0L, backend.user(phone)!!.pendingPayment)
        ShadowDialog.getLatestDialog().dismiss()
        waitUntil("home") { activity.findViewById<View>(R.id.input_iban)?.isShown != true && shows(R.string.money_kazanclarim).not() }
        click(R.id.view_card_earnings)
        waitForText("0TL")
    }

    @Test fun ibanLengthEdgesTheNameAndARefusalByTheServer() {
        val apiEvents = recordApiEvents()
        openBankScreen(balance = 70)
        waitForText("Kazancın: 70TL")
        backend.minValueToCashOut = 100 // raised since home loaded: the app lets it through, the server refuses
        val refusal = "Çekilebilir bakiyeniz 70 TL; en az 100 TL çekebilirsiniz"

        cashOut("TR123456789012") // 14 characters
        waitForSnackbarToClose(activity.getString(R.string.iban_validation_error))
        cashOut("TR" + "1".repeat(34)) // the mask keeps 34
        assertEquals("TR 11 1111 1111 1111 1111 1111 1111 1111 11", text(R.id.input_iban))
        waitForSnackbarToClose(refusal)
        cashOut("TR1234567890123", name = " ") // 15
        waitForSnackbarToClose(activity.getString(R.string.fullname_validation_error))
        cashOut("TR1234567890123")
        waitForSnackbarToClose(refusal)
        assertEquals(70L, backend.user(phone)!!.pendingPayment)
        waitUntil("the refusals logged") { apiEvents.count { "RESPONSE_CODE: 400" in it } >= 2 }
        assertTrue(apiEvents.toString(), apiEvents.none { "TR1234567890123" in it || "Ayşe" in it })

        activity.onBackPressed()
        waitUntil("the earnings screen") { activity.findViewById<View>(R.id.input_iban) == null }
        click(R.id.view_card_bank_account)
        waitUntil("the saved IBAN and name") { activity.findViewById<TextView>(R.id.input_ad_soyad)?.text?.toString() == "Ayşe Yılmaz" }
        assertEquals("TR 12 3456 7890 123", text(R.id.input_iban))
    }
}
