package parser

import com.eltenix.analytics.internal.backend.BackendConfig
import com.eltenix.analytics.internal.backend.BackendUserProperties
import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.backend.ConfigErr
import com.eltenix.analytics.internal.backend.ExcludeEvents
import com.eltenix.analytics.internal.logger.Logger
import experiments.EventParameter
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ParameterParser {

    /**
     * Reads the keys ConfigEntry.json writes, which are also the backend's. A missing value takes
     * the default configuration's.
     */
    fun parse(json: String): BackendConfig = try {
        val o = JSONObject(json)
        val d = ConfigEntry.setDefaultConfiguration()
        ConfigEntry(
            o.optLong("timeForRequest", d.timeForRequest),
            o.optInt("countForRequest", d.countForRequest),
            o.optInt("eventParamsCount", d.eventParamsCount),
            o.optLong("sessionTimeout", d.sessionTimeout),
            o.optLong("serverTime", d.serverTime),
            o.optLong("aliveTimeout", d.aliveTimeout),
            o.optBoolean("userCounting", d.userCounting),
            o.optLong("currencyAggregationTimeout", d.currencyAggregationTimeout),
            o.optJSONObject("exclude")?.let { exclude ->
                ExcludeEvents(
                    exclude.optLong("version", -1),
                    if (exclude.has("all")) exclude.getBoolean("all") else null,
                    exclude.optJSONObject("events")?.let { events ->
                        events.keys().asSequence().associateWith { code ->
                            val list = events.getJSONArray(code)
                            (0 until list.length()).map { list.get(it) }
                        }
                    }
                )
            },
            o.optJSONObject("userProperties")?.let { BackendUserProperties(it.getString("country")) },
            o.optLong("sbsConfigVersion", 0)
        )
    } catch (e: JSONException) {
        Logger.error("Failed to parse the config", e)
        ConfigErr
    }

    /**
     * Reads [{"key":k,"values":{group:value}}]; each value is kept as text.
     */
    fun parse(array: JSONArray): List<EventParameter> = (0 until array.length()).map { i ->
        val element = array.getJSONObject(i)
        val values = element.getJSONObject("values")
        EventParameter(
            element.getString("key"),
            values.keys().asSequence().associateWith { values.get(it).toString() }
        )
    }
}
