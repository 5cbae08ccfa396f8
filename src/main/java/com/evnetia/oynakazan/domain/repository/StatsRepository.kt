package com.evnetia.oynakazan.domain.repository

import io.reactivex.s

interface StatsRepository {

  /**
   * Each score arrives as a String key paired with an Int value.
   */
  fun observeScores(): s<Pair<String, Int>>

  fun observeElapsed(): s<Long>

  fun observeRemaining(): s<Long>
}
