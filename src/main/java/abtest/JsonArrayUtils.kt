package abtest

import org.json.JSONArray

object JsonArrayUtils {
    // For an array value, true when any of its elements is found in jsonArray
    fun <T> containsValue(jsonArray: JSONArray, value: T): Boolean {
        for (i in 0 until jsonArray.length()) {
            // Non-string values use equals, so an Int never matches a Long or Double holding the
            // same number. An empty array never matches.
            var isEqual = if (value is String) jsonArray.get(i).equals(value)
            else if(value is JSONArray) containsValue(value, jsonArray.get(i))
            else jsonArray.get(i) == value

            if (isEqual) {
                return isEqual
            }
        }

        return false
    }
}
