/*
 * Koin definition for ConnectionCloser: the ChannelListener comes from the caller, so each closer
 * acts on the connection passed when it is resolved, and resolving without one fails.
 */
package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.realtime.connection.ConnectionCloser
import com.evnetia.oynakazan.domain.repository.ChannelListener
import org.koin.core.parameter.DefinitionParameters

internal object ConnectionCloserDefinition : (DefinitionParameters) -> ConnectionCloser {
  override operator fun invoke(parameterList: DefinitionParameters): ConnectionCloser {
    // Index 0 of the injection parameters must be a ChannelListener. No registry lookup happens.
    return ConnectionCloser(connection = parameterList.get<ChannelListener>(0)) 
  }
}
