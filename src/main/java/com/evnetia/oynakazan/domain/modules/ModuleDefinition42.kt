package com.evnetia.oynakazan.domain.modules

import com.google.gson.Gson
import com.evnetia.oynakazan.domain.realtime.message.MessagePublisher
import com.evnetia.oynakazan.domain.repository.EventPublisher
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

// Koin definition: takes the EventPublisher from the parameter list and resolves Gson from the context.
class ModuleDefinition42(private val scope: Scope) : Lambda<MessagePublisher>(1), Function1<DefinitionParameters, MessagePublisher> {
   override fun invoke(parameterList: DefinitionParameters): MessagePublisher {
      // The caller must pass the EventPublisher as the first definition parameter.
      val eventPublisher = parameterList.get<EventPublisher>(0)
      val gson: Any = scope.get<Gson>()
      // The cast throws if the resolved object is not a Gson instance.
      return MessagePublisher(eventPublisher, gson as Gson)
   }
}
