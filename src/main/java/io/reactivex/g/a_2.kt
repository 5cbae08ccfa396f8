@file:JvmName("a_2")

package io.reactivex.g

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Passes the receiver to compositeDisposable.add and returns the same receiver so calls can chain.
 */
fun Disposable.addTo(compositeDisposable: CompositeDisposable): Disposable {
    compositeDisposable.add(this)
    return this
}
