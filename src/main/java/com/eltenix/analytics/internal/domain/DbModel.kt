/*
 * Base for stored records: subclasses expose their fields as named EventParams, list their columns
 * and read changed params back into fields.
 */
package com.eltenix.analytics.internal.domain

import com.eltenix.analytics.internal.storage.EventParam
import database.ColumnDefinition

abstract class DbModel {

  abstract var idKey: Long

  abstract fun toList(): List<EventParam>

  abstract fun getModelColumnsTypes(): List<ColumnDefinition>

  abstract fun updateData(eventParams: List<EventParam>)

  fun updateKey(key: Long) {
    idKey = key
  }

  fun containsEventParam(eventParam: EventParam): Boolean {
    // Builds a fresh list on each call, so the current field values are what get compared.
    return toList().contains(eventParam)
  }

}
