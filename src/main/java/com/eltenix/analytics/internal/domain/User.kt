/*
 * Maps a users row to a User and back. init casts each DbRow column to its value kind. toList
 * returns every stored column except _id, in the same order as the columns list. updateData takes
 * name-value params and writes those whose value differs into the fields, leaving the other fields
 * unchanged. columnsTypes builds a new list on each read.
 */
package com.eltenix.analytics.internal.domain

import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import database.BooleanColumnType
import database.ColumnDefinition
import database.DbRow
import database.EventParamValue
import database.IntColumnType
import database.InvolvementType
import database.NullableLongColumnType
import database.StringType

/**
 * Row model for one user of a project. A null userId marks the default user. lastForegroundTime
 * and balanceIsSent live in memory only.
 */
class User(
    override var idKey: Long = -1,
    var projectId: Long,
    var userId: String? = null,
    var level: Int = 0,
    var sessionId: Long? = null,
    var lastBackgroundTime: Long? = null,
    var resourceAggregationEnable: Boolean = true
) : DbModel() {

    /**
     * These appear in neither toList nor the columns list, so they never reach storage and start
     * as null and false on each load.
     */
    var lastForegroundTime: Long? = null
    var balanceIsSent: Boolean = false

    val id: Long
        get() = idKey

    fun isDefaultUser(): Boolean = userId == null

    companion object {
        val columnsTypes: List<ColumnDefinition>
            get() = listOf(
                ColumnDefinition("_id", StringType),
                ColumnDefinition("projectId", StringType),
                ColumnDefinition("userId", InvolvementType),
                ColumnDefinition("level", IntColumnType),
                ColumnDefinition("sessionId", NullableLongColumnType),
                ColumnDefinition("lastBackgroundTime", NullableLongColumnType),
                ColumnDefinition("resourceAggregationEnable", BooleanColumnType),
            )

        /**
         * Each cast must match the stored kind, for example level as IntValue, or the load throws
         * ClassCastException.
         */
        fun init(records: DbRow): DbModel {
            return User(
                idKey = (records["_id"] as EventParamValue.LongValue).value,
                projectId = (records["projectId"] as EventParamValue.LongValue).value,
                userId = (records["userId"] as EventParamValue.NullableStringValue).value,
                level = (records["level"] as EventParamValue.IntValue).value,
                sessionId = (records["sessionId"] as EventParamValue.NullableLongValue).value,
                lastBackgroundTime = (records["lastBackgroundTime"] as EventParamValue.NullableLongValue).value,
                resourceAggregationEnable = (records["resourceAggregationEnable"] as EventParamValue.BooleanValue).value
            )
        }
    }

    override fun getModelColumnsTypes(): List<ColumnDefinition> = columnsTypes

    override fun toList(): List<EventParam> {
        return listOf(
            EventParam("projectId", EventParamValue.LongValue(projectId)),
            EventParam("userId", EventParamValue.NullableStringValue(userId)),
            EventParam("level", EventParamValue.IntValue(level)),
            EventParam("sessionId", EventParamValue.NullableLongValue(sessionId)),
            EventParam("lastBackgroundTime", EventParamValue.NullableLongValue(lastBackgroundTime)),
            EventParam("resourceAggregationEnable", EventParamValue.BooleanValue(resourceAggregationEnable)),
        )
    }

    override fun updateData(eventParams: List<EventParam>) {
        // Take over changed values by name, then copy them back into the fields
        val userParams = toList()
        for (newParam in eventParams) {
            // Only a param whose name matches and whose value differs changes anything. A name not
            // in toList, such as "_id", is dropped, so idKey is never updated here. With
            // duplicates the last differing one wins: "level" 3 then 5 gives level 5.
            userParams.firstOrNull { it.name == newParam.name && it.value != newParam.value }?.value = newParam.value
        }
        // Params not matched above still hold the field's own value, so assigning them back leaves
        // that field as it was. A param of the wrong kind for its name, such as an IntValue for
        // "userId", is copied in above and then throws ClassCastException here.
        userParams.containsName("projectId")?.let { projectId = (it.value as EventParamValue.LongValue).value }
        userParams.containsName("userId")?.let { userId = (it.value as EventParamValue.NullableStringValue).value }
        userParams.containsName("level")?.let { level = (it.value as EventParamValue.IntValue).value }
        userParams.containsName("sessionId")?.let { sessionId = (it.value as EventParamValue.NullableLongValue).value }
        userParams.containsName("lastBackgroundTime")?.let {
            lastBackgroundTime = (it.value as EventParamValue.NullableLongValue).value
        }
        userParams.containsName("resourceAggregationEnable")?.let {
            resourceAggregationEnable = (it.value as EventParamValue.BooleanValue).value
        }
    }
}
