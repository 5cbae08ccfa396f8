package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.realtime.rest.RestSubscriptionHolder
import com.evnetia.oynakazan.domain.repository.Marker
import org.koin.core.parameter.ParameterList

internal object ParameterLinkDefinition : Function1<ParameterList, RestSubscriptionHolder> {
  override operator fun invoke(parameterList: ParameterList): RestSubscriptionHolder {
    // The caller must pass a Marker as the first parameter. No registry lookup happens.
    return RestSubscriptionHolder(marker = parameterList.get<Marker>(0)) 
  }
}
