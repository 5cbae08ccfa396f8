/*
 * A failure holding one validation response per argument key.
 */
package com.evnetia.oynakazan.domain

data class InvalidArgumentException(val argumentValidationResponseMap: Map<String, ArgumentValidationResponse>) : ErrorResourceException(Unit, null)
