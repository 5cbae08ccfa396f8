/*
 * Koin definition that builds a MessageDeserializer from the Gson and AnalyticsTracker registered
 * in the scope captured at construction.
 */
package com.evnetia.oynakazan.domain.modules

import com.google.gson.Gson
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.contest2.MessageDeserializer
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

// Koin definition: resolves Gson and the AnalyticsTracker from the context.
class MessageDeserializerDefinition(private val scope: Scope) : (DefinitionParameters) -> MessageDeserializer {
   /**
    * This takes no caller parameters, since both dependencies come from the context.
    */
   override fun invoke(it: DefinitionParameters): MessageDeserializer {
      // Gson is looked up first, so if both are missing the Gson failure is the one reported; both
      // are fetched again for every deserializer.
      val gson = scope.get<Gson>()
      val analyticsTracker = scope.get<AnalyticsTracker>()
      // The argument order must match the constructor.
      return MessageDeserializer(gson, analyticsTracker)
   }
}
