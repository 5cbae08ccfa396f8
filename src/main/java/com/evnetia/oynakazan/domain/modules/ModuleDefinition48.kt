package com.evnetia.oynakazan.domain.modules

import com.google.gson.Gson
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.contest2.QuestionDecryptor
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

// Koin definition: resolves Gson and the AnalyticsTracker from the context.
class ModuleDefinition48(private val scope: Scope) : Lambda<QuestionDecryptor>(1), Function1<DefinitionParameters, QuestionDecryptor> {
   /**
    * The parameter list is unused, so nothing has to be passed when this is requested.
    */
   override fun invoke(it: DefinitionParameters): QuestionDecryptor {
      val gson: Any = scope.get<Gson>()
      val analyticsTracker: Any = scope.get<AnalyticsTracker>()
      // Gson comes first and the tracker second, as the constructor expects; a mistyped object
      // makes its cast throw.
      return QuestionDecryptor(gson as Gson, analyticsTracker as AnalyticsTracker)
   }
}
