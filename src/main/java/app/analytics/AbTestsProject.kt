/*
 * Stores an A/B test project record as a DbModel. toList flattens the fields into named EventParam
 * values, updateData reads them back, and the Columns companion lists the table columns.
 * updateData starts from toList of the current fields and overwrites each entry whose name matches
 * an incoming param and whose value differs. It then reads projectId, version and userProperties
 * back from that list. userProperties is stored as a JSON string with only an optional "country"
 * key.
 */
package app.analytics

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import config.ConfigProperties
import database.ColumnDefinition
import database.EventParamValue
import database.InvolvementType
import database.StringType
import org.json.JSONObject

internal data class AbTestsProject(
    override var idKey: Long = -1,
    var projectId: Long = -1,
    var version: Long = 0L,
    var userProperties: ConfigProperties? = null
) : DbModel() {

    // Applies changed values to the current params, then reads them back into the fields
    override fun updateData(eventParams: List<EventParam>) {
        // Starting from the current values means any name missing from eventParams keeps its
        // present field value.
        val list = this.toList()
        for (param in eventParams) {
            for (item in list) {
                // Only the first item with the matching name is updated. If eventParams repeats a
                // name, the later entry wins because entries are applied in order.
                if (item.name == param.name && item.value != param.value) {
                    item.value = param.value
                    break
                }
            }
        }
        containsName(list, "projectId")?.let {
            // The cast expects a LongValue here. Any other EventParamValue subtype throws
            // ClassCastException.
            this.projectId = (it.value as EventParamValue.LongValue).value
        }
        containsName(list, "version")?.let {
            this.version = (it.value as EventParamValue.LongValue).value
        }
        containsName(list, "userProperties")?.let {
            val value = (it.value as EventParamValue.NullableStringValue).value
            // A null string leaves the existing userProperties untouched rather than clearing it.
            if (value != null) {
                // optString with a null default yields null when the key is absent, so "{}"
                // becomes ConfigProperties(null).
                this.userProperties = ConfigProperties(JSONObject(value).optString("country", null))
            }
        }
    }

    override fun toList(): List<EventParam> = listOf(
        EventParam(
            "projectId",
            EventParamValue.LongValue(projectId)
        ),
        EventParam(
            "version",
            EventParamValue.LongValue(version)
        ),
        EventParam(
            "userProperties",
            EventParamValue.NullableStringValue(userProperties?.let { props ->
                JSONObject().apply {
                    // A null country still produces "{}", so a non-null userProperties always
                    // serializes to a string, never to null.
                    props.country?.let {
                        accumulate("country", it)
                    }
                }.toString()
            })
        ),
    )

    override fun getModelColumnsTypes(): List<ColumnDefinition> = Columns.createColumns()

    companion object Columns {

        // The "_id" column has no entry in toList. The other three columns use the same names that
        // toList emits.
        fun createColumns(): List<ColumnDefinition> = listOf(
            ColumnDefinition(
                "_id",
                StringType
            ),
            ColumnDefinition(
                "projectId",
                StringType
            ),
            ColumnDefinition(
                "version",
                StringType
            ),
            ColumnDefinition(
                "userProperties",
                InvolvementType
            ),
        )
    }
}
