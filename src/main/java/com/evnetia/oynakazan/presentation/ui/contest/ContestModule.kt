package com.evnetia.oynakazan.presentation.ui.contest

import com.google.gson.Gson
import com.evnetia.oynakazan.domain.contest.RealtimeConnection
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
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.koin.dsl.module

// Registers ContestViewModel as a factory definition; every dependency is resolved from the module's context.
val contestModule = module {
  run {
    // Every lookup below passes no qualifier and null parameters, so the class alone picks
    // the instance.
    val factory: Scope.(DefinitionParameters) -> ContestViewModel = {
      run {
        // Named arguments keep this call correct if ContestViewModel reorders its constructor
        // parameters. All eleven lookups run again each time the factory is called.
        ContestViewModel(
            joinContestUseCase = this.get(
                JoinContestUseCase::class,
                null,
                null
            ),
            presentUsersUseCase = this.get(
                PresentUsersUseCase::class,
                null,
                null
            ),
            fetchPresetsUseCase = this.get(
                FetchPresetsUseCase::class,
                null,
                null
            ),
            contestIdProvider = this.get(
                ContestIdProvider::class,
                null,
                null
            ),
            uiResultStateMapper = this.get(
                UIResultStateMapper::class,
                null,
                null
            ),
            messageDeserializer = this.get(
                MessageDeserializer::class,
                null,
                null
            ),
            questionDecryptor = this.get(
                QuestionDecryptor::class,
                null,
                null
            ),
            profileFallbackUseCase = this.get(
                ProfileFallbackUseCase::class,
                null,
                null
            ),
            avatarPrefixesLoader = this.get(
                AvatarPrefixesLoader::class,
                null,
                null
            ),
            timeFetcher = this.get(
                    ServerTimeFetcher::class,
                    null,
                    null
            ),
            gson = this.get(
                Gson::class,
                null,
                null
            )
        )
      }
    }
    // Factory kind yields a fresh ContestViewModel per resolution rather than a shared one.
    // A factory is created only on request, and override false rejects a
    // second definition for the same type.
    // The definition is added to this module by this call; without it ContestViewModel
    // cannot be resolved through this module.
    this.factory(
        null,
        override = false,
        definition = factory
    )
  }
  // The connection state holder the view model takes, one per view model.
  factory { RealtimeConnection() }
}
