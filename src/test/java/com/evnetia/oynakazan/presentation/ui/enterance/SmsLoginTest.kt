/*
 * Covers the phone screen. A three-digit number is refused with the phone message and no
 * confirmation screen. A spaced ten-digit number gets a code for +905551234567. Picking Almanya in
 * the country list returns to the phone screen with +49 and the list hidden.
 */
package com.evnetia.oynakazan.presentation.ui.enterance

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.oynakazanapp.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The phone screen: requesting an SMS code (J3) and picking a dial code (J4). */
class SmsLoginTest : SignInTest() {

    @Test fun shortPhoneIsRefusedThenValidPhoneGetsACodeAndOpensConfirmation() {
        openPhoneScreen()
        type(R.id.input_telefon, "123")
        click(R.id.button_sms_gonder)
        waitUntil("the phone message") { snackbarText() != null }
        assertTrue(snackbarText()!!, snackbarText()!!.startsWith(activity.getString(R.string.tag_phone)))
        assertFalse(shows(R.string.sms_confirmation_title))

        // The spaces have to be stripped for the backend to hold the code under +905551234567.
        type(R.id.input_telefon, "555 123 45 67")
        click(R.id.button_sms_gonder)
        waitUntil("the confirmation screen") { shows(R.string.sms_confirmation_title) }
        assertNotNull(backend.lastSmsCode("+905551234567"))
    }

    @Test fun pickedDialCodeComesBackToThePhoneScreen() {
        openPhoneScreen()
        click(R.id.text_ulke_kodu)
        waitUntil("the country list") { (activity.findViewById<RecyclerView>(R.id.recycler_view)?.childCount ?: 0) > 0 }
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Scrolls to the top so the rows searched below are the first ones of the list.
        list.scrollToPosition(0)
        waitUntil("the top of the country list") { "Afganistan" in shownTexts() }
        assertEquals(78, list.adapter!!.itemCount) // every country of assets/countries_tr.json

        // first() only searches laid-out rows and throws if Almanya is not among them.
        val almanya = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.text_ulke).text == "Almanya" }
        almanya.performClick()
        waitUntil("the phone screen with Germany's dial code") { text(R.id.text_ulke_kodu) == "+49" }
        // The country list's container must be hidden again, not just covered by the phone screen.
        assertFalse(activity.findViewById<View>(R.id.country_code_container).isShown)
        assertTrue(activity.findViewById<View>(R.id.input_telefon).isShown)
    }
}
