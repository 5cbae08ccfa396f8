package com.evnetia.oynakazan.presentation.ui.auth

import org.koin.dsl.module.Module
import org.koin.dsl.module.module

val authModule: Module = module("app.view.auth") {
    // factory builds a new AuthViewModel on every request, so sign-out state is never shared
    // between requesters.
    factory {
        AuthViewModel(
                signOutLocal = get(),
                logger = get()
        )
    }
}
