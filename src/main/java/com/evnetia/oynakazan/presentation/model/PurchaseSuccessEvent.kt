/*
 * Carries the profile wildcards from HomeDataModel after a successful purchase.
 */
package com.evnetia.oynakazan.presentation.model

import com.evnetia.oynakazan.domain.model.home.HomeDataModel

class PurchaseSuccessEvent(val wildcards: HomeDataModel.HomeProfileModel.ProfileWildcards)
