/*
 * Converts a failure into a result pair with an empty token, holding the status code for an
 * HttpException and -1 for any other throwable.
 */
package com.evnetia.oynakazan.data.repository

import io.reactivex.functions.Function
import retrofit2.HttpException

internal object ErrorResultMapper : Function<Throwable, Pair<String, Int>> {
    override fun apply(t: Throwable): Pair<String, Int> {
        return map(t)
    }

    fun map(t: Throwable): Pair<String, Int> {
        return if (t is HttpException) {
            Pair("", t.code())
        } else {
            Pair("", -1)
        }
    }
}
