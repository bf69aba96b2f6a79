package com.eltenix.analytics.internal.storage

import database.EventParamValue

internal data class EventParam(val name: String, var value: EventParamValue)

/**
 * Returns the first param with this name, or null if there is none.
 */
internal fun List<EventParam>.containsName(name: String): EventParam? {
    this.forEach {
        if (it.name == name)
            return it
    }
    return null
}
