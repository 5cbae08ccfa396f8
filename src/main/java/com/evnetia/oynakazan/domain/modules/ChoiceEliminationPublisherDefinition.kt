/*
 * Koin definition that builds a ChoiceEliminationPublisher from an EventPublisher passed by the
 * caller and the Gson registered in the captured scope.
 */
package com.evnetia.oynakazan.domain.modules

import com.google.gson.Gson
import com.evnetia.oynakazan.domain.realtime.publish.ChoiceEliminationPublisher
import com.evnetia.oynakazan.domain.repository.EventPublisher
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

// Koin definition: takes the EventPublisher from the parameter list and resolves Gson from the context.
class ChoiceEliminationPublisherDefinition(private val scope: Scope) : (DefinitionParameters) -> ChoiceEliminationPublisher {
   override fun invoke(parameterList: DefinitionParameters): ChoiceEliminationPublisher {
      // Only position 0 is read, so the caller must pass the EventPublisher there.
      val eventPublisher = parameterList.get<EventPublisher>(0)
      // Read after the parameter, so a missing parameter fails first; Gson is looked up again on
      // every call.
      val gson = scope.get<Gson>()
      return ChoiceEliminationPublisher(eventPublisher, gson)
   }
}
