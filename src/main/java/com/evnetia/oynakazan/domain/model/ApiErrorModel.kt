/*
 * Immutable data pair of an error message and its error code string.
 */
package com.evnetia.oynakazan.domain.model

data class ApiErrorModel(
    val message: String,
    val errorCode: String
)
