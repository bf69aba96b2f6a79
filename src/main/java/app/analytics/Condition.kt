/*
 * Describes one event condition and serializes it to a JSON object with "code", "searchPath",
 * "conditionsType" and a nested "comparison". isChecked is not written.
 */
package app.analytics

import org.json.JSONArray
import org.json.JSONObject

data class Condition(
    var eventCode: String = "",
    val searchPath: MutableList<String> = mutableListOf(),
    var conditionsType: ConditionsType,
    var comparison: Comparison,
    var isChecked: Boolean = false
) {
    fun toJson() = JSONObject().apply {
        // Each key is new on this fresh object, so accumulate stores a single value rather than an
        // array.
        accumulate("code", eventCode)
        val jSearchPath = JSONArray()
        searchPath.forEach { jSearchPath.put(it) }
        accumulate("searchPath", jSearchPath)
        accumulate("conditionsType", conditionsType)
        accumulate("comparison", JSONObject().apply {
            accumulate("key", comparison.key)
            accumulate("value", comparison.value)
        })
    }
}
