/*
 * Maps one stored event between a database row and an object. init builds it from a DbRow, toList
 * turns its fields back into named EventParam values, and updateData merges incoming params into
 * the fields through that same list. getModelColumnsTypes returns the stored column list, with _id
 * first. idKey is read from _id in init, but toList leaves it out and updateData never changes it.
 */
package com.eltenix.analytics.internal.domain

import app.tracking.CodedJsonItem
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import database.ColumnDefinition
import database.DbRow
import database.EventParamValue
import database.ListColumnType
import database.StringType

class EventObject(
    override var idKey: Long = -1,
    var userId: Long = -1,
    override var code: String,
    var eventJson: String
) : DbModel(), CodedJsonItem {

    companion object {
        /**
         * A getter, so each access builds a new list.
         */
        val columnsTypes: List<ColumnDefinition>
            get() = listOf(
                ColumnDefinition("_id", StringType),
                ColumnDefinition("userId", StringType),
                ColumnDefinition("code", ListColumnType),
                ColumnDefinition("eventJson", ListColumnType),
            )

        /**
         * Each entry is cast to one exact EventParamValue variant, so an absent entry or a
         * different variant makes the cast throw.
         */
        fun init(records: DbRow): DbModel {
            return EventObject(
                idKey = (records["_id"] as EventParamValue.LongValue).value,
                userId = (records["userId"] as EventParamValue.LongValue).value,
                code = (records["code"] as EventParamValue.StringValue).value,
                eventJson = (records["eventJson"] as EventParamValue.StringValue).value
            )
        }
    }

    override fun getModelColumnsTypes(): List<ColumnDefinition> = columnsTypes

    override fun toList(): List<EventParam> {
        return listOf(
            EventParam("userId", EventParamValue.LongValue(userId)),
            EventParam("code", EventParamValue.StringValue(code)),
            EventParam("eventJson", EventParamValue.StringValue(eventJson))
        )
    }

    override val json: String
        get() = eventJson


    /**
     * Example: with code "a" and params [code = StringValue("b")], the local list's code entry
     * becomes "b" and is then copied into this.code. Names that toList does not produce, such as
     * _id, are ignored.
     */
    override fun updateData(eventParams: List<EventParam>) {
        // Take over changed values by name, then copy them back into the fields
        val eventObjectParams = toList()
        for (newParam in eventParams) {
            for (p in eventObjectParams) {
                if (p.name == newParam.name) {
                    if (p.value != newParam.value) {
                        p.value = newParam.value
                        break
                    }
                }
            }
        }

        val userId = eventObjectParams.containsName("userId");
        userId?.let {
            this.userId = (it.value as EventParamValue.LongValue).value
        }

        val code = eventObjectParams.containsName("code");
        code?.let {
            this.code = (it.value as EventParamValue.StringValue).value
        }

        val eventJson = eventObjectParams.containsName("eventJson");
        eventJson?.let {
            this.eventJson = (it.value as EventParamValue.StringValue).value
        }
    }
}
