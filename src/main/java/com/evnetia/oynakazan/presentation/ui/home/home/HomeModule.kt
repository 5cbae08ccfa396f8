/*
 * Koin factory binding: each injection builds a new HomeViewModel.
 */
package com.evnetia.oynakazan.presentation.ui.home.home

import org.koin.dsl.module

val homeModule = module {
    factory { HomeViewModel(get(), get(), get()) }
}
