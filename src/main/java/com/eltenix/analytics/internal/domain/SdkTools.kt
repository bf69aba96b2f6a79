/*
 * Maps one sdkTools row to an object and back. init builds it from a DbRow by casting each column.
 * toList gives the values to store, without the id. updateData writes changed values back into the
 * field.
 */
package com.eltenix.analytics.internal.domain

import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import database.ColumnDefinition
import database.DbRow
import database.EventParamValue
import database.InvolvementType
import database.StringType

/**
 * Row model for the SDK's own bookkeeping: the SDK version that last ran on the device.
 */
class SdkTools(
    override var idKey: Long = -1,
    var sdkVersion: String? = null
) : DbModel() {

    companion object {
        val columnsTypes: List<ColumnDefinition>
            get() = listOf(
                ColumnDefinition("_id", StringType),
                ColumnDefinition("sdkVersion", InvolvementType),
            )

        /**
         * The casts assume the row holds a LongValue id and a NullableStringValue version; any
         * other kind throws ClassCastException.
         */
        fun init(records: DbRow): DbModel = SdkTools(
            (records["_id"] as EventParamValue.LongValue).value,
            (records["sdkVersion"] as EventParamValue.NullableStringValue).value
        )
    }

    override fun getModelColumnsTypes(): List<ColumnDefinition> = columnsTypes

    override fun toList(): List<EventParam> = listOf(
        EventParam("sdkVersion", EventParamValue.NullableStringValue(sdkVersion))
    )

    override fun updateData(eventParams: List<EventParam>) {
        val params = toList()
        for (newParam in eventParams) {
            // Sets the value on the list built by toList. Only the name sdkVersion can match, so
            // params with other names are ignored.
            params.firstOrNull { it.name == newParam.name && it.value != newParam.value }?.value = newParam.value
        }
        params.containsName("sdkVersion")?.let { sdkVersion = (it.value as EventParamValue.NullableStringValue).value }
    }
}
