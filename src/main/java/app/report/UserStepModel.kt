/*
 * Database model holding a user's step, exposed to the storage layer as a list of named parameters
 * and a fixed column list.
 */
package app.report

import database.ColumnDefinition
import database.IntColumnType
import database.EventParamValue
import database.StringType
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName

class UserStepModel(override var idKey: Long, var userId: Long, var step: Int) : DbModel() {

    companion object {
        /**
         * One holder shared by every instance.
         */
        internal val COLUMNS: ColumnsHolder = ColumnsHolder()
    }

    override fun getModelColumnsTypes(): List<ColumnDefinition> {
        return COLUMNS.getColumnTypes()
    }

    /**
     * Only userId and step are listed; idKey is not part of the parameters.
     */
    override fun toList(): List<EventParam> {
        return with(ArrayList<EventParam>()) {
            add(EventParam(name = "userId", value = EventParamValue.LongValue(userId)))
            add(EventParam(name = "step", value = EventParamValue.IntValue(step)))
            this
        }
    }

    /**
     * Incoming parameters overwrite the same names in a fresh list and unknown names are ignored.
     * The fields are then read back from that list. A userId that is not a LongValue, or a step
     * that is not an IntValue, fails the cast.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val values = toList()
        eventParams.forEach{ contentValue ->
            val currentValue = values.firstOrNull { it.name == contentValue.name && it.value != contentValue.value }
            currentValue?.value = contentValue.value
        }
        values.containsName("userId")?.let { this.userId = (it.value as EventParamValue.LongValue).value }
        values.containsName("step")?.let { this.step = (it.value as EventParamValue.IntValue).value }
    }

    class ColumnsHolder {
        internal fun getColumnTypes(): List<ColumnDefinition> {
             return listOf(
                 ColumnDefinition(name = "_id", type = StringType),
                 ColumnDefinition(name = "userId", type = StringType),
                 ColumnDefinition(name = "step", type = IntColumnType),
             )
        }
    }

}
