/*
 * Stateless Koin definition for MessageChannelSubscriber that takes the RealtimeClient passed at
 * resolution time; resolving with no parameters, or with another type first, fails.
 */
package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.realtime.subscribe.MessageChannelSubscriber
import com.evnetia.oynakazan.domain.repository.RealtimeClient
import org.koin.core.parameter.DefinitionParameters

internal object MessageChannelSubscriberDefinition : (DefinitionParameters) -> MessageChannelSubscriber {
  override operator fun invoke(parameterList: DefinitionParameters): MessageChannelSubscriber {
    // The first injection parameter must be a RealtimeClient. It becomes the listener registrar.
    return MessageChannelSubscriber(subscriber = parameterList.get<RealtimeClient>(0)) 
  }
}
