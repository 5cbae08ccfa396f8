/*
 * Gives Koin a ServerTimeFetcher whose TickRepository and AnalyticsTracker are looked up by type
 * in the scope held since construction. Every call repeats both lookups and creates a new fetcher.
 */
package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.time.ServerTimeFetcher
import com.evnetia.oynakazan.domain.repository.TickRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

// Koin definition: resolves the TickRepository and the AnalyticsTracker from the context.
class ServerTimeFetcherDefinition(private val scope: Scope) : (DefinitionParameters) -> ServerTimeFetcher {
   /**
    * This needs no caller parameters, because the repository and the tracker both come from the
    * context.
    */
   override fun invoke(it: DefinitionParameters): ServerTimeFetcher {
      // An unregistered TickRepository or tracker makes scope.get throw here, before the
      // constructor runs.
      val tickRepository = scope.get<TickRepository>()
      val analyticsTracker = scope.get<AnalyticsTracker>()
      // The TickRepository goes first and the tracker second.
      return ServerTimeFetcher(tickRepository, analyticsTracker)
   }
}
