/*
 * Registers the domain layer's use cases, providers and realtime helpers in one Koin module, so
 * each constructor is filled in when the object is looked up. Most entries are factories, which
 * build a new object on every lookup. Three are singles, which are built once and then shared for
 * the life of the container. Entries that read it.get(0) take their first argument from the caller
 * at lookup time. Each get() call fills its argument from other definitions, which must be loaded
 * in the same container.
 */
package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.ArgumentValidator
import com.evnetia.oynakazan.domain.auth.GetAccessTokenUseCase
import com.evnetia.oynakazan.domain.auth.GetEmailUseCase
import com.evnetia.oynakazan.domain.auth.GetPhoneNumberUseCase
import com.evnetia.oynakazan.domain.auth.GetUserIdUseCase
import com.evnetia.oynakazan.domain.auth.GetUserNameUseCase
import com.evnetia.oynakazan.domain.auth.IsSignedInUseCase
import com.evnetia.oynakazan.domain.auth.SessionStateUseCase
import com.evnetia.oynakazan.domain.auth.SmsVerificationCallbackUseCase
import com.evnetia.oynakazan.domain.profile.CompleteRegistrationUseCase
import com.evnetia.oynakazan.domain.profile.CurrentProfileUseCase
import com.evnetia.oynakazan.domain.profile.ProfileFallbackUseCase
import com.evnetia.oynakazan.domain.profile.ProfileUseCase
import com.evnetia.oynakazan.domain.profile.SetReferralUseCase
import com.evnetia.oynakazan.domain.profile.UpdateUsernameUseCase
import com.evnetia.oynakazan.domain.contest2.ContestIdProvider
import com.evnetia.oynakazan.domain.contest2.QuestionDecryptor
import com.evnetia.oynakazan.domain.time.ServerTimeFetcher
import com.evnetia.oynakazan.domain.transfer.BankEarningsLabelsProvider
import com.evnetia.oynakazan.domain.transfer.ParamEarningsLabelsProvider
import com.evnetia.oynakazan.domain.transfer.ParamTransferUseCase
import com.evnetia.oynakazan.domain.usecase.token.GetAccessToken
import com.evnetia.oynakazan.domain.usecase.token.IsAccessTokenExpired
import com.evnetia.oynakazan.domain.usecase.token.IsAccessTokenExpiresSoon
import com.evnetia.oynakazan.domain.usecase.token.IsRefreshTokenExpired
import com.evnetia.oynakazan.domain.time.ServerTimeOffsetFetcher
import com.evnetia.oynakazan.domain.realtime.connection.ConnectionCloser
import com.evnetia.oynakazan.domain.realtime.connection.ConnectionListenerRegistrar
import com.evnetia.oynakazan.domain.realtime.connection.ConnectionOpener
import com.evnetia.oynakazan.domain.realtime.connection.ConnectionStateObserver
import com.evnetia.oynakazan.domain.contest2.MessageDeserializer
import com.evnetia.oynakazan.domain.realtime.message.MessagePublisher
import com.evnetia.oynakazan.domain.realtime.publish.ChoiceEliminationPublisher
import com.evnetia.oynakazan.domain.realtime.publish.ChoicePublisher
import com.evnetia.oynakazan.domain.realtime.publish.ExtraHealthPublisher
import com.evnetia.oynakazan.domain.realtime.rest.RestSubscriptionHolder
import com.evnetia.oynakazan.domain.realtime.subscribe.ChannelAttacher
import com.evnetia.oynakazan.domain.realtime.subscribe.ChannelSubscriber
import com.evnetia.oynakazan.domain.realtime.subscribe.HistoryChannelSubscriber
import com.evnetia.oynakazan.domain.realtime.subscribe.MessageChannelSubscriber
import org.koin.dsl.module

/**
 * Each bare get() is resolved by the type expected at its constructor position. A missing
 * definition surfaces only when this entry is first requested, not when the module is declared.
 */
val DomainModuleDefinition = module {
        // Because this is a factory, every injection receives its own instance, so two consumers
        // never hold the same object.
        factory { GetAccessTokenUseCase(get()) }

        factory { GetEmailUseCase(get()) }

        factory { GetPhoneNumberUseCase(get()) }

        factory { GetUserIdUseCase(get()) }

        factory { GetUserNameUseCase(get()) }

        factory { SessionStateUseCase(get()) }

        factory { IsSignedInUseCase(get()) }

        factory { SmsVerificationCallbackUseCase(get(), get()) }

        factory { CompleteRegistrationUseCase(get(), get(), get(), get()) }

        factory { CurrentProfileUseCase(get(), get()) }

        factory { ProfileFallbackUseCase(get()) }

        factory { SetReferralUseCase(get(), get(), get(), get()) }

        factory { UpdateUsernameUseCase(get(), get(), get(), get()) }

        factory { ProfileUseCase(get(), get()) }

        // The argument is named, so this entry keeps binding contestRepository even if the
        // constructor's parameter order changes.
        factory {
            ContestIdProvider(
                contestRepository = get()
            )
        }

        factory { ParamEarningsLabelsProvider(get()) }

        factory { ParamTransferUseCase(get(), get(), get()) }

        factory { BankEarningsLabelsProvider(get()) }

        factory { IsAccessTokenExpired(get(), get()) }

        factory { IsAccessTokenExpiresSoon(get(), get()) }

        factory { IsRefreshTokenExpired(get(), get()) }

        factory { GetAccessToken(get()) }

        // A single: one ArgumentValidator is created on first lookup and reused by all later
        // injections.
        single { ArgumentValidator() }

        // The following definitions take nothing from the container
        factory { ConnectionCloser(it.get(0)) }

        // it.get(0) reads the first value the caller passes with parametersOf when resolving.
        // Resolving this entry without parameters fails, and the passed object is what the
        // constructor receives.
        factory { ConnectionStateObserver(it.get(0)) }

        factory { ConnectionOpener(it.get(0)) }

        factory { ConnectionListenerRegistrar(it.get(0)) }

        // Unlike its neighbours, this entry is built only from container definitions, so it can be
        // injected without parameters.
        factory { MessageDeserializer(get(), get()) }

        factory { HistoryChannelSubscriber(it.get(0)) }

        factory { ChannelSubscriber(it.get(0)) }

        factory { ChannelAttacher(it.get(0)) }

        factory { RestSubscriptionHolder(it.get(0)) }

        factory { MessageChannelSubscriber(it.get(0)) }

        // Mixes both sources. The caller supplies the first argument, and the second is resolved
        // from loaded definitions.
        factory { ServerTimeOffsetFetcher(it.get(0), get()) }

        factory { ExtraHealthPublisher(it.get(0), get()) }

        factory { ChoicePublisher(it.get(0), get()) }

        factory { ChoiceEliminationPublisher(it.get(0), get()) }

        // Because this is a single, every consumer shares one QuestionDecryptor, and its two
        // dependencies are resolved once, at first lookup.
        single { QuestionDecryptor(get(), get()) }

        // Also a single, so there is one ServerTimeFetcher per container, while
        // ServerTimeOffsetFetcher above is rebuilt on each lookup over the caller's parameter.
        single { ServerTimeFetcher(get(), get()) }

        // Like the three publishers above, a fresh instance over the EventPublisher passed in, so a
        // later contest never sends through an earlier contest's connection.
        factory { MessagePublisher(it.get(0), get()) }
}
