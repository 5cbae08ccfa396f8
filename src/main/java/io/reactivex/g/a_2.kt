@file:JvmName("a_2")

package io.reactivex.g

import io.reactivex.b.b_2
import io.reactivex.b.c

/**
 * Passes the receiver to compositeDisposable.a and returns the same receiver so calls can chain.
 */
fun c.a(compositeDisposable: b_2): c {
    compositeDisposable.a(this)
    return this
}
