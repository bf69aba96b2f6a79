package database

import com.eltenix.analytics.internal.storage.EventParam

/**
 * One selected row, its values in column order.
 */
class DbRow(val values: List<EventParam>) {
    operator fun get(name: String): EventParamValue? = values.firstOrNull { it.name == name }?.value
}
