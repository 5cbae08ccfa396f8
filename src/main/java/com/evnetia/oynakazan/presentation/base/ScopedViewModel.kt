/*
 * Gives a view model a main-thread coroutine scope whose job is created with it and cancelled in
 * onCleared, when the view model is discarded.
 */
package com.evnetia.oynakazan.presentation.base

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

open class ScopedViewModel(application: Application) : AndroidViewModel(application), CoroutineScope {

    protected val job = Job()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    override fun onCleared() {
        super.onCleared()
        job.cancel()
    }
}
