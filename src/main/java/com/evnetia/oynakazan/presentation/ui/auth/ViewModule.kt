/*
 * Registers TokenRefreshGuardian as a Koin singleton, so every injection point shares one instance
 * and therefore one tokenState LiveData.
 */
package com.evnetia.oynakazan.presentation.ui.auth

import org.koin.core.module.Module
import org.koin.dsl.module

val viewModule: Module = module {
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
