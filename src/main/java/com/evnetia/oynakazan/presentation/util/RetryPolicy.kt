/*
 * Builds the handler that retryWhen calls, which resubscribes to a failed Observable after a fixed
 * delay while errors match the predicate and the retry budget lasts.
 */
package com.evnetia.oynakazan.presentation.util

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import java.util.concurrent.TimeUnit

/**
 * For Observable.retryWhen: an error the predicate accepts is retried after retryInterval, at most
 * maxRetries times per subscription; any other error, or one past the limit, is passed on.
 */
class RetryPolicy(
    private val maxRetries: Int,
    private val retryInterval: Long,
    private val unit: TimeUnit,
    private val predicate: Predicate<Throwable>
) : Function<Observable<Throwable>, ObservableSource<*>> {

    override fun apply(errors: Observable<Throwable>): ObservableSource<*> {
        // The counter lives inside apply, so each retryWhen subscription gets its own budget, and
        // a success never resets it. Errors the predicate rejects short-circuit and use no budget.
        // Example: with maxRetries 2, the first two matching errors get timers (0 < 2, 1 < 2) and
        // the third is passed on (2 < 2 is false).
        var retries = 0
        return errors.flatMap { error ->
            if (predicate.test(error) && retries++ < maxRetries) {
                // retryWhen resubscribes when the timer emits.
                Observable.timer(retryInterval, unit)
            } else {
                // Emitting the original error from the handler ends the stream with that error.
                Observable.error<Long>(error)
            }
        }
    }
}
