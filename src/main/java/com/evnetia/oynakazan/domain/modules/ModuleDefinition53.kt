package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.auth.SessionStateUseCase
import com.evnetia.oynakazan.domain.repository.AuthRepository
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

// Koin definition: resolves the AuthRepository from the context.
class ModuleDefinition53(private val scope: Scope) : Lambda<SessionStateUseCase>(1), Function1<DefinitionParameters, SessionStateUseCase> {
   /**
    * No parameters are taken from the caller here.
    */
   override fun invoke(it: DefinitionParameters): SessionStateUseCase {
      val authRepository: Any = scope.get<AuthRepository>()
      // The cast fails if the resolved object is not an AuthRepository.
      return SessionStateUseCase(authRepository as AuthRepository)
   }
}
