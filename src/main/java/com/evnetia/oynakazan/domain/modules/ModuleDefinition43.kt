package com.evnetia.oynakazan.domain.modules

import com.google.gson.Gson
import com.evnetia.oynakazan.domain.realtime.publish.ChoicePublisher
import com.evnetia.oynakazan.domain.repository.EventPublisher
import kotlin.jvm.internal.Lambda
import org.koin.b.b.d
import org.koin.c.a.a_2

// Koin definition: takes the EventPublisher from the parameter list and resolves Gson from the context.
class ModuleDefinition43(private val scope: a_2) : Lambda<ChoicePublisher>(1), Function1<org.koin.b.c.a_2, ChoicePublisher> {
   override fun invoke(parameterList: org.koin.b.c.a_2): ChoicePublisher {
      // The EventPublisher must come first in the parameters given to this definition.
      val eventPublisher = parameterList.a<EventPublisher>(0)
      val gson: Any = scope.f().a().a(d("", Gson::class, null, org.koin.b.c.b_2.a()))
      // If the resolved object is not a Gson, this cast throws.
      return ChoicePublisher(eventPublisher, gson as Gson)
   }
}
