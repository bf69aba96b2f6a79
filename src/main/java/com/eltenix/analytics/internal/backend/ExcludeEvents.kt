package com.eltenix.analytics.internal.backend

import org.json.JSONObject

/**
 * version is -1 when not supplied.
 */
data class ExcludeEvents(
    val version: Long = EMPTY_EXCLUDE_VERSION,
    val all: Boolean? = null,
    val eventsList: Map<String, List<Any>>?
) {
    val json: JSONObject
        get() {
            // Only version is always written. "all" and "events" appear only when non-null.
            val jsonObject = JSONObject().accumulate("version", version)

            all?.let { jsonObject.accumulate("all", all) }
            eventsList?.let {
                val eventsObject = JSONObject()
                // Map keys are unique, so each key is accumulated once and keeps its list as a
                // JSON array.
                for (entry in it.entries) eventsObject.accumulate(entry.key, org.json.JSONArray(entry.value))
                jsonObject.accumulate("events", eventsObject)
            }
            return jsonObject
        }
}
