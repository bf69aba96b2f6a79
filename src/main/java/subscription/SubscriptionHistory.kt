/*
 * Maps a project's subscription history flag to database rows and back. toList writes projectId
 * and alreadySendRestoreEvent, and updateData merges new parameters over those two before reading
 * both back.
 */
package subscription

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import database.BooleanColumnType
import database.ColumnDefinition
import database.EventParamValue
import database.StringType

/**
 * Whether the restore event of a project's subscription history was sent.
 */
class SubscriptionHistory(
    override var idKey: Long,
    var projectId: Long,
    var alreadySendRestoreEvent: Boolean
) : DbModel() {

    /**
     * Read-only alias of idKey.
     */
    val id: Long
        get() = idKey

    companion object {
        /**
         * Built fresh on each read; besides _id, the names match the keys toList uses.
         */
        val columnsTypes: List<ColumnDefinition>
            get() = listOf(
                ColumnDefinition("_id", StringType),
                ColumnDefinition("projectId", StringType),
                ColumnDefinition("alreadySendRestoreEvent", BooleanColumnType),
            )
    }

    override fun getModelColumnsTypes(): List<ColumnDefinition> = columnsTypes

    override fun toList(): List<EventParam> = listOf(
        EventParam("projectId", EventParamValue.LongValue(projectId)),
        EventParam("alreadySendRestoreEvent", EventParamValue.BooleanValue(alreadySendRestoreEvent)),
    )

    override fun updateData(eventParams: List<EventParam>) {
        val params = toList()
        for (newParam in eventParams) {
            // Only a same-named entry with a different value is replaced; others are ignored.
            params.firstOrNull { it.name == newParam.name && it.value != newParam.value }?.value = newParam.value
        }
        // Example: passing only alreadySendRestoreEvent true flips that flag and sets projectId to
        // its own current value.
        params.containsName("projectId")?.let { projectId = (it.value as EventParamValue.LongValue).value }
        params.containsName("alreadySendRestoreEvent")?.let {
            alreadySendRestoreEvent = (it.value as EventParamValue.BooleanValue).value
        }
    }
}
