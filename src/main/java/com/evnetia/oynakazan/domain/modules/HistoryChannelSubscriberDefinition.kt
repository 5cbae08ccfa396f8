/*
 * Koin definition for HistoryChannelSubscriber that wraps the RealtimeClient given by the caller;
 * one object serves every resolution, and a missing or mistyped first parameter makes it fail.
 */
package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.realtime.subscribe.HistoryChannelSubscriber
import com.evnetia.oynakazan.domain.repository.RealtimeClient
import org.koin.core.parameter.DefinitionParameters

internal object HistoryChannelSubscriberDefinition : (DefinitionParameters) -> HistoryChannelSubscriber {
  override operator fun invoke(parameterList: DefinitionParameters): HistoryChannelSubscriber {
    // The first injection parameter must be a RealtimeClient, used as the streaming client.
    return HistoryChannelSubscriber(subscriber = parameterList.get<RealtimeClient>(0)) 
  }
}
