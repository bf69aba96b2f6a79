/*
 * App, SDK and install data, built once by DeviceManager from Platform and Logger.
 */
package com.eltenix.analytics.internal.managers

data class ApplicationData(
    val appVersion: String?,
    val codeVersion: Long,
    val sdkVersionName: String,
    val sdkVersionCode: Long,
    val bundleId: String?,
    val platformEngine: String,
    val installSource: String
)
