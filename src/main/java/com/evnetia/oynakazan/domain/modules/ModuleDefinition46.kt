package com.evnetia.oynakazan.domain.modules

import com.google.gson.Gson
import com.evnetia.oynakazan.domain.realtime.publish.ChoiceEliminationPublisher
import com.evnetia.oynakazan.domain.repository.EventPublisher
import kotlin.jvm.internal.Lambda
import org.koin.b.b.d
import org.koin.c.a.a_2

// Koin definition: takes the EventPublisher from the parameter list and resolves Gson from the context.
class ModuleDefinition46(private val scope: a_2) : Lambda<ChoiceEliminationPublisher>(1), Function1<org.koin.b.c.a_2, ChoiceEliminationPublisher> {
   override fun invoke(parameterList: org.koin.b.c.a_2): ChoiceEliminationPublisher {
      // Only position 0 is read, so the caller must pass the EventPublisher there.
      val eventPublisher = parameterList.a<EventPublisher>(0)
      val gson: Any = scope.f().a().a(d("", Gson::class, null, org.koin.b.c.b_2.a()))
      // The cast throws unless the resolved object is a Gson.
      return ChoiceEliminationPublisher(eventPublisher, gson as Gson)
   }
}
