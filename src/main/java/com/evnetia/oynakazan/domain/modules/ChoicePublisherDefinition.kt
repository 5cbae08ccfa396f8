/*
 * Koin definition that pairs a caller-supplied EventPublisher with the context's Gson to make a
 * ChoicePublisher; the scope is fixed when the definition is constructed.
 */
package com.evnetia.oynakazan.domain.modules

import com.google.gson.Gson
import com.evnetia.oynakazan.domain.realtime.publish.ChoicePublisher
import com.evnetia.oynakazan.domain.repository.EventPublisher
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

// Koin definition: takes the EventPublisher from the parameter list and resolves Gson from the context.
class ChoicePublisherDefinition(private val scope: Scope) : (DefinitionParameters) -> ChoicePublisher {
   override fun invoke(parameterList: DefinitionParameters): ChoicePublisher {
      // The EventPublisher must come first in the parameters given to this definition.
      val eventPublisher = parameterList.get<EventPublisher>(0)
      // Looked up after the parameter on every resolution; whether publishers share one Gson
      // follows its own registration.
      val gson = scope.get<Gson>()
      return ChoicePublisher(eventPublisher, gson)
   }
}
