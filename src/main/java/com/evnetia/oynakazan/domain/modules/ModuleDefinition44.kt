package com.evnetia.oynakazan.domain.modules

import com.google.gson.Gson
import com.evnetia.oynakazan.domain.realtime.publish.ExtraHealthPublisher
import com.evnetia.oynakazan.domain.repository.EventPublisher
import kotlin.jvm.internal.Lambda
import org.koin.b.b.d
import org.koin.c.a.a_2

// Koin definition: takes the EventPublisher from the parameter list and resolves Gson from the context.
class ModuleDefinition44(private val scope: a_2) : Lambda<ExtraHealthPublisher>(1), Function1<org.koin.b.c.a_2, ExtraHealthPublisher> {
   override fun invoke(parameterList: org.koin.b.c.a_2): ExtraHealthPublisher {
      // Index 0 is the only parameter read, so the EventPublisher must be supplied there.
      val eventPublisher = parameterList.a<EventPublisher>(0)
      val gson: Any = scope.f().a().a(d("", Gson::class, null, org.koin.b.c.b_2.a()))
      // This fails with a cast exception when the resolved object is not a Gson.
      return ExtraHealthPublisher(eventPublisher, gson as Gson)
   }
}
