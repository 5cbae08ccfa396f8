/*
 * Declares a Koin module that registers the domain-layer use cases and loaders. Each definition
 * builds its class when it is first requested, and each get() fills one constructor parameter from
 * a definition matched by that parameter's type.
 */
package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.auth.SessionUseCase
import com.evnetia.oynakazan.domain.auth.SignOutUseCase
import com.evnetia.oynakazan.domain.auth.SmsVerificationDemandUseCase
import com.evnetia.oynakazan.domain.contest2.FetchPresetsUseCase
import com.evnetia.oynakazan.domain.contest2.JoinContestUseCase
import com.evnetia.oynakazan.domain.contest2.PresentUsersUseCase
import com.evnetia.oynakazan.domain.home.AvatarPrefixesLoader
import com.evnetia.oynakazan.domain.home.HomeUseCase
import com.evnetia.oynakazan.domain.leaderboard.LeaderboardUseCase
import com.evnetia.oynakazan.domain.profile.ProfileStatusChecker
import com.evnetia.oynakazan.domain.profile.UploadProfileImageUseCase
import com.evnetia.oynakazan.domain.purchase.VerifyPurchaseUseCase
import com.evnetia.oynakazan.domain.transfer.BankTransferUseCase
import org.koin.dsl.module

/**
 * Dependencies come from whichever loaded modules declare them, so this module must be loaded
 * together with those.
 */
val domainModule = module {
    // single keeps one shared instance for the container's lifetime. Each is keyed by its concrete
    // class, since no interface is bound.
    single { SessionUseCase(get()) }

    // Each get() resolves separately. If no loaded module declares a requested type, resolution
    // throws when this use case is first requested.
    single { SmsVerificationDemandUseCase(get(), get(), get()) }

    single { HomeUseCase(get(), get(), get()) }

    single { ProfileStatusChecker(get()) }

    single { JoinContestUseCase(get(), get(), get()) }

    single { UploadProfileImageUseCase(get(), get(), get()) }

    single { SignOutUseCase(get()) }

    single { PresentUsersUseCase(get(), get(), get()) }

    single { VerifyPurchaseUseCase(get(), get(), get()) }

    single { FetchPresetsUseCase(get(), get(), get()) }

    single { BankTransferUseCase(get(), get(), get()) }

    single { LeaderboardUseCase(get(), get(), get()) }


    // Definitions are resolved on request, so their order within the module does not matter.
    single { AvatarPrefixesLoader(get(), get(), get()) }

}
