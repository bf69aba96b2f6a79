/*
 * Maps one currencyAccrualResources row to a model and back. toList gives the columns to write,
 * without _id. columnsTypes says how the reader reads each column, with _id first. updateData
 * writes changed params into a fresh toList copy and then reassigns every field from that copy.
 */
package j

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.getAccrualType
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import database.ColumnDefinition
import database.EventParamValue
import database.ListColumnType
import database.StringType

/**
 * One currency accrual of a user, not yet sent. type is stored as its code.
 */
class CurrencyAccrualResource(
    override var idKey: Long,
    var userId: Long,
    var type: DTDAccrualType,
    var name: String,
    var amount: Long,
    var source: String,
    var timestamp: Long
) : DbModel() {

    companion object {
        /**
         * A new list is built on each access. Numeric columns are declared StringType and text
         * columns ListColumnType, in the table's column order.
         */
        val columnsTypes: List<ColumnDefinition>
            get() = listOf(
                ColumnDefinition("_id", StringType),
                ColumnDefinition("userId", StringType),
                ColumnDefinition("type", StringType),
                ColumnDefinition("name", ListColumnType),
                ColumnDefinition("amount", StringType),
                ColumnDefinition("source", ListColumnType),
                ColumnDefinition("timestamp", StringType),
            )
    }

    override fun getModelColumnsTypes(): List<ColumnDefinition> = columnsTypes

    /**
     * _id is left out, and type is written as its code type.value.
     */
    override fun toList(): List<EventParam> = listOf(
        EventParam("userId", EventParamValue.LongValue(userId)),
        EventParam("type", EventParamValue.LongValue(type.value)),
        EventParam("name", EventParamValue.StringValue(name)),
        EventParam("amount", EventParamValue.LongValue(amount)),
        EventParam("source", EventParamValue.StringValue(source)),
        EventParam("timestamp", EventParamValue.LongValue(timestamp)),
    )

    override fun updateData(eventParams: List<EventParam>) {
        // params is built from the current fields, so it starts equal to this object.
        val params = toList()
        for (newParam in eventParams) {
            // Only names that toList produces take effect, so an _id param is ignored. Passing
            // [amount = LongValue(7)] sets amount to 7 and keeps every other field.
            params.firstOrNull { it.name == newParam.name && it.value != newParam.value }?.value = newParam.value
        }
        // Every field is reassigned from params, and fields without a new value get their own
        // value back. A param of the wrong subtype, such as StringValue for amount, throws
        // ClassCastException.
        params.containsName("userId")?.let { userId = (it.value as EventParamValue.LongValue).value }
        // The stored code is mapped back to DTDAccrualType through getAccrualType.
        params.containsName("type")?.let { type = getAccrualType((it.value as EventParamValue.LongValue).value) }
        params.containsName("name")?.let { name = (it.value as EventParamValue.StringValue).value }
        params.containsName("amount")?.let { amount = (it.value as EventParamValue.LongValue).value }
        params.containsName("source")?.let { source = (it.value as EventParamValue.StringValue).value }
        params.containsName("timestamp")?.let { timestamp = (it.value as EventParamValue.LongValue).value }
    }
}
