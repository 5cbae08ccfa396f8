/*
 * Koin factory: every injection builds a new PlayBillingManager, and the third argument is
 * resolved under the qualifier "bprfs".
 */
package com.evnetia.oynakazan.presentation.billing

import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module

val billingModule = module {
    factory { PlayBillingManager(androidContext(), get(), get(named("bprfs")), get(), get()) }
}
