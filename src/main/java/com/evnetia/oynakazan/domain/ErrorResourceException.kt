/*
 * A Throwable that carries an error resource of any type plus an optional cause.
 */
package com.evnetia.oynakazan.domain

open class ErrorResourceException(
    open var errorStringResource: Any,
    cause: Throwable?
) : Throwable(cause)
