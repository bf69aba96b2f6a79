/*
 * Holds argument checks for public SDK methods, each returning true on success, plus exclusion
 * lookups against the stored SDK config. Exclusions are read through Core on each call, so they
 * follow config updates. Before the SDK has a config, getExcludedOptions is null and isExcluded
 * returns false for every code.
 */
package com.eltenix.analytics.internal.validator

import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.logger.Logger

/**
 * Each failing check logs an error naming the method and the argument, and returns false.
 */
object Validator : IValidator {

    override fun isExcluded(code: String, argument: Any?): Boolean {
        // With eventsList {"lu": [5]}, isExcluded("lu", 5) and isExcluded("lu", null) are true,
        // and isExcluded("lu", 6) is false. A code absent from the map is never excluded. contains
        // uses equals, so an Int 5 does not match a stored Long 5.
        val excluded = getExcludedOptions()?.get(code) ?: return false
        // Without an argument the whole code is excluded.
        return argument == null || excluded.contains(argument)
    }

    /**
     * A null flag counts as not excluded.
     */
    override fun isAllExcluded(excludedAll: Boolean?): Boolean = excludedAll == true

    override fun validateDoubleNAN(method: String, argument: String, value: Double): Boolean {
        // NaN and both infinities fail; every finite value passes, including zero and negatives.
        if (value.isNaN() || value.isInfinite()) {
            logError(method, "$argument is NaN or infinite!")
            return false
        }
        return true
    }

    override fun equalStringLength(method: String, argument: String, value: String?, size: Int): Boolean {
        // A null value always fails. length counts UTF-16 chars, so "abc" passes only for size 3.
        if (value == null || value.length != size) {
            logError(method, "$argument: $value must be $size characters long!")
            return false
        }
        return true
    }

    override fun inInterval(method: String, argument: String, value: Number, min: Number, max: Number): Boolean {
        // Both bounds are inclusive and compared as Double: 5 in [0..5] passes and 5.1 fails. Long
        // values above 2^53 can lose precision in the conversion.
        val v = value.toDouble()
        if (v < min.toDouble() || v > max.toDouble()) {
            logError(method, "$argument: $value is out of the range [$min..$max]!")
            return false
        }
        return true
    }

    override fun <T> notNull(method: String, argument: String, value: T?): Boolean {
        // Any non-null value passes, including an empty string.
        if (value == null) {
            logError(method, "$argument is null!")
            return false
        }
        return true
    }

    override fun notNullOrEmpty(method: String, argument: String, value: String?): Boolean {
        // An empty string fails like null, while a blank " " passes.
        if (value.isNullOrEmpty()) {
            logError(method, "$argument is null or empty!")
            return false
        }
        return true
    }

    override fun notNullOrEmpty(method: String, argument: String, map: Map<String, Any>?): Boolean {
        // A map with at least one entry passes.
        if (map.isNullOrEmpty()) {
            logError(method, "$argument is null or empty!")
            return false
        }
        return true
    }

    override fun <T> validType(method: String, argument: String, value: T?): Boolean {
        // Only String, Number and Boolean pass. null fails because every is-check is false for it,
        // and lists and maps fail too.
        if (value is String || value is Number || value is Boolean) {
            return true
        }
        logError(method, "$argument has an unsupported type!")
        return false
    }

    // The exclusions of the stored SDK config; null before the SDK is started.
    override fun getExcludedOptions(): Map<String, List<Any>>? =
        Core.analyticsProxy.analyticsLogic?.trackingSettings?.getConfiguration()?.exclude?.eventsList

    private fun logError(method: String, text: String) {
        Logger.error("In the $method method an error has occurred:\n\t$text")
    }
}
