package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.auth.GetPhoneNumberUseCase
import com.evnetia.oynakazan.domain.repository.AuthRepository
import kotlin.jvm.internal.Lambda
import org.koin.b.b.d
import org.koin.c.a.a_2

// Koin definition: resolves the AuthRepository from the context.
class ModuleDefinition45(private val scope: a_2) : Lambda<GetPhoneNumberUseCase>(1), Function1<org.koin.b.c.a_2, GetPhoneNumberUseCase> {
   /**
    * The parameter list is ignored, so this use case needs no parameters from the caller.
    */
   override fun invoke(it: org.koin.b.c.a_2): GetPhoneNumberUseCase {
      val authRepository: Any = scope.f().a().a(d("", AuthRepository::class, null, org.koin.b.c.b_2.a()))
      // This throws if the resolved object is not an AuthRepository.
      return GetPhoneNumberUseCase(authRepository as AuthRepository)
   }
}
