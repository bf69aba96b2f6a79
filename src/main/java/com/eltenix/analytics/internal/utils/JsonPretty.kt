package com.eltenix.analytics.internal.utils

import org.json.JSONException
import org.json.JSONObject

internal object JsonPretty {
    /**
     * Indented JSON object text; anything else comes back unchanged.
     */
    fun toPrettyJson(json: String): String = try {
        JSONObject(json).toString(2)
    } catch (e: JSONException) {
        json
    }
}
