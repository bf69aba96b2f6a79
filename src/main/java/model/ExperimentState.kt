/*
 * Maps a user's experiment state to database rows and back. toList turns the fields into named
 * parameters, with the marker serialized to JSON. updateData merges incoming parameters over that
 * list and then reads every field back.
 */
package model

import app.analytics.ExperimentMarker
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import database.BooleanColumnType
import database.ColumnDefinition
import database.EventParamValue
import database.InvolvementType
import database.StringType
import org.json.JSONObject

/**
 * A user's link to one experiment. The marker is stored in column involvement as
 * {"id":…,"group":…}, or null when the user is not involved.
 */
class ExperimentState(
    override var idKey: Long,
    var userId: Long,
    var experimentId: Long,
    var runAbility: Boolean,
    var marker: ExperimentMarker?
) : DbModel() {

    /**
     * Read-only alias of idKey.
     */
    val id: Long
        get() = idKey

    companion object {
        val columnsTypes: List<ColumnDefinition>
            get() = listOf(
                ColumnDefinition("_id", StringType),
                ColumnDefinition("userId", StringType),
                ColumnDefinition("experimentId", StringType),
                ColumnDefinition("runAbility", BooleanColumnType),
                ColumnDefinition("involvement", InvolvementType),
            )
    }

    override fun getModelColumnsTypes(): List<ColumnDefinition> = columnsTypes

    override fun toList(): List<EventParam> = listOf(
        EventParam("userId", EventParamValue.LongValue(userId)),
        EventParam("experimentId", EventParamValue.LongValue(experimentId)),
        EventParam("runAbility", EventParamValue.BooleanValue(runAbility)),
        EventParam("involvement", EventParamValue.NullableStringValue(marker?.let {
            // Example: marker id 7 and group "B" become {"id":7,"group":"B"}; a null marker stores
            // null.
            JSONObject().put("id", it.id).put("group", it.group).toString()
        })),
    )

    override fun updateData(eventParams: List<EventParam>) {
        val params = toList()
        for (newParam in eventParams) {
            // Only a parameter whose name matches and whose value differs replaces the current
            // one; unknown names are ignored.
            params.firstOrNull { it.name == newParam.name && it.value != newParam.value }?.value = newParam.value
        }
        // The list came from toList, so a field with no new value is set again to its current
        // value.
        params.containsName("userId")?.let { userId = (it.value as EventParamValue.LongValue).value }
        params.containsName("experimentId")?.let { experimentId = (it.value as EventParamValue.LongValue).value }
        params.containsName("runAbility")?.let { runAbility = (it.value as EventParamValue.BooleanValue).value }
        params.containsName("involvement")?.let {
            // Parses the stored JSON with getLong and getString, so a missing id or group throws
            // JSONException; null text clears the marker.
            marker = (it.value as EventParamValue.NullableStringValue).value?.let { json ->
                JSONObject(json).run { ExperimentMarker(getLong("id"), getString("group")) }
            }
        }
    }
}
