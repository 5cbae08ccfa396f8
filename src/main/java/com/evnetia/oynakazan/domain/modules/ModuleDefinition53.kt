package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.auth.SessionStateUseCase
import com.evnetia.oynakazan.domain.repository.AuthRepository
import kotlin.jvm.internal.Lambda
import org.koin.b.b.d
import org.koin.c.a.a_2

// Koin definition: resolves the AuthRepository from the context.
class ModuleDefinition53(private val scope: a_2) : Lambda<SessionStateUseCase>(1), Function1<org.koin.b.c.a_2, SessionStateUseCase> {
   /**
    * No parameters are taken from the caller here.
    */
   override fun invoke(it: org.koin.b.c.a_2): SessionStateUseCase {
      val authRepository: Any = scope.f().a().a(d("", AuthRepository::class, null, org.koin.b.c.b_2.a()))
      // The cast fails if the resolved object is not an AuthRepository.
      return SessionStateUseCase(authRepository as AuthRepository)
   }
}
