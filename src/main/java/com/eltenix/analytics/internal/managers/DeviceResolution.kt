package com.eltenix.analytics.internal.managers

/**
 * Screen size in inches from Platform, read lazily by DeviceManager.
 */
data class DeviceResolution(val screenInches: Double)
