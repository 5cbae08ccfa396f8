/*
 * Koin definition that wraps a caller-supplied RealtimeClient in a ChannelAttacher, so each
 * attacher uses whichever client was passed; resolving without parameters, or with another type
 * first, fails.
 */
package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.realtime.subscribe.ChannelAttacher
import com.evnetia.oynakazan.domain.repository.RealtimeClient
import org.koin.core.parameter.DefinitionParameters

internal object ChannelAttacherDefinition : (DefinitionParameters) -> ChannelAttacher {
  override operator fun invoke(parameterList: DefinitionParameters): ChannelAttacher {
    // The first injection parameter must be a RealtimeClient. The registry is never consulted.
    return ChannelAttacher(subscriber = parameterList.get<RealtimeClient>(0)) 
  }
}
