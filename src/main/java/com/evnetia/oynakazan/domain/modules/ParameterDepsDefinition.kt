package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.realtime.subscribe.MessageChannelSubscriber
import com.evnetia.oynakazan.domain.repository.RealtimeClient
import org.koin.core.parameter.ParameterList

internal object ParameterDepsDefinition : Function1<ParameterList, MessageChannelSubscriber> {
  override operator fun invoke(parameterList: ParameterList): MessageChannelSubscriber {
    // The first injection parameter must be a RealtimeClient. It becomes the listener registrar.
    return MessageChannelSubscriber(listenerRegistrar = parameterList.get<RealtimeClient>(0)) 
  }
}
