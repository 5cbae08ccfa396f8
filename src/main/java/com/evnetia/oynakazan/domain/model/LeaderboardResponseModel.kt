/*
 * Groups the weekly and all-time user lists with their order strings, total earning and currency.
 */
package com.evnetia.oynakazan.domain.model

class LeaderboardResponseModel (
    val weekly: List<LeaderboardUser>,
    val allTime: List<LeaderboardUser>,
    val weeklyOrder: String,
    val allTimeOrder: String,
    val totalEarning: String,
    val currency: String
)
