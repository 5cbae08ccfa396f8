package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.auth.GetEmailUseCase
import com.evnetia.oynakazan.domain.repository.AuthRepository
import kotlin.jvm.internal.Lambda
import org.koin.b.b.d
import org.koin.c.a.a_2

// Koin definition: resolves the AuthRepository from the context.
class ModuleDefinition50(private val scope: a_2) : Lambda<GetEmailUseCase>(1), Function1<org.koin.b.c.a_2, GetEmailUseCase> {
   /**
    * No caller parameters are read here.
    */
   override fun invoke(it: org.koin.b.c.a_2): GetEmailUseCase {
      val authRepository: Any = scope.f().a().a(d("", AuthRepository::class, null, org.koin.b.c.b_2.a()))
      // This throws when the resolved object is not an AuthRepository.
      return GetEmailUseCase(authRepository as AuthRepository)
   }
}
