/*
 * Gives Koin a ServerTimeOffsetFetcher made only from the two injection parameters the caller
 * passes; unlike the scope-based definitions, it looks nothing up in the registry.
 */
package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.data.realtime.ConnectionManager
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.time.ServerTimeOffsetFetcher
import org.koin.core.parameter.DefinitionParameters

internal object ServerTimeOffsetFetcherDefinition : (DefinitionParameters) -> ServerTimeOffsetFetcher {
  /**
   * The ConnectionManager is passed as ablyRealTimeConnection and the tracker as logger, and
   * parameters past index 1 are ignored.
   */
  override operator fun invoke(parameterList: DefinitionParameters): ServerTimeOffsetFetcher {
    // Parameter order is fixed: ConnectionManager at index 0, AnalyticsTracker at index 1.
    // Swapping them at the call site breaks construction.
    return ServerTimeOffsetFetcher(ablyRealTimeConnection =
        parameterList.get<ConnectionManager>(0)
        , logger = parameterList.get<AnalyticsTracker>(1)) 
  }
}
