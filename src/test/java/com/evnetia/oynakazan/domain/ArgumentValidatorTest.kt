/*
 * Checks ArgumentValidator.validateAll against the phone rules and collects which formats each
 * input fails.
 */
package com.evnetia.oynakazan.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The phone check of SmsVerificationDemandUseCase: AnyArgumentFormat + MinIntTargetArgumentFormat(4). */
class ArgumentValidatorTest {
    private val phoneFormats = listOf(ArgumentFormat.AnyArgumentFormat, ArgumentFormat.MinIntTargetArgumentFormat(4))

    /**
     * Reduces each invalid response to the format that failed, so each test compares only the list
     * of broken rules.
     */
    private fun invalidFormats(phone: String) =
        ArgumentValidator().validateAll(phone, phoneFormats, "phone").invalidResponses.map { it.validFormat }

    @Test fun blankPhoneFailsAnyFormat() {
        // Five spaces fail only AnyArgumentFormat, so spaces still count toward the minimum length
        // of 4.
        assertEquals(listOf(ArgumentFormat.AnyArgumentFormat), invalidFormats("     "))
    }

    @Test fun phoneShorterThanMinimumFails() {
        // Three characters pass AnyArgumentFormat but fall one short of the minimum of 4.
        assertEquals(listOf(ArgumentFormat.MinIntTargetArgumentFormat(4)), invalidFormats("123"))
    }

    @Test fun phoneOfMinimumLengthPasses() {
        assertTrue(invalidFormats("1234").isEmpty())
    }
}
