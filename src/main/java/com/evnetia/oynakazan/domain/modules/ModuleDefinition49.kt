package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.time.ServerTimeFetcher
import com.evnetia.oynakazan.domain.repository.TickRepository
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

// Koin definition: resolves the TickRepository and the AnalyticsTracker from the context.
class ModuleDefinition49(private val scope: Scope) : Lambda<ServerTimeFetcher>(1), Function1<DefinitionParameters, ServerTimeFetcher> {
   /**
    * This needs no caller parameters, because the repository and the tracker both come from the
    * context.
    */
   override fun invoke(it: DefinitionParameters): ServerTimeFetcher {
      val tickRepository: Any = scope.get<TickRepository>()
      val analyticsTracker: Any = scope.get<AnalyticsTracker>()
      // The TickRepository goes first and the tracker second; either cast throws if the resolved
      // object has another type.
      return ServerTimeFetcher(tickRepository as TickRepository, analyticsTracker as AnalyticsTracker)
   }
}
