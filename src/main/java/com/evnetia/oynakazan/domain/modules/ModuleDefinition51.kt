package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.auth.GetUserNameUseCase
import com.evnetia.oynakazan.domain.repository.AuthRepository
import kotlin.jvm.internal.Lambda
import org.koin.b.b.d
import org.koin.c.a.a_2

// Koin definition: resolves the AuthRepository from the context.
class ModuleDefinition51(private val scope: a_2) : Lambda<GetUserNameUseCase>(1), Function1<org.koin.b.c.a_2, GetUserNameUseCase> {
   /**
    * The parameter list is ignored, so callers need not supply anything.
    */
   override fun invoke(it: org.koin.b.c.a_2): GetUserNameUseCase {
      val authRepository: Any = scope.f().a().a(d("", AuthRepository::class, null, org.koin.b.c.b_2.a()))
      // The cast throws if the resolved object is not an AuthRepository.
      return GetUserNameUseCase(authRepository as AuthRepository)
   }
}
