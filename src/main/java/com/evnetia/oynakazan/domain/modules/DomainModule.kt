package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.usecase.auth.SessionUseCaseImpl
import com.evnetia.oynakazan.domain.usecase.auth.SignOutUseCaseImpl
import com.evnetia.oynakazan.domain.usecase.auth.SmsVerificationDemandUseCaseImpl
import com.evnetia.oynakazan.domain.usecase.contest2.ContestIdProviderImpl
import com.evnetia.oynakazan.domain.usecase.contest2.FetchPresetsUseCaseImpl
import com.evnetia.oynakazan.domain.usecase.contest2.JoinContestUseCaseImpl
import com.evnetia.oynakazan.domain.usecase.contest2.PresentUsersUseCaseImpl
import com.evnetia.oynakazan.domain.usecase.home.AvatarPrefixesLoaderImpl
import com.evnetia.oynakazan.domain.usecase.home.CountdownCalculatorImpl
import com.evnetia.oynakazan.domain.usecase.home.HomeUseCaseImpl
import com.evnetia.oynakazan.domain.usecase.leaderboard.LeaderboardUseCaseImpl
import com.evnetia.oynakazan.domain.usecase.profile.ProfileStatusCheckerImpl
import com.evnetia.oynakazan.domain.usecase.profile.UploadProfileImageUseCaseImpl
import com.evnetia.oynakazan.domain.usecase.purchase.VerifyPurchaseUseCaseImpl
import com.evnetia.oynakazan.domain.usecase.transfer.BankTransferUseCaseImpl
import org.koin.dsl.module.module

/**
 * Each get() is resolved by the constructor parameter's type when the singleton is first
 * requested, not when this module loads. A missing or ambiguous definition in another loaded
 * module fails only at that first lookup.
 */
val domainModule = module {
    // single keeps one shared instance for the container's lifetime. Each is keyed by its concrete
    // Impl class, since no interface is bound.
    single { SessionUseCaseImpl(get()) }

    single { SmsVerificationDemandUseCaseImpl(get(), get(), get()) }

    single { HomeUseCaseImpl(get(), get(), get()) }

    single { ContestIdProviderImpl(get()) }

    single { ProfileStatusCheckerImpl(get()) }

    single { JoinContestUseCaseImpl(get(), get(), get()) }

    single { UploadProfileImageUseCaseImpl(get(), get(), get()) }

    single { SignOutUseCaseImpl(get()) }

    single { PresentUsersUseCaseImpl(get(), get(), get()) }

    single { VerifyPurchaseUseCaseImpl(get(), get(), get()) }

    single { FetchPresetsUseCaseImpl(get(), get(), get()) }

    single { BankTransferUseCaseImpl(get(), get(), get()) }

    single { LeaderboardUseCaseImpl(get(), get(), get()) }


    single { AvatarPrefixesLoaderImpl(get(), get(), get()) }

    single { CountdownCalculatorImpl() }

}
