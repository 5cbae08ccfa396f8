/*
 * Registers a Koin factory that builds a new EntranceViewModel on every request, resolving all
 * twelve constructor arguments by type from the container.
 */
package com.evnetia.oynakazan.presentation.ui.enterance.activity

import org.koin.dsl.module

val entranceModule = module {
    factory {
        EntranceViewModel(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
        )
    }
}
