/*
 * Maps a user's people card to database rows and back. The card is held twice in memory, as JSON
 * text and as a map. updateData rebuilds the map from the text so the two agree after a load,
 * while the constructor takes both as given. changedKeys is written as a string and the two flags
 * as booleans.
 */
package people

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import database.BooleanColumnType
import database.ColumnDefinition
import database.EventParamValue
import database.ListColumnType
import database.StringType
import org.json.JSONArray

/**
 * Row model for a user's people card. platformCard is the stored JSON text (column json),
 * androidCard the same card as a map. changedKeys is stored as "" when empty, else as a JSON array.
 */
class PeopleCard(
    override var idKey: Long,
    var userId: Long,
    var platformCard: String,
    var androidCard: Map<String, Any>,
    var changedKeys: List<String> = emptyList(),
    var isSendToServer: Boolean = false,
    var isCleared: Boolean = false
) : DbModel() {

    companion object {
        val columnsTypes: List<ColumnDefinition>
            get() = listOf(
                ColumnDefinition("_id", StringType),
                ColumnDefinition("userId", StringType),
                ColumnDefinition("json", ListColumnType),
                ColumnDefinition("changedKeys", ListColumnType),
                ColumnDefinition("updated", BooleanColumnType),
                ColumnDefinition("cleared", BooleanColumnType),
            )
    }

    override fun getModelColumnsTypes(): List<ColumnDefinition> = columnsTypes

    /**
     * Column names differ from field names: isSendToServer is stored as updated and isCleared as
     * cleared.
     */
    override fun toList(): List<EventParam> = listOf(
        EventParam("userId", EventParamValue.LongValue(userId)),
        EventParam("json", EventParamValue.StringValue(platformCard)),
        EventParam("changedKeys", EventParamValue.StringValue(changedKeysJson())),
        EventParam("updated", EventParamValue.BooleanValue(isSendToServer)),
        EventParam("cleared", EventParamValue.BooleanValue(isCleared)),
    )

    override fun updateData(eventParams: List<EventParam>) {
        val params = toList()
        for (newParam in eventParams) {
            // Overwrites a same-named entry only when the value differs; names not in toList are
            // ignored.
            params.firstOrNull { it.name == newParam.name && it.value != newParam.value }?.value = newParam.value
        }
        params.containsName("userId")?.let { userId = (it.value as EventParamValue.LongValue).value }
        params.containsName("json")?.let {
            platformCard = (it.value as EventParamValue.StringValue).value
            // JsonToMapConverter merges an array of single-key objects, so platformCard must hold
            // such an array or the parse throws.
            androidCard = JsonToMapConverter.convert(platformCard)
        }
        params.containsName("changedKeys")?.let {
            val keys = (it.value as EventParamValue.StringValue).value
            // Empty text means no keys; otherwise it is a JSON array of strings, e.g.
            // ["level","vip"] becomes a list of those two keys.
            changedKeys = if (keys == "") emptyList() else JSONArray(keys).let { array ->
                List(array.length()) { i -> array.getString(i) }
            }
        }
        params.containsName("updated")?.let { isSendToServer = (it.value as EventParamValue.BooleanValue).value }
        params.containsName("cleared")?.let { isCleared = (it.value as EventParamValue.BooleanValue).value }
    }

    /**
     * Inverse of the changedKeys read: an empty list is stored as "", not "[]".
     */
    private fun changedKeysJson(): String =
        if (changedKeys.isEmpty()) "" else JSONArray().apply { changedKeys.forEach { put(it) } }.toString()
}
