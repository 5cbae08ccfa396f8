package com.evnetia.oynakazan.domain.modules

import com.google.gson.Gson
import com.evnetia.oynakazan.domain.realtime.publish.ExtraHealthPublisher
import com.evnetia.oynakazan.domain.repository.EventPublisher
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

// Koin definition: takes the EventPublisher from the parameter list and resolves Gson from the context.
class ModuleDefinition44(private val scope: Scope) : Lambda<ExtraHealthPublisher>(1), Function1<DefinitionParameters, ExtraHealthPublisher> {
   override fun invoke(parameterList: DefinitionParameters): ExtraHealthPublisher {
      // Index 0 is the only parameter read, so the EventPublisher must be supplied there.
      val eventPublisher = parameterList.get<EventPublisher>(0)
      val gson: Any = scope.get<Gson>()
      // This fails with a cast exception when the resolved object is not a Gson.
      return ExtraHealthPublisher(eventPublisher, gson as Gson)
   }
}
