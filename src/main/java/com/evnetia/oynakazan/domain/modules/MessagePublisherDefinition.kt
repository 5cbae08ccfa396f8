/*
 * Koin definition that makes a MessagePublisher from the EventPublisher the caller passes and the
 * Gson resolved from the captured scope.
 */
package com.evnetia.oynakazan.domain.modules

import com.google.gson.Gson
import com.evnetia.oynakazan.domain.realtime.message.MessagePublisher
import com.evnetia.oynakazan.domain.repository.EventPublisher
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

// Koin definition: takes the EventPublisher from the parameter list and resolves Gson from the context.
class MessagePublisherDefinition(private val scope: Scope) : (DefinitionParameters) -> MessagePublisher {
   override fun invoke(parameterList: DefinitionParameters): MessagePublisher {
      // The caller must pass the EventPublisher as the first definition parameter.
      val eventPublisher = parameterList.get<EventPublisher>(0)
      // Resolved after the parameter on every call; a missing Gson definition fails the whole
      // resolution.
      val gson = scope.get<Gson>()
      return MessagePublisher(eventPublisher, gson)
   }
}
