/*
 * Exposes scores, elapsed and remaining values, each as a one-shot RxJava Single.
 */
package com.evnetia.oynakazan.domain.repository

import io.reactivex.Single

interface StatsRepository {

  fun observeScores(): Single<Pair<String, Int>>

  fun observeElapsed(): Single<Long>

  fun observeRemaining(): Single<Long>
}
