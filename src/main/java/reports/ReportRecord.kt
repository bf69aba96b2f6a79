/*
 * A stored report. The row holds the user, the package JSON text and the UUID, while json is built
 * from the typed packages list. packagesJson and packages are separate fields, so neither updates
 * the other. identifiers and applicationKey never reach the row because toList leaves them out.
 */
package reports

import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import database.ColumnDefinition
import database.EventParamValue
import database.InvolvementType
import database.ListColumnType
import database.StringType
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * A stored report of one user. packagesJson is the stored form of packages; identifiers and
 * applicationKey are set only in memory, just before sending.
 */
class ReportRecord(
    override var idKey: Long = -1,
    var userId: Long = -1,
    var packagesJson: String? = null,
    val packages: List<ReportPayload>,
    val uuid: String = UUID.randomUUID().toString()
) : DbModel() {

    val id: Long
        get() = idKey

    var identifiers: Identifiers? = null
    var applicationKey: String? = null

    /**
     * The report's name is its UUID, which is random per instance unless one is passed in.
     */
    val reportName: String
        get() = uuid

    /**
     * {"packages":[...]}, each package in the keys Repository reads back.
     */
    val json: String
        get() {
            // Rebuilt on each read from packages rather than packagesJson; an empty list gives
            // {"packages":[]}.
            val array = JSONArray()
            packages.forEach { array.put(ReportSerializer.serialize(it)) }
            return JSONObject().put("packages", array).toString()
        }

    companion object {
        val columnsTypes: List<ColumnDefinition>
            get() = listOf(
                ColumnDefinition("_id", StringType),
                ColumnDefinition("userId", StringType),
                ColumnDefinition("packagesJson", InvolvementType),
                ColumnDefinition("uuid", ListColumnType),
            )
    }

    override fun getModelColumnsTypes(): List<ColumnDefinition> = columnsTypes

    /**
     * No _id entry here; the row key stays in idKey.
     */
    override fun toList(): List<EventParam> = listOf(
        EventParam("userId", EventParamValue.LongValue(userId)),
        EventParam("packagesJson", EventParamValue.NullableStringValue(packagesJson)),
        EventParam("uuid", EventParamValue.StringValue(uuid)),
    )

    // uuid is a val, so only userId and packagesJson are taken over.
    override fun updateData(eventParams: List<EventParam>) {
        val params = toList()
        for (newParam in eventParams) {
            // Overwrites a same-named entry only when the value differs; unknown names are
            // ignored.
            params.firstOrNull { it.name == newParam.name && it.value != newParam.value }?.value = newParam.value
        }
        params.containsName("userId")?.let { userId = (it.value as EventParamValue.LongValue).value }
        params.containsName("packagesJson")?.let {
            // A null value clears packagesJson.
            packagesJson = (it.value as EventParamValue.NullableStringValue).value
        }
    }
}
