package com.evnetia.oynakazan.presentation.ui.auth

import org.koin.dsl.module.Module
import org.koin.dsl.module.module

val viewModule: Module = module("app.view") {
    // single keeps one guardian for the whole app. All callers therefore share its tokenState and
    // its latest outcome.
    single {
        TokenRefreshGuardian(
                isAccessTokenExpired = get(),
                isAccessTokenExpiresSoon = get(),
                isRefreshTokenExpired = get(),
                fetchTokens = get(),
                logger = get()
        )
    }
}
