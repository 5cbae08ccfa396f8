package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.realtime.subscribe.ChannelSubscriber
import com.evnetia.oynakazan.domain.repository.RealtimeClient
import org.koin.core.parameter.ParameterList

internal object ParameterDepsWrapperDefinition : Function1<ParameterList, ChannelSubscriber> {
  override operator fun invoke(parameterList: ParameterList): ChannelSubscriber {
    // The caller must supply a RealtimeClient first. It is passed on as the subscription.
    return ChannelSubscriber(subscription = parameterList.get<RealtimeClient>(0)) 
  }
}
