/*
 * Maps one levelResource row to a model and back, in the same way as CurrencyAccrualResource.
 * toList writes the columns after _id, with type as its code. updateData copies changed params
 * into a fresh toList list and reassigns all fields from it.
 */
package j

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import database.ColumnDefinition
import database.EventParamValue
import database.ListColumnType
import database.StringType

/**
 * Amount of one resource a user got or spent on the current level. type is stored as its code.
 */
class LevelResource(
    override var idKey: Long,
    var userId: Long,
    var type: LevelResourceType,
    var name: String,
    var amount: Long
) : DbModel() {

    companion object {
        /**
         * A new list is built on each access. Numeric columns use StringType and text columns
         * ListColumnType.
         */
        val columnsTypes: List<ColumnDefinition>
            get() = listOf(
                ColumnDefinition("_id", StringType),
                ColumnDefinition("userId", StringType),
                ColumnDefinition("type", StringType),
                ColumnDefinition("name", ListColumnType),
                ColumnDefinition("amount", StringType),
            )
    }

    override fun getModelColumnsTypes(): List<ColumnDefinition> = columnsTypes

    override fun toList(): List<EventParam> = listOf(
        EventParam("userId", EventParamValue.LongValue(userId)),
        EventParam("type", EventParamValue.LongValue(type.value)),
        EventParam("name", EventParamValue.StringValue(name)),
        EventParam("amount", EventParamValue.LongValue(amount)),
    )

    override fun updateData(eventParams: List<EventParam>) {
        // A fresh copy of the current fields; params named outside toList, such as _id, have no
        // effect.
        val params = toList()
        for (newParam in eventParams) {
            params.firstOrNull { it.name == newParam.name && it.value != newParam.value }?.value = newParam.value
        }
        // Unchanged fields get their own value back. A wrong value subtype throws
        // ClassCastException.
        params.containsName("userId")?.let { userId = (it.value as EventParamValue.LongValue).value }
        params.containsName("type")?.let {
            val code = (it.value as EventParamValue.LongValue).value
            // Code 0 gives Source and 1 gives Spent. Any other code makes first throw
            // NoSuchElementException.
            type = LevelResourceType.values().first { t -> t.value == code }
        }
        params.containsName("name")?.let { name = (it.value as EventParamValue.StringValue).value }
        params.containsName("amount")?.let { amount = (it.value as EventParamValue.LongValue).value }
    }
}
