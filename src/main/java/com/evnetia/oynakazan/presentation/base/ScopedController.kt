/*
 * Gives plain objects a main-thread coroutine scope whose job exists from construction; cancelJob
 * cancels the coroutines launched in this scope.
 */
package com.evnetia.oynakazan.presentation.base

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

open class ScopedController : CoroutineScope {

    protected val job = Job()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    open fun cancelJob() {
        job.cancel()
    }
}
