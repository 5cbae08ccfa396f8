package com.evnetia.oynakazan.domain.modules

import com.google.gson.Gson
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.contest2.MessageDeserializer
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

// Koin definition: resolves Gson and the AnalyticsTracker from the context.
class ModuleDefinition47(private val scope: Scope) : Lambda<MessageDeserializer>(1), Function1<DefinitionParameters, MessageDeserializer> {
   /**
    * This takes no caller parameters, since both dependencies come from the context.
    */
   override fun invoke(it: DefinitionParameters): MessageDeserializer {
      val gson: Any = scope.get<Gson>()
      val analyticsTracker: Any = scope.get<AnalyticsTracker>()
      // Each cast throws if its object has the wrong type, and the argument order must match the
      // constructor.
      return MessageDeserializer(gson as Gson, analyticsTracker as AnalyticsTracker)
   }
}
