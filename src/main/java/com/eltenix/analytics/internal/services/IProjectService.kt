/*
 * Declares the project's tracking flag, device resolution and constants, and saving and reading
 * the SDK configuration entry.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.managers.DeviceConstants
import com.eltenix.analytics.internal.managers.DeviceResolution

interface IProjectService {
    var trackingAvailable: Boolean
    fun getDeviceResolution(): DeviceResolution
    fun getDeviceConstants(): DeviceConstants
    fun saveConfiguration(configuration: ConfigEntry)
    fun getConfiguration(): ConfigEntry
}
