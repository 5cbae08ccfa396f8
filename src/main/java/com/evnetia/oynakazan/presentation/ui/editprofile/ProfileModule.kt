package com.evnetia.oynakazan.presentation.ui.editprofile

import org.koin.dsl.module.Module
import org.koin.dsl.module.module

val profileModule: Module = module("app.view.profile") {

    // Each request gets a new instance, and each get() is resolved by its parameter's type.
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
