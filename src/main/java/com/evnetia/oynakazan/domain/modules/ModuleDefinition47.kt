package com.evnetia.oynakazan.domain.modules

import com.google.gson.Gson
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.contest2.MessageDeserializer
import kotlin.jvm.internal.Lambda
import org.koin.b.b.d
import org.koin.c.a.a_2

// Koin definition: resolves Gson and the AnalyticsTracker from the context.
class ModuleDefinition47(private val scope: a_2) : Lambda<MessageDeserializer>(1), Function1<org.koin.b.c.a_2, MessageDeserializer> {
   /**
    * This takes no caller parameters, since both dependencies come from the context.
    */
   override fun invoke(it: org.koin.b.c.a_2): MessageDeserializer {
      val gson: Any = scope.f().a().a(d("", Gson::class, null, org.koin.b.c.b_2.a()))
      val analyticsTracker: Any = scope.f().a().a(d("", AnalyticsTracker::class, null, org.koin.b.c.b_2.a()))
      // Each cast throws if its object has the wrong type, and the argument order must match the
      // constructor.
      return MessageDeserializer(gson as Gson, analyticsTracker as AnalyticsTracker)
   }
}
