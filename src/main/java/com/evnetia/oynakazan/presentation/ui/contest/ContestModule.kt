package com.evnetia.oynakazan.presentation.ui.contest

import com.evnetia.oynakazan.domain.contest2.ContestIdProvider
import com.evnetia.oynakazan.domain.contest2.FetchPresetsUseCase
import com.evnetia.oynakazan.domain.contest2.JoinContestUseCase
import com.evnetia.oynakazan.domain.contest2.MessageDeserializer
import com.evnetia.oynakazan.domain.contest2.PresentUsersUseCase
import com.evnetia.oynakazan.domain.contest2.QuestionDecryptor
import com.evnetia.oynakazan.domain.home.AvatarPrefixesLoader
import com.evnetia.oynakazan.domain.profile.ProfileFallbackUseCase
import com.evnetia.oynakazan.domain.time.ServerTimeFetcher
import com.evnetia.oynakazan.presentation.model.UIResultStateMapper

// Registers ContestViewModel as a factory definition; every dependency is resolved from the module's context.
val contestModule = org.koin.c.c.a_2.a("app.view.contest") {
  run {
    // Every lookup below passes an empty qualifier and null parameters, so the class alone picks
    // the instance. Each cast throws if the registry returns another type or null.
    val factory: (org.koin.b.c.a_2) -> ContestViewModel = {
      run {
        // Named arguments keep this call correct if ContestViewModel reorders its constructor
        // parameters. All eleven lookups run again each time the factory is called.
        ContestViewModel(
            joinContestUseCase = this.f().a().a( org.koin.b.b.d(
                "",
                JoinContestUseCase::class,
                null,
                org.koin.b.c.b_2.a()
            )) as JoinContestUseCase,
            presentUsersUseCase = this.f().a().a( org.koin.b.b.d(
                "",
                PresentUsersUseCase::class,
                null,
                org.koin.b.c.b_2.a()
            )) as PresentUsersUseCase,
            fetchPresetsUseCase = this.f().a().a( org.koin.b.b.d(
                "",
                FetchPresetsUseCase::class,
                null,
                org.koin.b.c.b_2.a()
            )) as FetchPresetsUseCase,
            contestIdProvider = this.f().a().a( org.koin.b.b.d(
                "",
                ContestIdProvider::class,
                null,
                org.koin.b.c.b_2.a()
            )) as ContestIdProvider,
            uiResultStateMapper = this.f().a().a( org.koin.b.b.d(
                "",
                UIResultStateMapper::class,
                null,
                org.koin.b.c.b_2.a()
            )) as UIResultStateMapper,
            messageDeserializer = this.f().a().a( org.koin.b.b.d(
                "",
                MessageDeserializer::class,
                null,
                org.koin.b.c.b_2.a()
            )) as MessageDeserializer,
            questionDecryptor = this.f().a().a( org.koin.b.b.d(
                "",
                QuestionDecryptor::class,
                null,
                org.koin.b.c.b_2.a()
            )) as QuestionDecryptor,
            profileFallbackUseCase = this.f().a().a( org.koin.b.b.d(
                "",
                ProfileFallbackUseCase::class,
                null,
                org.koin.b.c.b_2.a()
            )) as ProfileFallbackUseCase,
            avatarPrefixesLoader = this.f().a().a( org.koin.b.b.d(
                "",
                AvatarPrefixesLoader::class,
                null,
                org.koin.b.c.b_2.a()
            )) as AvatarPrefixesLoader,
            timeFetcher = this.f().a().a(
                org.koin.b.b.d(
                    "",
                    ServerTimeFetcher::class,
                    null,
                    org.koin.b.c.b_2.a()
                )
            ) as ServerTimeFetcher,
            gson = this.f().a().a( org.koin.b.b.d(
                "",
                com.google.gson.f::class,
                null,
                org.koin.b.c.b_2.a()
            )) as com.google.gson.f
        )
      }
    }
    // Factory kind yields a fresh ContestViewModel per resolution rather than a shared one.
    // isEager false defers creation until the first request, and allowOverride false rejects a
    // second definition for the same type.
    val definition: org.koin.c.b.a_2<ContestViewModel> = org.koin.c.b.a_2(
        "",
        ContestViewModel::class,
        kind = org.koin.c.b.b_2.Factory,
        isEager = false,
        allowOverride = false,
        definition = factory
    )
    // The definition has no effect until it is added here; without this line ContestViewModel
    // cannot be resolved through this module.
    this.a().add(definition)
  }
}
