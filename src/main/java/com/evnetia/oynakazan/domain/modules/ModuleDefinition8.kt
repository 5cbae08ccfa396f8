package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ArgumentValidator
import com.evnetia.oynakazan.domain.profile.UpdateUsernameUseCase
import com.evnetia.oynakazan.domain.repository.AuthRepository
import com.evnetia.oynakazan.domain.repository.ProfileRepository
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

// Koin definition: resolves the four dependencies of the use case from the context.
class ModuleDefinition8(private val scope: Scope) : Lambda<UpdateUsernameUseCase>(1), Function1<DefinitionParameters, UpdateUsernameUseCase> {
   /**
    * The parameter list goes unused; the four dependencies are resolved in turn, in constructor
    * order.
    */
   override fun invoke(it: DefinitionParameters): UpdateUsernameUseCase {
      val authRepository: Any = scope.get<AuthRepository>()
      val profileRepository: Any = scope.get<ProfileRepository>()
      val argumentValidator: Any = scope.get<ArgumentValidator>()
      val analyticsTracker: Any = scope.get<AnalyticsTracker>()
      // The order must stay auth repository, profile repository, validator, then tracker; a
      // resolved object of another type makes its cast throw.
      return UpdateUsernameUseCase(authRepository as AuthRepository, profileRepository as ProfileRepository, argumentValidator as ArgumentValidator, analyticsTracker as AnalyticsTracker)
   }
}
