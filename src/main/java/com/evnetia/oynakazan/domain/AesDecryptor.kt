/*
 * Decrypts AES data in CBC mode with PKCS5 padding, returning the plaintext, or null after logging
 * the exception as a cancelled encryption event.
 */
package com.evnetia.oynakazan.domain

import android.os.Bundle
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

private val secureRandom: SecureRandom by lazy { SecureRandom() }

fun decryptCbc(
	content: ByteArray,
	iv: ByteArray,
	key: ByteArray,
	logger: AnalyticsTracker
): ByteArray? {
	try {

		val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
		val secretKey: SecretKey = SecretKeySpec(key, "AES")
		val ivParameterSpec = IvParameterSpec(iv)
		// init rejects a key that is not 16, 24 or 32 bytes or an IV that is not 16 bytes, and
		// that failure ends in the catch.
		cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec)


		// doFinal also checks and strips the padding, so a wrong key or truncated content usually
		// fails here and takes the null path.
		return cipher.doFinal(content)
	} catch (e: Exception) {
		val params = Bundle()
		params.putString("caller", "decryptCbc")
		params.putString("exception", formatThrowable(e))
		logger.trackStatefulEvent("encryption", params, ResultState.Cancelled)
		return null
	}
}
