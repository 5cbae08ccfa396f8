/*
 * Converts Retrofit HttpException failures into domain exceptions and keeps the original as cause.
 * A 401 becomes MessageErrorException; other statuses become ApiErrorException, holding an
 * ApiErrorModel that Gson parses from the error body. Any other Throwable, and any status a mapper
 * does not handle, comes back unchanged, so the mappers can be applied one after another.
 */
package com.evnetia.oynakazan.data

import com.google.gson.Gson
import com.evnetia.oynakazan.domain.ApiErrorException
import com.evnetia.oynakazan.domain.MessageErrorException
import com.evnetia.oynakazan.domain.model.ApiErrorModel
import retrofit2.HttpException
import java.io.IOException

fun Throwable.mapUnauthorized(): Throwable {
    var finalThrowable = this
    if (this is HttpException && code() == 401) {
        finalThrowable = MessageErrorException(cause = this)
    }
    return finalThrowable
}

fun Throwable.mapForbidden(gson: Gson): Throwable {
    var finalThrowable = this
    if (this is HttpException && code() == 403) {
        // ResponseBody.string() consumes the body, so it can be read only once from this response.
        val jsonError = response()?.errorBody()?.string()
        if (jsonError.isNullOrBlank()) {
            finalThrowable = ApiErrorException(cause = this, apiErrorModel = ApiErrorModel("", ""))
        } else {
            try {
                finalThrowable = ApiErrorException(cause = this, apiErrorModel = gson.fromJson(jsonError, ApiErrorModel::class.java))
            } catch (e: Exception) {
                e.printStackTrace()
                finalThrowable = ApiErrorException(cause = this, apiErrorModel = ApiErrorModel("", ""))
            }
        }
    }
    return finalThrowable
}

/**
 * The body is read outside the try block, so an IOException from reading it reaches the caller.
 */
@Throws(IOException::class)
fun Throwable.mapHttpError(gson: Gson): Throwable {
    var finalThrowable = this
    // Every HTTP status except 401 maps here, 403 included. As in mapForbidden, a blank or
    // unparsable body gives ApiErrorModel("", "").
    if (this is HttpException && code() != 401) {
        val jsonError = response()?.errorBody()?.string()
        if (jsonError.isNullOrBlank()) {
            finalThrowable = ApiErrorException(cause = this, apiErrorModel = ApiErrorModel("", ""))
        } else {
            try {
                finalThrowable = ApiErrorException(cause = this, apiErrorModel = gson.fromJson(jsonError, ApiErrorModel::class.java))
            } catch (e: Exception) {
                e.printStackTrace()
                finalThrowable = ApiErrorException(cause = this, apiErrorModel = ApiErrorModel("", ""))
            }
        }
    }
    return finalThrowable
}
