/*
 * Wraps a single UUID string for storage, exposing it under the param and column name uuid while
 * the field is named elteNixUUID. init reads it back from a row together with its _id.
 */
package com.eltenix.analytics.internal.domain

import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import database.ColumnDefinition
import database.DbRow
import database.EventParamValue
import database.ListColumnType
import database.StringType

data class ElteNixUuid(
    override var idKey: Long = -1,
    var elteNixUUID: String,
) : DbModel() {

  override fun toList(): List<EventParam> {
    return listOf(
      EventParam("uuid", EventParamValue.StringValue(elteNixUUID))
    )
  }

  override fun getModelColumnsTypes(): List<ColumnDefinition> = columnsTypes

  override fun updateData(eventParams: List<EventParam>) {
    val params = toList()

    // Only an incoming param named uuid has any effect; any other name finds no match and is
    // ignored.
    eventParams.forEach { eventParam ->
      params.find { it.name == eventParam.name && it.value != eventParam.value }
          ?.let { it.value = eventParam.value }
    }

    containsName(params, "uuid")?.also {
      elteNixUUID = (it.value as EventParamValue.StringValue).value
    }
  }

  companion object {
    fun init(records: DbRow): DbModel = ElteNixUuid(
        (records["_id"] as EventParamValue.LongValue).value,
        (records["uuid"] as EventParamValue.StringValue).value
    )

    /**
     * This is a getter, so each access builds a new list.
     */
    val columnsTypes: List<ColumnDefinition>
      get() = listOf(
          ColumnDefinition("_id", StringType),
          ColumnDefinition("uuid", ListColumnType)
      )
  }
}
