/*
 * A failure whose resource value may be any type, with an optional cause.
 */
package com.evnetia.oynakazan.domain

class ResourceErrorException(override var errorStringResource: Any = Unit, cause: Throwable? = null) : ErrorResourceException(errorStringResource, cause)
