/*
 * Device language from Platform, exposed through DeviceManager and StateManager.
 */
package com.eltenix.analytics.internal.managers

data class DeviceConstants(val language: String)
