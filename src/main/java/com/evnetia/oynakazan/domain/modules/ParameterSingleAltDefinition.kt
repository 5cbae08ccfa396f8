package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.realtime.connection.ConnectionStateObserver
import com.evnetia.oynakazan.domain.repository.ChannelListener
import org.koin.core.parameter.ParameterList

internal object ParameterSingleAltDefinition : Function1<ParameterList, ConnectionStateObserver> {
  override operator fun invoke(parameterList: ParameterList): ConnectionStateObserver {
    // The first injection parameter is handed over as the channel and must be a ChannelListener.
    return ConnectionStateObserver(channel = parameterList.get<ChannelListener>(0)) 
  }
}
