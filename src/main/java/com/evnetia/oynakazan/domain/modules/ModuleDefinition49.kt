package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.time.ServerTimeFetcher
import com.evnetia.oynakazan.domain.repository.TickRepository
import kotlin.jvm.internal.Lambda
import org.koin.b.b.d
import org.koin.c.a.a_2

// Koin definition: resolves the TickRepository and the AnalyticsTracker from the context.
class ModuleDefinition49(private val scope: a_2) : Lambda<ServerTimeFetcher>(1), Function1<org.koin.b.c.a_2, ServerTimeFetcher> {
   /**
    * This needs no caller parameters, because the repository and the tracker both come from the
    * context.
    */
   override fun invoke(it: org.koin.b.c.a_2): ServerTimeFetcher {
      val tickRepository: Any = scope.f().a().a(d("", TickRepository::class, null, org.koin.b.c.b_2.a()))
      val analyticsTracker: Any = scope.f().a().a(d("", AnalyticsTracker::class, null, org.koin.b.c.b_2.a()))
      // The TickRepository goes first and the tracker second; either cast throws if the resolved
      // object has another type.
      return ServerTimeFetcher(tickRepository as TickRepository, analyticsTracker as AnalyticsTracker)
   }
}
