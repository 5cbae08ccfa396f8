/*
 * Registers a Koin factory, so each request gets a new earnings view model whose six dependencies
 * are each resolved from the container.
 */
package com.evnetia.oynakazan.presentation.ui.home.banktransfer

import org.koin.dsl.module

// EarningsViewModel
val earningsModule = module {
    factory {
        EarningsViewModel(
            uiResultStateMapper = get(),
            transferToBank = get(),
            transferToParam = get(),
            requestLastBankInfo = get(),
            requestLastParamInfo = get(),
            logger = get()
        )
    }
}
