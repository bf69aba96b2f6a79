/*
 * Contract for argument checks: most take the calling method's name, the argument's name and the
 * value, and each check returns a Boolean verdict.
 */
package com.eltenix.analytics.internal.validator

interface IValidator {
    fun isExcluded(code: String, argument: Any?): Boolean
    fun isAllExcluded(excludedAll: Boolean?): Boolean
    fun validateDoubleNAN(method: String, argument: String, value: Double): Boolean
    fun equalStringLength(method: String, argument: String, value: String?, size: Int): Boolean
    fun inInterval(method: String, argument: String, value: Number, min: Number, max: Number): Boolean
    fun <T> notNull(method: String, argument: String, value: T?): Boolean
    fun notNullOrEmpty(method: String, argument: String, value: String?): Boolean
    fun notNullOrEmpty(method: String, argument: String, map: Map<String, Any>?): Boolean
    fun <T> validType(method: String, argument: String, value: T?): Boolean
    /**
     * The return type is nullable, so callers must handle a missing map of string keys to lists.
     */
    fun getExcludedOptions(): Map<String, List<Any>>?

}
