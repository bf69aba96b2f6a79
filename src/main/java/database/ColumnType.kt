package database

/**
 * How SQLiteProvider.select reads a column back. StringType reads a Long, ListColumnType a String.
 */
sealed class ColumnType

object IntColumnType : ColumnType()

object StringType : ColumnType()

object BooleanColumnType : ColumnType()

object ListColumnType : ColumnType()

object NullableLongColumnType : ColumnType()

object InvolvementType : ColumnType()
