package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.realtime.subscribe.ChannelAttacher
import com.evnetia.oynakazan.domain.repository.RealtimeClient
import org.koin.core.parameter.ParameterList

internal object ParameterNodeDefinition : Function1<ParameterList, ChannelAttacher> {
  override operator fun invoke(parameterList: ParameterList): ChannelAttacher {
    // The first injection parameter must be a RealtimeClient. The registry is never consulted.
    return ChannelAttacher(streamingClient = parameterList.get<RealtimeClient>(0)) 
  }
}
