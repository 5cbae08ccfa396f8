/*
 * Stateless Koin definition that builds a ConnectionListenerRegistrar around the caller's
 * ChannelListener; resolution fails when that parameter is missing or of another type, since index
 * 0 is read with a typed get.
 */
package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.realtime.connection.ConnectionListenerRegistrar
import com.evnetia.oynakazan.domain.repository.ChannelListener
import org.koin.core.parameter.DefinitionParameters

internal object ConnectionListenerRegistrarDefinition : (DefinitionParameters) -> ConnectionListenerRegistrar {
  override operator fun invoke(parameterList: DefinitionParameters): ConnectionListenerRegistrar {
    // The caller must pass a ChannelListener as the first parameter. The registry is never
    // consulted.
    return ConnectionListenerRegistrar(connection = parameterList.get<ChannelListener>(0)) 
  }
}
