/*
 * Pairs a comparison key with an untyped value, serialized by Condition.
 */
package app.analytics

data class Comparison(val key: String, val value: Any)
