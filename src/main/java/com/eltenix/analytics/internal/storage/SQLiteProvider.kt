/*
 * Implements `IDatabase` over one writable Android `SQLiteDatabase` handle that every call shares.
 * Insert and update turn params into `ContentValues` through `ContentValuesBuilder`. Update and
 * delete build their where-clauses through `SelectionBuilder`. Select writes its own AND-joined
 * equality clause and reads each cursor row back into a `DbRow`, typing each value by its
 * `ColumnDefinition`.
 */
package com.eltenix.analytics.internal.storage

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import database.BooleanColumnType
import database.ColumnDefinition
import database.ContentValuesBuilder
import database.DbRow
import database.DeleteMode
import database.EventParamValue
import database.IntColumnType
import database.InvolvementType
import database.ListColumnType
import database.NullableLongColumnType
import database.SelectionBuilder
import database.StringType

internal class SQLiteProvider(helper: SQLiteOpenHelper) : IDatabase {

    private val database: SQLiteDatabase

    init {
        // `writableDatabase` opens the database here, creating or upgrading it through the helper
        // if needed, so open errors surface from the constructor.
        database = helper.writableDatabase
    }

    override fun insert(tableName: String, values: List<EventParam>): Long {
        val contentValues = ContentValuesBuilder.fill(ContentValues(), values)
        // `SQLiteDatabase.insert` returns the new row id, or -1 on error.
        return database.insert(tableName, null, contentValues)
    }

    override fun update(tableName: String, whereValues: List<EventParam>, updateValues: List<EventParam>): Int {
        val selection = StringBuilder()
        val argsList = ArrayList<String>()
        // Update always builds its conditions in `JEST_ONE` mode, since callers cannot pass a
        // mode.
        var removerPattern = DeleteMode.JEST_ONE
        val params = whereValues.toMutableList()
        val values = ContentValuesBuilder.fill(ContentValues(), updateValues)
        for (it in params)
            SelectionBuilder.append(it, selection, argsList, removerPattern)

        val where = selection.toString()
        val selectionArgs = argsList.toTypedArray()
        // Returns the number of rows changed.
        return database.update(tableName, values, where, selectionArgs)
    }

    override fun select(
        tableName: String,
        tableColumns: List<ColumnDefinition>,
        selectParameters: List<EventParam>
    ): List<DbRow> {
        val rawColumns = Array(tableColumns.count()) { i -> tableColumns[i].name }

        // Each param adds exactly one argument, in the same order as the "name = ?" terms built
        // below, so placeholders and arguments line up. For example, [_id=5, step=2] gives "_id =
        // ? and step = ?" with ["5", "2"].
        val rawSelectedArgs = selectParameters.flatMap {
            when (val it = it.value) {
                is EventParamValue.IntValue -> listOf(it.value.toString())
                is EventParamValue.LongValue -> listOf(it.value.toString())
                is EventParamValue.DoubleValue -> listOf(it.value.toString())
                is EventParamValue.BooleanValue -> when (it.value) {
                    // Booleans are bound as "1"/"0", matching the `== 1` test used when reading
                    // them back.
                    true -> listOf("1")
                    false -> listOf("0")
                }
                is EventParamValue.StringValue -> listOf(it.value)
                is EventParamValue.FloatValue -> listOf(it.value.toString())
                is EventParamValue.NullableLongValue -> listOf(it.value.toString())
                is EventParamValue.ByteValue -> listOf(it.value.toString())
                is EventParamValue.NullableStringValue -> listOf(it.value.toString())
            }
        }

        val where: String?
        val selectionArgs: Array<String> = rawSelectedArgs.toTypedArray()

        // With no params, `where` stays null, so every row of the table is returned.
        if (selectParameters.count() > 0) {
            val selection = StringBuilder()
            for (arg in selectParameters) {
                if (selection.isNotEmpty()) {
                    selection.append(" and ")
                }
                selection.append("${arg.name} = ?")
            }
            where = selection.toString()
        } else {
            where = null
        }
        // Rows come back in ascending `_id` order.
        val orderBy = "_id"
        val cursor = database.query(tableName, rawColumns, where, selectionArgs, null, null, orderBy)
        val rows = mutableListOf<DbRow>()

        while (cursor.moveToNext()) {
            val values = mutableListOf<EventParam>()

            // Values are found by column name and added in the order of `tableColumns`, so each
            // `DbRow` follows the caller's column list.
            tableColumns.forEach {
                val value = when (it.type) {
                    is IntColumnType -> {
                        val colName = it.name
                        val colIndex = cursor.getColumnIndex(colName)
                        EventParam(colName, EventParamValue.IntValue(cursor.getInt(colIndex)))
                    }
                    is StringType -> {
                        val colName = it.name
                        val colIndex = cursor.getColumnIndex(colName)
                        EventParam(colName, EventParamValue.LongValue(cursor.getLong(colIndex)))
                    }
                    is BooleanColumnType -> {
                        val colName = it.name
                        // Only a stored 1 reads as true; any other integer reads as false.
                        val boolValue = cursor.getInt(cursor.getColumnIndex(colName)) == 1
                        EventParam(colName, EventParamValue.BooleanValue(boolValue))
                    }
                    is ListColumnType -> {
                        val colName = it.name
                        val colIndex = cursor.getColumnIndex(colName)
                        EventParam(colName, EventParamValue.StringValue(cursor.getString(colIndex)))
                    }
                    is NullableLongColumnType -> {
                        val colName = it.name
                        val colIndex = cursor.getColumnIndex(colName)
                        // The null check keeps SQL NULL as null instead of the 0 that `getLong`
                        // would return.
                        val value = if (cursor.isNull(colIndex)) null else cursor.getLong(colIndex)
                        EventParam(colName, EventParamValue.NullableLongValue(value))
                    }
                    is InvolvementType -> {
                        val colName = it.name
                        val colIndex = cursor.getColumnIndex(colName)
                        val value = if (cursor.isNull(colIndex)) null else cursor.getString(colIndex)
                        EventParam(colName, EventParamValue.NullableStringValue(value))
                    }
                }
                values += value
            }
            rows += DbRow(values)
        }
        // Closed only after every row has been copied into `rows`.
        cursor.close()
        return rows
    }

    override fun delete(
        tableName: String,
        whereValues: List<EventParam>,
        removerPattern: DeleteMode
    ): Int {
        val selection = StringBuilder()
        val argsList = ArrayList<String>()
        var rowsAffected = 0
        for (it in whereValues)
            SelectionBuilder.append(it, selection, argsList, removerPattern)
        // With zero or one condition, the clause from `SelectionBuilder` is used as is.
        if (whereValues.size <= 1)
            rowsAffected = database.delete(tableName, selection.toString(), argsList.toTypedArray())
        else if (whereValues.size > 1) {
            // several conditions are matched as a list of _id values
            val query = StringBuilder()
            // The names in `whereValues` are ignored here: each condition becomes one `_id`
            // placeholder, with its argument taken from `argsList`.
            query.append("_id IN (")
            // Adds size-1 "?, " parts before the closing "?)". Three conditions give "_id IN (?,
            // ?, ?)".
            for (i in 1 until whereValues.size)
                query.append("?, ")
            query.append("?)")
            rowsAffected = database.delete(tableName, query.toString(), argsList.toTypedArray())
        }
        return rowsAffected
    }
}
