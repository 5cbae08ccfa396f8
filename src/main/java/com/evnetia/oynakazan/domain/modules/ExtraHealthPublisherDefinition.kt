/*
 * Koin definition that builds an ExtraHealthPublisher from the EventPublisher the caller passes
 * and the Gson registered in the captured scope.
 */
package com.evnetia.oynakazan.domain.modules

import com.google.gson.Gson
import com.evnetia.oynakazan.domain.realtime.publish.ExtraHealthPublisher
import com.evnetia.oynakazan.domain.repository.EventPublisher
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

// Koin definition: takes the EventPublisher from the parameter list and resolves Gson from the context.
class ExtraHealthPublisherDefinition(private val scope: Scope) : (DefinitionParameters) -> ExtraHealthPublisher {
   override fun invoke(parameterList: DefinitionParameters): ExtraHealthPublisher {
      // Index 0 is the only parameter read, so the EventPublisher must be supplied there.
      val eventPublisher = parameterList.get<EventPublisher>(0)
      // Looked up after the parameter is read, so a missing parameter is reported before a missing
      // Gson.
      val gson = scope.get<Gson>()
      return ExtraHealthPublisher(eventPublisher, gson)
   }
}
