/*
 * A failure whose string value may be any type, with an optional cause.
 */
package com.evnetia.oynakazan.domain

class StringErrorException(override var errorStringResource: Any = Unit, cause: Throwable? = null) : ErrorResourceException(errorStringResource, cause)
