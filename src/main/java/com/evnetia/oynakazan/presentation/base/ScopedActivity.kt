/*
 * Scopes coroutines to the activity's life: they run on the main thread under a job made in
 * onCreate and cancelled in onDestroy.
 */
package com.evnetia.oynakazan.presentation.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

abstract class ScopedActivity:AppCompatActivity(), CoroutineScope {

    protected lateinit var job:Job

    /**
     * Launching before onCreate fails, because job is lateinit until then.
     */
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
}
