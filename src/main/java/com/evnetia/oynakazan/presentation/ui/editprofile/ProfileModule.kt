/*
 * Registers a Koin factory that builds a new ProfileViewModel on each request, resolving its eight
 * constructor arguments by type.
 */
package com.evnetia.oynakazan.presentation.ui.editprofile

import org.koin.core.module.Module
import org.koin.dsl.module

val profileModule: Module = module {

    factory {
        ProfileViewModel(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }
}
