/*
 * Registers AuthViewModel as a Koin factory, so each request builds a new instance with injected
 * dependencies.
 */
package com.evnetia.oynakazan.presentation.ui.auth

import org.koin.core.module.Module
import org.koin.dsl.module

val authModule: Module = module {
    factory {
        AuthViewModel(
                signOutLocal = get(),
                logger = get()
        )
    }
}
