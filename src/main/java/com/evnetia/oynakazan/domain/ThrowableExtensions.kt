/*
 * Wraps an IOException as the cause of a ResourceErrorException; any other throwable is returned
 * unchanged.
 */
package com.evnetia.oynakazan.domain

import java.io.IOException

fun Throwable.wrapIoException(): Throwable =
    if (this is IOException) ResourceErrorException(cause = this) else this
