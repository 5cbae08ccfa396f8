package com.evnetia.oynakazan.domain.modules

import com.google.gson.Gson
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.contest2.QuestionDecryptor
import kotlin.jvm.internal.Lambda
import org.koin.b.b.d
import org.koin.c.a.a_2

// Koin definition: resolves Gson and the AnalyticsTracker from the context.
class ModuleDefinition48(private val scope: a_2) : Lambda<QuestionDecryptor>(1), Function1<org.koin.b.c.a_2, QuestionDecryptor> {
   /**
    * The parameter list is unused, so nothing has to be passed when this is requested.
    */
   override fun invoke(it: org.koin.b.c.a_2): QuestionDecryptor {
      val gson: Any = scope.f().a().a(d("", Gson::class, null, org.koin.b.c.b_2.a()))
      val analyticsTracker: Any = scope.f().a().a(d("", AnalyticsTracker::class, null, org.koin.b.c.b_2.a()))
      // Gson comes first and the tracker second, as the constructor expects; a mistyped object
      // makes its cast throw.
      return QuestionDecryptor(gson as Gson, analyticsTracker as AnalyticsTracker)
   }
}
