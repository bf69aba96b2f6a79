package app.analytics

/**
 * value is Any and goes unchanged into JSONObject.accumulate in Condition.toJson.
 */
internal data class Comparison(val key: String, val value: Any)
