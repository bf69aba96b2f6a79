/*
 * Checks initialize arguments: the app key must be non-empty, and the configuration is copied
 * field by field with bounds applied.
 */
package com.eltenix.analytics.internal.validator

import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.internal.logger.Logger

internal object ValidatorRules {
    private const val METHOD = "Initialize"
    private const val MAX_USER_ID_LENGTH = 64

    fun validateInitializeKey(appKey: String): String? =
        if (Validator.notNullOrEmpty(METHOD, "appKey", appKey)) appKey else null

    /**
     * Returns a copy: userId cut to 64 characters, a negative currentLevel dropped.
     */
    fun validateInitialize(configuration: DTDAnalyticsConfiguration): DTDAnalyticsConfiguration {
        // Only logLevel, trackingAvailability, userId and currentLevel are copied; other fields
        // keep DTDAnalyticsConfiguration's defaults.
        val result = DTDAnalyticsConfiguration()
        result.logLevel = configuration.logLevel
        result.trackingAvailability = configuration.trackingAvailability
        // A null userId stays null.
        result.userId = Bounder.maxStringLength(METHOD, "userId", configuration.userId, MAX_USER_ID_LENGTH)
        val level = configuration.currentLevel
        // Zero and null pass. A value of -1 logs an error and leaves result.currentLevel at its
        // default.
        if (level != null && level < 0) {
            Logger.error("In the $METHOD method an error has occurred:\n\tcurrentLevel: $level must not be negative!")
        } else {
            result.currentLevel = level
        }
        return result
    }
}
