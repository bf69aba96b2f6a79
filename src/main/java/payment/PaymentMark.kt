/*
 * Maps a project's payment mark to database rows and back; the transaction id travels under the
 * parameter and column name orderId.
 */
package payment

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import database.ColumnDefinition
import database.EventParamValue
import database.ListColumnType
import database.StringType

/**
 * One sent payment of a project. transactionId is stored in column orderId.
 */
class PaymentMark(
    override var idKey: Long,
    var projectId: Long,
    var transactionId: String
) : DbModel() {

    companion object {
        val columnsTypes: List<ColumnDefinition>
            get() = listOf(
                ColumnDefinition("_id", StringType),
                ColumnDefinition("projectId", StringType),
                ColumnDefinition("orderId", ListColumnType),
            )
    }

    override fun getModelColumnsTypes(): List<ColumnDefinition> = columnsTypes

    /**
     * projectId and orderId are the only values written; idKey is not listed.
     */
    override fun toList(): List<EventParam> = listOf(
        EventParam("projectId", EventParamValue.LongValue(projectId)),
        EventParam("orderId", EventParamValue.StringValue(transactionId)),
    )

    override fun updateData(eventParams: List<EventParam>) {
        val params = toList()
        for (newParam in eventParams) {
            // Replaces only a same-named entry whose value differs, so unmatched names are
            // dropped.
            params.firstOrNull { it.name == newParam.name && it.value != newParam.value }?.value = newParam.value
        }
        params.containsName("projectId")?.let { projectId = (it.value as EventParamValue.LongValue).value }
        // A new orderId value becomes transactionId; without one, both fields are set again to
        // their current values.
        params.containsName("orderId")?.let { transactionId = (it.value as EventParamValue.StringValue).value }
    }
}
