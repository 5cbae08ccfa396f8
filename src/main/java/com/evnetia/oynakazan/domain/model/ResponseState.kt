/*
 * Models one step of a request: in progress, no result, a value, or a failure.
 */
package com.evnetia.oynakazan.domain.model

sealed class ResponseState<DATA> {
    class Loading<DATA> : ResponseState<DATA>()
    class Empty<DATA> : ResponseState<DATA>()
    data class Success<DATA>(val data: DATA) : ResponseState<DATA>()
    data class Error<DATA>(val throwable: Throwable) : ResponseState<DATA>()
}
