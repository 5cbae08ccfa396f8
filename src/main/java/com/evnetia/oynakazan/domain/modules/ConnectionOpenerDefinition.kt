/*
 * Koin definition for ConnectionOpener that wraps the ChannelListener given at resolution time;
 * with no parameter, or with a non-ChannelListener first, creation fails.
 */
package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.realtime.connection.ConnectionOpener
import com.evnetia.oynakazan.domain.repository.ChannelListener
import org.koin.core.parameter.DefinitionParameters

internal object ConnectionOpenerDefinition : (DefinitionParameters) -> ConnectionOpener {
  override operator fun invoke(parameterList: DefinitionParameters): ConnectionOpener {
    // The caller must pass a ChannelListener first. Nothing here is looked up in the registry.
    return ConnectionOpener(connection = parameterList.get<ChannelListener>(0)) 
  }
}
