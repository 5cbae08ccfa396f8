package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.data.realtime.ConnectionManager
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.time.ServerTimeOffsetFetcher
import org.koin.core.parameter.ParameterList

internal object ParameterTwoDepsDefinition : Function1<ParameterList, ServerTimeOffsetFetcher> {
  override operator fun invoke(parameterList: ParameterList): ServerTimeOffsetFetcher {
    // Parameter order is fixed: ConnectionManager at index 0, AnalyticsTracker at index 1.
    // Swapping them at the call site breaks construction.
    return ServerTimeOffsetFetcher(connectionFactory =
        parameterList.get<ConnectionManager>(0)
        , analyticsTracker = parameterList.get<AnalyticsTracker>(1)) 
  }
}
