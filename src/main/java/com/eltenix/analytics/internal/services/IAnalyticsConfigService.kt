/*
 * Declares requests for SDK, backend user and messaging data, plus the Eltenix id and callbacks
 * for its arrival and for config updates.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.ConfigEntry
import messaging.MessagingConfig

interface IAnalyticsConfigService {
    var onEltenixIdReceived: ((Long?) -> Unit)?
    fun setOnSdkConfigUpdate(handler: (ConfigEntry) -> Unit)
    fun requestSdkConfig()
    fun requestBackendUserData()
    fun getEltenixId(): Long?
    fun requestMessagingConfig(categoriesVersion: Long): MessagingConfig
}
