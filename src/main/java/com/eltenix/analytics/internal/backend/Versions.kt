/*
 * Carries SDK, app and config version values and turns them into a JSON string, using sentinel
 * defaults for values not yet known.
 */
package com.eltenix.analytics.internal.backend

import org.json.JSONObject

data class Versions(
    var sdkVersion: String,
    var sdkCodeVersion: Long,
    var appVersion:String = EMPTY_APP_VERSION,
    var appBuildVersion: String = EMPTY_BUILD_VERSION,
    var excludeVersion: Long = EMPTY_EXCLUDE_VERSION,
    var sbsConfigVersion: Long = EMPTY_SBS_VERSION,
    var configVersion: Long = EMPTY_CONFIG_VERSION
) {
    /**
     * Builds a new JSONObject on every read, so accumulate sets each key only once here, never
     * forming an array.
     */
    val json: String get() {
        val jsonObject = JSONObject()
        jsonObject.accumulate("sdkVersion", sdkVersion)
        jsonObject.accumulate("sdkCodeVersion", sdkCodeVersion)
        jsonObject.accumulate("appVersion", appVersion)
        jsonObject.accumulate("appBuildVersion", appBuildVersion)
        // excludeVersion and configVersion are dropped while still -1, but sbsConfigVersion is
        // always written, so a default yields "sbsConfigVersion":0.
        if (excludeVersion != EMPTY_EXCLUDE_VERSION) jsonObject.accumulate("excludeVersion", excludeVersion)
        jsonObject.accumulate("sbsConfigVersion", sbsConfigVersion)
        if (configVersion != EMPTY_CONFIG_VERSION) jsonObject.accumulate("configVersion", configVersion)
        return jsonObject.toString()
    }
}

const val EMPTY_APP_VERSION = ""
const val EMPTY_BUILD_VERSION = ""
const val EMPTY_EXCLUDE_VERSION = -1L
const val EMPTY_SBS_VERSION = 0L
const val EMPTY_CONFIG_VERSION = -1L
