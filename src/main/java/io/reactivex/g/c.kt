package io.reactivex.g

import io.reactivex.functions.Action

/**
 * Adapts a no-argument lambda to Action. Each call to run() runs callback once.
 */
internal class c(private val callback: () -> Unit) : Action {
    override fun run() {
        callback()
    }
}
