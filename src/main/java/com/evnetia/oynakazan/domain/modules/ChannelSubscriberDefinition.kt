/*
 * Stateless Koin definition for ChannelSubscriber that takes its RealtimeClient from the injection
 * parameters; a missing first parameter or one of the wrong type makes resolution fail.
 */
package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.realtime.subscribe.ChannelSubscriber
import com.evnetia.oynakazan.domain.repository.RealtimeClient
import org.koin.core.parameter.DefinitionParameters

internal object ChannelSubscriberDefinition : (DefinitionParameters) -> ChannelSubscriber {
  override operator fun invoke(parameterList: DefinitionParameters): ChannelSubscriber {
    // The caller must supply a RealtimeClient first. It is passed on as the subscription.
    return ChannelSubscriber(subscriber = parameterList.get<RealtimeClient>(0)) 
  }
}
