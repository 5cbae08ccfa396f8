/*
 * Reports wall-clock milliseconds since startAt, which defaults to construction time.
 */
package com.evnetia.oynakazan.data.rx

class ElapsedTimer(val startAt: Long = System.currentTimeMillis()) {

    fun getElapsedMillis(): Long {
        return System.currentTimeMillis() - startAt
    }
}
