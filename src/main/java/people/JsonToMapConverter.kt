package people

import org.json.JSONArray
import org.json.JSONObject

object JsonToMapConverter {
    /**
     * Merges a JSON array of single-key objects, such as [{"gender":"Female"},{"age":30}], into
     * one map. A later key replaces an earlier one.
     */
    fun convert(json: String): Map<String, Any> {
        val result = mutableMapOf<String, Any>()
        val array = JSONArray(json)
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            for (key in item.keys()) {
                result[key] = item.get(key)
            }
        }
        return result
    }
}
