package io.reactivex.g

import io.reactivex.c.e

/**
 * Adapts a one-argument lambda to e<T>, passing each value through unchanged.
 */
internal class d<T>(private val callback: (T) -> Unit) : e<T> {
    override fun a(t: T) {
        callback.invoke(t)
    }
}
