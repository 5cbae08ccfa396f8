/*
 * Gives Koin a RestSubscriptionHolder built only from the caller's injection parameters. As an
 * object with no scope, it keeps no state and resolves nothing from the registry.
 */
package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.realtime.rest.RestSubscriptionHolder
import com.evnetia.oynakazan.domain.repository.Marker
import org.koin.core.parameter.DefinitionParameters

internal object RestSubscriptionHolderDefinition : (DefinitionParameters) -> RestSubscriptionHolder {
  /**
   * Only the first parameter is read; any further parameters are ignored.
   */
  override operator fun invoke(parameterList: DefinitionParameters): RestSubscriptionHolder {
    // The caller must pass a Marker as the first parameter. No registry lookup happens.
    return RestSubscriptionHolder(restSubscriber = parameterList.get<Marker>(0)) 
  }
}
