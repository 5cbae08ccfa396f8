package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.auth.GetUserNameUseCase
import com.evnetia.oynakazan.domain.repository.AuthRepository
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

// Koin definition: resolves the AuthRepository from the context.
class ModuleDefinition51(private val scope: Scope) : Lambda<GetUserNameUseCase>(1), Function1<DefinitionParameters, GetUserNameUseCase> {
   /**
    * The parameter list is ignored, so callers need not supply anything.
    */
   override fun invoke(it: DefinitionParameters): GetUserNameUseCase {
      val authRepository: Any = scope.get<AuthRepository>()
      // The cast throws if the resolved object is not an AuthRepository.
      return GetUserNameUseCase(authRepository as AuthRepository)
   }
}
