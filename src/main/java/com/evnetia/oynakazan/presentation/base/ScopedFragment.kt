/*
 * Ties coroutines to the fragment rather than its view: the main-thread job is made in onCreate
 * and cancelled in onDestroy.
 */
package com.evnetia.oynakazan.presentation.base

import android.os.Bundle
import androidx.fragment.app.Fragment
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

abstract class ScopedFragment:Fragment(), CoroutineScope {

    protected lateinit var job: Job

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        job = Job()
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }

    /**
     * Adds nothing, so running coroutines continue after the view is destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
