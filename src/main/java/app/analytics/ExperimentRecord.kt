/*
 * Maps an experiment record between typed fields and the flat, named EventParam list used by
 * DbModel. toList writes out eight named values, encoding parameters and conditions as JSON array
 * strings. updateData starts from that list, overlays the incoming params by name, then reads
 * every field back, decoding the two JSON strings with ParameterParser and the shared Factory. The
 * Factory also supplies the column definitions, and a single instance of it is held in the
 * companion object for all records.
 */
package app.analytics

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import experiments.EventParameter
import parser.ParameterParser
import database.BooleanColumnType
import database.ColumnDefinition
import database.EventParamValue
import database.ListColumnType
import database.StringType
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ExperimentRecord(
    override var idKey: Long = -1,
    var projectId : Long = -1,
    var experimentId : Long = -1,
    var creationDate : Long = 0,
    var updateDate : Long = -1,
    var completionDate : Long = 0,
    var isTesting : Boolean = false,
    var parameters : List<EventParameter> = emptyList(),
    var conditions : List<Condition> = emptyList()
) : DbModel() {

    /**
     * Builds a new column list on every call.
     */
    override fun getModelColumnsTypes(): List<ColumnDefinition> = factory.createColumns()

    /**
     * Merges a partial or full update into this record. idKey is never touched. Each incoming
     * value must be the same EventParamValue subtype that toList uses for that name, because the
     * casts below assume it.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val columns = this.toList()
        for (event in eventParams) {
            // Only the first column with a matching name is overwritten. Names that toList does
            // not produce are ignored. Columns absent from eventParams keep their current values,
            // so reassigning every field below leaves them unchanged.
            columns.firstOrNull { it.name == event.name && it.value != event.value }?.value = event.value
        }
        // toList always emits all eight names, so each of these blocks runs whenever containsName
        // finds the column in the list.
        containsName(columns, "projectId")?.let {
            projectId = (it.value as EventParamValue.LongValue).value
        }
        containsName(columns, "experimentId")?.let {
            experimentId = (it.value as EventParamValue.LongValue).value
        }
        containsName(columns, "creationDate")?.let {
            creationDate = (it.value as EventParamValue.LongValue).value
        }
        containsName(columns, "updateDate")?.let {
            updateDate = (it.value as EventParamValue.LongValue).value
        }
        containsName(columns, "completionDate")?.let {
            completionDate = (it.value as EventParamValue.LongValue).value
        }
        containsName(columns, "isTesting")?.let {
            isTesting = (it.value as EventParamValue.BooleanValue).value
        }
        containsName(columns, "parameters")?.let {
            // Even an unchanged parameters field makes a round trip through its JSON string and is
            // parsed back into new objects here.
            parameters = ParameterParser().parse(JSONArray((it.value as EventParamValue.StringValue).value))
        }
        containsName(columns, "conditions")?.let {
            // A malformed conditions string throws out of updateData, because parseConditions
            // builds its JSONArray outside its try block.
            conditions = factory.parseConditions((it.value as EventParamValue.StringValue).value)
        }
    }

    /**
     * Each parameter is written as {"key": ..., "values": {...}}, and each condition is written as
     * its own toJson output.
     */
    override fun toList(): List<EventParam> {
        val parametersJson = JSONArray()
        parameters.let {
            // On a JSONException, the array keeps the elements added before the failure, so a
            // partial list is serialized instead of nothing.
            try {
                for (parameter in it) {
                    val element = JSONObject()
                    element.accumulate("key", parameter.key)
                    val values = JSONObject()
                    parameter.values.forEach {
                        values.accumulate(it.key, it.value)
                    }
                    element.accumulate("values", values)
                    parametersJson.put(element)
                }
            } catch (e: JSONException) {
                Logger.error("When trying to get json string from \n\t[getParameters] method\nan Error has occurred:", e)
            }
        }
        // This local shadows the parameters property; from here on, the name refers to the JSON
        // string.
        val parameters = parametersJson.toString()

        val conditionsJson = JSONArray()
        conditions.let {
            try {
                for (condition in it) {
                    conditionsJson.put(condition.toJson())
                }
            } catch (e: JSONException) {
                Logger.error("When trying to get json string from \n\t[getConditions] method\nan Error has occurred:", e)
            }
        }
        val conditions = conditionsJson.toString()

        return listOf(
            EventParam("projectId", EventParamValue.LongValue(projectId)),
            EventParam("experimentId", EventParamValue.LongValue(experimentId)),
            EventParam("creationDate", EventParamValue.LongValue(creationDate)),
            EventParam("updateDate", EventParamValue.LongValue(updateDate)),
            EventParam("completionDate", EventParamValue.LongValue(completionDate)),
            EventParam("isTesting", EventParamValue.BooleanValue(isTesting)),
            EventParam("parameters", EventParamValue.StringValue(parameters)),
            EventParam("conditions", EventParamValue.StringValue(conditions))
        )
    }

    class Factory {
        fun createColumns(): List<ColumnDefinition> {
            return listOf(
                ColumnDefinition("_id", StringType),
                ColumnDefinition("projectId", StringType),
                ColumnDefinition("experimentId", StringType),
                ColumnDefinition("creationDate", StringType),
                ColumnDefinition("updateDate", StringType),
                ColumnDefinition("completionDate", StringType),
                ColumnDefinition("isTesting", BooleanColumnType),
                ColumnDefinition("parameters", ListColumnType),
                ColumnDefinition("conditions", ListColumnType)
            )
        }

        /**
         * Decodes a JSON array of condition objects. An empty array returns an empty list. A
         * failure inside the loop is logged, and the conditions gathered so far are returned.
         */
        fun parseConditions(param: String): List<Condition> {
            val jsonArray = JSONArray(param)
            val result = mutableListOf<Condition>()
            try {
                val length = jsonArray.length()
                if (length > 0) {
                    var index = 0
                    do {
                        var code: String? = null
                        val searchArray: MutableList<String> = mutableListOf()
                        var conditionType: ConditionsType? = null
                        var comparison: Comparison? = null
                        // An element that is not a JSON object throws here and ends parsing early,
                        // dropping it and every later element.
                        val jsonChild = jsonArray[index] as JSONObject
                        if (!jsonChild.isNull("code")) {
                            code = jsonChild.getString("code")
                        }

                        if (!jsonChild.isNull("searchPath")) {
                            val searchArrayJson = jsonChild.getJSONArray("searchPath")
                            val searchArrayJsonLength = searchArrayJson.length()
                            for (i in 0 until searchArrayJsonLength) {
                                // Non-string entries are skipped, so ["a", 5] yields the path
                                // ["a"].
                                if (searchArrayJson[i] is String) {
                                    searchArray.add(searchArrayJson[i] as String)
                                }
                            }
                        }

                        if (!jsonChild.isNull("conditionsType")) {
                            // The match is case-insensitive. An unknown code leaves conditionType
                            // null, and the whole element is then dropped.
                            ConditionsType.values().firstOrNull {
                                it.code.equals(jsonChild.getString("conditionsType"), true)
                            }?.apply {
                                conditionType = this
                            }
                        }

                        if (!jsonChild.isNull("comparison")) {
                            val comparisonJson = jsonChild.getJSONObject("comparison")
                            if (!comparisonJson.isNull("key") && !comparisonJson.isNull("value")) {
                                comparison =
                                    Comparison(comparisonJson.getString("key"), comparisonJson.getString("value"))
                            }
                        }

                        // A condition is kept only when code, a comparison with both key and
                        // value, a known type and a non-empty search path are all present. An
                        // element missing any of these is skipped silently.
                        if (code != null && comparison != null && conditionType != null && !searchArray.isEmpty()) {
                            result.add(Condition(code, searchArray, conditionType, comparison))
                        }
                        index++
                    } while (index < length)
                }
            } catch (e: java.lang.Exception) {
                Logger.error("parseConditionsParam ", e)
            }
            return result
        }
    }

    companion object {
        /**
         * Used by every instance for column definitions and condition parsing.
         */
        val factory = Factory()
    }
}
