package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.auth.GetPhoneNumberUseCase
import com.evnetia.oynakazan.domain.repository.AuthRepository
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

// Koin definition: resolves the AuthRepository from the context.
class ModuleDefinition45(private val scope: Scope) : Lambda<GetPhoneNumberUseCase>(1), Function1<DefinitionParameters, GetPhoneNumberUseCase> {
   /**
    * The parameter list is ignored, so this use case needs no parameters from the caller.
    */
   override fun invoke(it: DefinitionParameters): GetPhoneNumberUseCase {
      val authRepository: Any = scope.get<AuthRepository>()
      // This throws if the resolved object is not an AuthRepository.
      return GetPhoneNumberUseCase(authRepository as AuthRepository)
   }
}
