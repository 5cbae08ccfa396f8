package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.auth.GetUserIdUseCase
import com.evnetia.oynakazan.domain.repository.AuthRepository
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

// Koin definition: resolves the AuthRepository from the context.
class ModuleDefinition52(private val scope: Scope) : Lambda<GetUserIdUseCase>(1), Function1<DefinitionParameters, GetUserIdUseCase> {
   /**
    * Nothing is read from the parameter list.
    */
   override fun invoke(it: DefinitionParameters): GetUserIdUseCase {
      val authRepository: Any = scope.get<AuthRepository>()
      // This throws when the resolved object is not an AuthRepository.
      return GetUserIdUseCase(authRepository as AuthRepository)
   }
}
