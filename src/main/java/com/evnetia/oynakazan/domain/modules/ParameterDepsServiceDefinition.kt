package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.realtime.subscribe.HistoryChannelSubscriber
import com.evnetia.oynakazan.domain.repository.RealtimeClient
import org.koin.core.parameter.ParameterList

internal object ParameterDepsServiceDefinition : Function1<ParameterList, HistoryChannelSubscriber> {
  override operator fun invoke(parameterList: ParameterList): HistoryChannelSubscriber {
    // The first injection parameter must be a RealtimeClient, used as the streaming client.
    return HistoryChannelSubscriber(streamingClient = parameterList.get<RealtimeClient>(0)) 
  }
}
