/*
 * One leaderboard entry; earnings are kept as strings, not as numbers.
 */
package com.evnetia.oynakazan.domain.model

class LeaderboardUser(
    val userName: String,
    val totalEarning: String,
    val currency: String,
    val avatar: String
)
