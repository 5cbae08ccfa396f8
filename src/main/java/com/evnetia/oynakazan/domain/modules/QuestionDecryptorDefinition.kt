/*
 * Gives Koin a QuestionDecryptor that takes its Gson instance and AnalyticsTracker from the scope
 * held since construction; each call creates a new decryptor.
 */
package com.evnetia.oynakazan.domain.modules

import com.google.gson.Gson
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.contest2.QuestionDecryptor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

// Koin definition: resolves Gson and the AnalyticsTracker from the context.
class QuestionDecryptorDefinition(private val scope: Scope) : (DefinitionParameters) -> QuestionDecryptor {
   /**
    * The parameter list is unused, so nothing has to be passed when this is requested.
    */
   override fun invoke(it: DefinitionParameters): QuestionDecryptor {
      // Gson has to be registered in the Koin context like the domain types, because it is
      // resolved by type and not created here.
      val gson = scope.get<Gson>()
      val analyticsTracker = scope.get<AnalyticsTracker>()
      // Gson comes first and the tracker second, as the constructor expects.
      return QuestionDecryptor(gson, analyticsTracker)
   }
}
