package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.realtime.connection.ConnectionListenerRegistrar
import com.evnetia.oynakazan.domain.repository.ChannelListener
import org.koin.core.parameter.ParameterList

internal object ParameterWrapperDefinition : Function1<ParameterList, ConnectionListenerRegistrar> {
  override operator fun invoke(parameterList: ParameterList): ConnectionListenerRegistrar {
    // The caller must pass a ChannelListener as the first parameter. The registry is never
    // consulted.
    return ConnectionListenerRegistrar(listener = parameterList.get<ChannelListener>(0)) 
  }
}
