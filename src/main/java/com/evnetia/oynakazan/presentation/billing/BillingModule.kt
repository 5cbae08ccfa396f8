package com.evnetia.oynakazan.presentation.billing

import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module.module

val module = module("app.view") {
    // Koin factory builds a fresh PlayBillingManager per injection; the third dependency resolves
    // by name "bprfs".
    factory { PlayBillingManager(androidContext(), get(), get("bprfs"), get(), get()) }
}
