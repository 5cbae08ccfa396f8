/*
 * Base for server messages. serverTime is nullable, and getServerTimeOrZero maps null to 0.
 */
package com.evnetia.oynakazan.domain.model.contest

open class ServerResponseModel {
    var serverTime: Long? = null

    fun getServerTimeOrZero(): Long {
        return if (serverTime != null) serverTime!! else 0L
    }
}
