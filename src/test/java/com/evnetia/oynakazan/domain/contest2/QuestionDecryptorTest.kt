/*
 * Encrypts a question locally with the cipher settings that decryptQuestion expects, then checks
 * that it decrypts and that failures return null and are reported to analytics. Because the
 * encrypt helper builds the ciphertext in the test, the tests depend only on those settings and on
 * no server data. A proxy AnalyticsTracker records the first argument of each trackStatefulEvent
 * call, so the tests can assert which failure stages were reported and in what order.
 */
package com.evnetia.oynakazan.domain.contest2

import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.model.contest.ShowQuestionModel
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** decryptQuestion: AES/CBC/PKCS5Padding with the show's secret as both key and IV, over Base64. */
@RunWith(RobolectricTestRunner::class)
class QuestionDecryptorTest {
    /**
     * Robolectric's Application starts Koin for each test; stopping it here lets the next test
     * start it again.
     */
    @After fun tearDown() = stopKoin() // started by the Application

    private val events = mutableListOf<String>()
    /**
     * A dynamic proxy stands for the whole AnalyticsTracker interface; apart from collecting event
     * names it does nothing.
     */
    private val logger = Proxy.newProxyInstance(AnalyticsTracker::class.java.classLoader,
        arrayOf(AnalyticsTracker::class.java)) { _, method, args ->
        if (method.name == "trackStatefulEvent") events += args[0] as String
        null
    } as AnalyticsTracker
    private val decryptor = QuestionDecryptor(Gson(), logger)
    private val json = """{"key":"q1","question":"Capital of Turkey?","duration":10,"options":["Ankara","Izmir"]}"""

    /**
     * Only the secret varies between tests; the other arguments are fixed.
     */
    private fun show(secret: String) = ShowQuestionModel(0, 1, secret, 1, "q1", false)

    private fun encrypt(text: String, secret: String): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        // The secret's bytes are used as both the key and the IV, so they must be exactly 16 bytes
        // long, because CBC needs a 16-byte IV and AES accepts keys of 16, 24 or 32 bytes. Both
        // test secrets are 16 ASCII characters.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(secret.toByteArray(), "AES"), IvParameterSpec(secret.toByteArray()))
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.toByteArray()))
    }

    @Test fun decryptsQuestionEncryptedWithShowSecret() {
        val question = decryptor.decryptQuestion(encrypt(json, "0123456789abcdef"), show("0123456789abcdef"))!!
        assertEquals("Capital of Turkey?", question.question)
        assertEquals(listOf("Ankara", "Izmir"), question.options)
    }

    @Test fun wrongSecretGivesNullAfterCipherFailure() {
        // A wrong key is reported first as "encryption" and then as "deserialize" before null is
        // returned, so both stages log.
        assertNull(decryptor.decryptQuestion(encrypt(json, "0123456789abcdef"), show("fedcba9876543210")))
        assertEquals(listOf("encryption", "deserialize"), events)
    }

    @Test fun garbageInputGivesNull() {
        // Text that is not Base64 is reported only as "deserialize"; no "encryption" event
        // appears.
        assertNull(decryptor.decryptQuestion("%%% not base64 %%%", show("0123456789abcdef")))
        assertEquals(listOf("deserialize"), events)
    }
}
