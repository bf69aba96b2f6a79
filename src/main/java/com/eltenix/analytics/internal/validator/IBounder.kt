/*
 * Declares bounding a string argument of a method to at most max characters, for nullable and
 * non-null values.
 */
package com.eltenix.analytics.internal.validator

interface IBounder {
    fun maxStringLength(method: String, argument: String, value: String?, max: Int): String?
    fun maxNotNullStringLength(method: String, argument: String, value: String, max: Int): String
}
