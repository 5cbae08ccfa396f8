/*
 * Koin builds a new LeaderboardViewModel per request from four injected dependencies.
 */
package com.evnetia.oynakazan.presentation.ui.home.leaderboard

import org.koin.dsl.module

val leaderboardModule = module {
    factory {
        LeaderboardViewModel(get(), get(), get(), get())
    }
}
