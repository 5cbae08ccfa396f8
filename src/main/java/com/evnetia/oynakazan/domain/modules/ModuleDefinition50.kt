package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.auth.GetEmailUseCase
import com.evnetia.oynakazan.domain.repository.AuthRepository
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

// Koin definition: resolves the AuthRepository from the context.
class ModuleDefinition50(private val scope: Scope) : Lambda<GetEmailUseCase>(1), Function1<DefinitionParameters, GetEmailUseCase> {
   /**
    * No caller parameters are read here.
    */
   override fun invoke(it: DefinitionParameters): GetEmailUseCase {
      val authRepository: Any = scope.get<AuthRepository>()
      // This throws when the resolved object is not an AuthRepository.
      return GetEmailUseCase(authRepository as AuthRepository)
   }
}
