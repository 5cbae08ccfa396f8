package io.reactivex.g

import io.reactivex.c.a_2

/**
 * Adapts a no-argument lambda to a_2. Each call to a() runs callback once.
 */
internal class c(private val callback: () -> Unit) : a_2 {
    override fun a() {
        callback()
    }
}
