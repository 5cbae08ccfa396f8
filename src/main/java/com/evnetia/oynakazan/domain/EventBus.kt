/*
 * A single process-wide bus: posted objects go to current subscribers, and each subscriber gets
 * only events of its requested class.
 */
package com.evnetia.oynakazan.domain

import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import io.reactivex.Scheduler

object EventBus {
    /**
     * PublishRelay keeps no earlier events, so late subscribers miss them; toSerialized lets
     * several threads post.
     */
    private val publisher = PublishRelay.create<Any>().toSerialized()

    fun post(event: Any) = publisher.accept(event)
    fun <T : Any> observe(eventClass: Class<T>): Observable<T> =
            publisher.ofType(eventClass)

    fun <T : Any> observeOn(eventClass: Class<T>, observeScheduler: Scheduler): Observable<T> =
            publisher.ofType(eventClass).observeOn(observeScheduler)

}
