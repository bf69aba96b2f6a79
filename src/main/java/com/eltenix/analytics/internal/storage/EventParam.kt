/*
 * Named, typed value used as column data or condition, plus lookups returning the first param with
 * a given name, or null.
 */
package com.eltenix.analytics.internal.storage

import database.EventParamValue

data class EventParam(val name: String, var value: EventParamValue)

internal fun List<EventParam>.containsName(name: String): EventParam? {
    this.forEach {
        if (it.name == name)
            return it
    }
    return null
}

@JvmName("containsNameIn")
internal fun containsName(list: List<EventParam>, name: String): EventParam? = list.containsName(name)
