package com.evnetia.oynakazan.domain.modules

import com.google.gson.Gson
import com.evnetia.oynakazan.domain.realtime.message.MessagePublisher
import com.evnetia.oynakazan.domain.repository.EventPublisher
import kotlin.jvm.internal.Lambda
import org.koin.b.b.d
import org.koin.c.a.a_2

// Koin definition: takes the EventPublisher from the parameter list and resolves Gson from the context.
class ModuleDefinition42(private val scope: a_2) : Lambda<MessagePublisher>(1), Function1<org.koin.b.c.a_2, MessagePublisher> {
   override fun invoke(parameterList: org.koin.b.c.a_2): MessagePublisher {
      // The caller must pass the EventPublisher as the first definition parameter.
      val eventPublisher = parameterList.a<EventPublisher>(0)
      val gson: Any = scope.f().a().a(d("", Gson::class, null, org.koin.b.c.b_2.a()))
      // The cast throws if the resolved object is not a Gson instance.
      return MessagePublisher(eventPublisher, gson as Gson)
   }
}
