/*
 * Holds one project's device identifiers and its optional linked id values, and moves them between
 * fields, EventParam lists and database rows. init builds an instance from a DbRow read by column
 * name, and toList turns the fields back into params under the same names. updateData merges
 * incoming params into that list, then writes every entry back to the fields. getColumnsTypes
 * lists the same names plus _id.
 */
package com.eltenix.analytics.internal.domain

import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import database.ColumnDefinition
import database.DbRow
import database.EventParamValue
import database.InvolvementType
import database.ListColumnType
import database.NullableLongColumnType
import database.StringType

/**
 * POJO class which represents relation between application and its device ID.
 */
data class DeviceIdentifiers(
    override var idKey: Long = -1,
    var projectId: Long,
    var deviceIdentifier: String,
    var previousDeviceIdentifier: String? = null,
    var eltenixId: Long? = null,
    var crossPlatformEltenixId: Long? = null,
    var eltenixIdTimestamp: Long? = null,
    var uuid: String,
) : DbModel() {

  /**
   * Each call creates new EventParam objects, so changing one of them does not alter the model
   * until updateData copies values back.
   */
  override fun toList(): List<EventParam> {
    return listOf(
      EventParam("projectId", EventParamValue.LongValue(projectId)),
      EventParam("deviceIdentifier", EventParamValue.StringValue(deviceIdentifier)),
      EventParam("previousDeviceIdentifier", EventParamValue.NullableStringValue(previousDeviceIdentifier)),
      EventParam("eltenixId", EventParamValue.NullableLongValue(eltenixId)),
      EventParam("crossPlatformEltenixId", EventParamValue.NullableLongValue(crossPlatformEltenixId)),
      EventParam("eltenixIdTimestamp", EventParamValue.NullableLongValue(eltenixIdTimestamp)),
      EventParam("uuid", EventParamValue.StringValue(uuid))
    )
  }

  /**
   * Delegates to the companion, so the column list is also available without an instance.
   */
  override fun getModelColumnsTypes() = getColumnsTypes()

  override fun updateData(eventParams: List<EventParam>) {
    val params = toList()

    // Only names already produced by toList are matched, and unknown names are dropped silently.
    // With duplicate names the last one wins, because each later differing value replaces the
    // earlier one.
    eventParams.forEach { eventParam ->
      params.find { it.name == eventParam.name && it.value != eventParam.value }?.also {
        it.value = eventParam.value
      }
    }

    // Each incoming value must keep the field's value subtype, such as a NullableLongValue for
    // eltenixId; any other subtype makes the cast throw.
    containsName(params, "projectId")?.also {
      // Fields are assigned in this order, so a failing cast leaves the fields above it already
      // changed.
      projectId = (it.value as EventParamValue.LongValue).value
    }

    containsName(params, "deviceIdentifier")?.also {
      deviceIdentifier = (it.value as EventParamValue.StringValue).value
    }

    containsName(params, "previousDeviceIdentifier")?.also {
      previousDeviceIdentifier = (it.value as EventParamValue.NullableStringValue).value
    }

    containsName(params, "eltenixId")?.also {
      eltenixId = (it.value as EventParamValue.NullableLongValue).value
    }

    containsName(params, "crossPlatformEltenixId")?.also {
      crossPlatformEltenixId = (it.value as EventParamValue.NullableLongValue).value
    }

    containsName(params, "eltenixIdTimestamp")?.also {
      eltenixIdTimestamp = (it.value as EventParamValue.NullableLongValue).value
    }

    containsName(params, "uuid")?.also {
      uuid = (it.value as EventParamValue.StringValue).value
    }
  }

  companion object {

    fun init(records: DbRow): DbModel {
      // Each column must hold exactly the subtype cast here. For example, a projectId stored as a
      // StringValue makes init throw ClassCastException before any object is built.
      val idKey = (records["_id"] as EventParamValue.LongValue).value
      val projectId = (records["projectId"] as EventParamValue.LongValue).value
      val deviceIdentifier = (records["deviceIdentifier"] as EventParamValue.StringValue).value
      val previousDeviceIdentifier = (records["previousDeviceIdentifier"] as EventParamValue.NullableStringValue).value
      val eltenixId = (records["eltenixId"] as EventParamValue.NullableLongValue).value
      val crossPlatformEltenixId = (records["crossPlatformEltenixId"] as EventParamValue.NullableLongValue).value
      val eltenixIdTimestamp = (records["eltenixIdTimestamp"] as EventParamValue.NullableLongValue).value
      val uuid = (records["uuid"] as EventParamValue.StringValue).value

      // Arguments are positional and follow the constructor order, with idKey taken from the _id
      // column.
      return DeviceIdentifiers(idKey, projectId, deviceIdentifier, previousDeviceIdentifier, eltenixId, crossPlatformEltenixId, eltenixIdTimestamp, uuid)
    }

    fun getColumnsTypes(): List<ColumnDefinition> {
      // Uses the same names as toList plus _id, so init, toList and this list must change together
      // when a field is added.
      return listOf(
          ColumnDefinition("_id", StringType),
          ColumnDefinition("projectId", StringType),
          ColumnDefinition("deviceIdentifier", ListColumnType),
          ColumnDefinition("previousDeviceIdentifier", InvolvementType),
          ColumnDefinition("eltenixId", NullableLongColumnType),
          ColumnDefinition("crossPlatformEltenixId", NullableLongColumnType),
          ColumnDefinition("eltenixIdTimestamp", NullableLongColumnType),
          ColumnDefinition("uuid", ListColumnType)
      )
    }
  }
}
