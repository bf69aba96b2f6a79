/*
 * Pairs a column name with the ColumnType that says how to read it back.
 */
package database

data class ColumnDefinition(val name: String, val type: ColumnType)
