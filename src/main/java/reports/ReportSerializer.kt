package reports

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Writes a package with the keys Repository reads back. Null strings are left out; an event that
 * is not a JSON object is kept as a string.
 */
object ReportSerializer {
    fun serialize(payload: ReportPayload): JSONObject {
        val json = JSONObject()
        json.put("language", payload.lang)
        payload.appVersion?.let { json.put("appVersion", it) }
        payload.appVersionCode?.let { json.put("appBuildVersion", it) }
        json.put("sdkVersion", payload.sdkVersion)
        json.put("sdkCodeVersion", payload.sdkVersionCode)
        payload.bundleId?.let { json.put("bundle", it) }
        json.put("engine", payload.engineType)
        json.put("installationSource", payload.installationSourceCode)
        payload.events?.let { events ->
            val array = JSONArray()
            for (event in events) {
                array.put(
                    try {
                        JSONObject(event)
                    } catch (e: JSONException) {
                        event
                    }
                )
            }
            json.put("events", array)
        }
        return json
    }
}
