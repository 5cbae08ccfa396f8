package io.reactivex.g

import io.reactivex.functions.Consumer

/**
 * Adapts a one-argument lambda to Consumer<T>, passing each value through unchanged.
 */
internal class d<T>(private val callback: (T) -> Unit) : Consumer<T> {
    override fun accept(t: T) {
        callback.invoke(t)
    }
}
