/*
 * Table-level storage contract: insert returns the new row id, update and delete report affected
 * rows, and select returns rows shaped by the given column definitions.
 */
package com.eltenix.analytics.internal.storage

import database.ColumnDefinition
import database.DbRow
import database.DeleteMode

internal interface IDatabase {
    fun insert(tableName: String, values: List<EventParam>): Long
    fun update(tableName: String, whereValues: List<EventParam>, updateValues: List<EventParam>): Int?
    fun select(
        tableName: String,
        tableColumns: List<ColumnDefinition>,
        selectParameters: List<EventParam>
    ): List<DbRow>

    fun delete(
        tableName: String,
        whereValues: List<EventParam>,
        removerPattern: DeleteMode
    ): Int
}
