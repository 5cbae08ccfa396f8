/*
 * Holds device, platform, app version, tenant group, localization and install-time details as
 * strings.
 */
package com.evnetia.oynakazan.domain.model.auth

class SayHiModel(
    val deviceId:String,
    val platform:String,
    val platformVer:String,
    val appVer:String,
    val tenantGroupId:String,
    val localization:String,
    val appInstalledAt:String
)
