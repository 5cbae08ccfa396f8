/*
 * Koin definition for ConnectionStateObserver; one object serves every resolution, and each call
 * wraps the ChannelListener passed in, failing when none is given.
 */
package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.realtime.connection.ConnectionStateObserver
import com.evnetia.oynakazan.domain.repository.ChannelListener
import org.koin.core.parameter.DefinitionParameters

internal object ConnectionStateObserverDefinition : (DefinitionParameters) -> ConnectionStateObserver {
  override operator fun invoke(parameterList: DefinitionParameters): ConnectionStateObserver {
    // The first injection parameter is handed over as the connection and must be a
    // ChannelListener.
    return ConnectionStateObserver(connection = parameterList.get<ChannelListener>(0)) 
  }
}
