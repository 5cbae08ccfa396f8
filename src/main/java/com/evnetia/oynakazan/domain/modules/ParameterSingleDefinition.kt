package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.realtime.connection.ConnectionOpener
import com.evnetia.oynakazan.domain.repository.ChannelListener
import org.koin.core.parameter.ParameterList

internal object ParameterSingleDefinition : Function1<ParameterList, ConnectionOpener> {
  override operator fun invoke(parameterList: ParameterList): ConnectionOpener {
    // The caller must pass a ChannelListener first. Nothing here is looked up in the registry.
    return ConnectionOpener(listener = parameterList.get<ChannelListener>(0)) 
  }
}
