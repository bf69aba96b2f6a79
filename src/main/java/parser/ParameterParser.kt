/*
 * Parses backend JSON into the SDK's configuration and event-parameter types. The text parse fills
 * each scalar setting from the JSON or from the default configuration, and turns any JSONException
 * into ConfigErr. The array parse lets its exceptions reach the caller.
 */
package parser

import com.eltenix.analytics.internal.backend.BackendConfig
import com.eltenix.analytics.internal.backend.BackendUserProperties
import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.backend.ConfigErr
import com.eltenix.analytics.internal.backend.EMPTY_EXCLUDE_VERSION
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
        val config = JSONObject(json)
        // Supplies the fallback for every scalar key; exclude and userProperties have no fallback
        // and stay null when absent.
        val defaults = ConfigEntry.defaultConfiguration()
        // Example: {"sessionTimeout":5} keeps 5 there and takes every other scalar from the
        // defaults. Inside exclude, version falls back to EMPTY_EXCLUDE_VERSION, all stays null
        // when absent, and events maps each code to its array's raw items. A userProperties object
        // without country throws, and the whole config becomes ConfigErr.
        ConfigEntry(
            config.optLong("timeForRequest", defaults.timeForRequest),
            config.optInt("countForRequest", defaults.countForRequest),
            config.optInt("eventParamsCount", defaults.eventParamsCount),
            config.optLong("sessionTimeout", defaults.sessionTimeout),
            config.optLong("serverTime", defaults.serverTime),
            config.optLong("aliveTimeout", defaults.aliveTimeout),
            config.optBoolean("userCounting", defaults.userCounting),
            config.optLong("currencyAggregationTimeout", defaults.currencyAggregationTimeout),
            config.optJSONObject("exclude")?.let { exclude ->
                ExcludeEvents(
                    exclude.optLong("version", EMPTY_EXCLUDE_VERSION),
                    if (exclude.has("all")) exclude.getBoolean("all") else null,
                    exclude.optJSONObject("events")?.let { events ->
                        events.keys().asSequence().associateWith { code ->
                            val list = events.getJSONArray(code)
                            (0 until list.length()).map { list.get(it) }
                        }
                    }
                )
            },
            config.optJSONObject("userProperties")?.let { BackendUserProperties(it.getString("country")) },
            config.optLong("sbsConfigVersion", defaults.sbsConfigVersion)
        )
    } catch (e: JSONException) {
        Logger.error("Failed to parse the config", e)
        // Callers get ConfigErr instead of a partial config.
        ConfigErr
    }

    /**
     * Reads [{"key":k,"values":{group:value}}]; each value is kept as text.
     */
    fun parse(array: JSONArray): List<EventParameter> = (0 until array.length()).map { i ->
        val element = array.getJSONObject(i)
        // A missing key or values throws JSONException, which this parse does not catch. Example:
        // {"key":"p","values":{"A":5}} gives EventParameter("p", {"A":"5"}).
        val values = element.getJSONObject("values")
        EventParameter(
            element.getString("key"),
            values.keys().asSequence().associateWith { values.get(it).toString() }
        )
    }
}
