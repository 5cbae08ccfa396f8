/*
 * Registers a Koin factory, so each injection gets a new WinnersViewModel.
 */
package com.evnetia.oynakazan.presentation.ui.contest.winners

import org.koin.dsl.module

val winnersModule = module {
    factory { WinnersViewModel(get(), get()) }
}
