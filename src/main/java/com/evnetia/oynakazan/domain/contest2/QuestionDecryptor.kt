/*
 * Recovers a question model from an encrypted payload. The Base64 text is decoded, decrypted with
 * decryptCbc using the secret from the ShowQuestionModel, and the resulting bytes are parsed as
 * JSON into a DecryptedQuestionModel. Any failure, whether bad Base64, a null decryption result or
 * JSON that cannot be parsed, is logged to analytics and yields null instead of throwing.
 */
package com.evnetia.oynakazan.domain.contest2

import android.os.Bundle
import android.util.Base64
import com.google.gson.Gson
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.decryptCbc
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.formatThrowable
import com.evnetia.oynakazan.domain.model.contest.DecryptedQuestionModel
import com.evnetia.oynakazan.domain.model.contest.ShowQuestionModel

class QuestionDecryptor(
    private val gson: Gson,
    private val logger: AnalyticsTracker,
) {

    fun decryptQuestion(
        questionEncrypted: String,
        showQuestionModel: ShowQuestionModel,
    ): DecryptedQuestionModel? {

        return try {
            // decode the Base64 string
            Base64.decode(questionEncrypted.toByteArray(), Base64.DEFAULT)
                ?.let {
                    // The bytes of the secret string are passed as both the second and the third
                    // argument of decryptCbc.
                    showQuestionModel.secret
                        .toByteArray()
                        .let { secretByteArray ->

                            // decrypt the question model with the secret
                            val decryptedModelByteArray: ByteArray? =
                                decryptCbc(it, secretByteArray, secretByteArray, logger)

                            // A null decryption result is logged separately from thrown
                            // exceptions, but both return null to the caller.
                            if (decryptedModelByteArray == null) {
                                val bundle = Bundle().apply {
                                    putString("caller", "DecryptQuestionModel")
                                    putString("data", "questionEncrypted $questionEncrypted")
                                    putString("message", "decryptedQuestionModelByteArray = null")
                                }
                                logger.trackStatefulEvent("deserialize", bundle,
                                        ResultState.Cancelled)
                                null
                            } else {
                                // The bytes are read with the platform default charset, which is
                                // UTF-8 on Android; Gson can still return null here, for example
                                // for an empty string.
                                val jsonString = String(decryptedModelByteArray)
                                gson.fromJson(jsonString, DecryptedQuestionModel::class.java)
                            }
                        }
                }
        } catch (e: Exception) {
            // Invalid Base64 input and Gson parse errors both end up here.
            val bundle = Bundle().apply {
                putString("caller", "DecryptQuestionModel")
                putString("data", "questionEncrypted $questionEncrypted")
                putString("exception", formatThrowable(e))
            }
            logger.trackStatefulEvent("deserialize", bundle, ResultState.Cancelled)

            null
        }
    }
}
