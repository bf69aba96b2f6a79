/*
 * Wraps one typed cell value for the database layer. ContentValuesBuilder and SelectionBuilder
 * both branch on every subtype, so a new subtype needs a branch in each.
 */
package database

/**
 * One cell value. The subtypes are data classes, so params compare by value.
 */
sealed class EventParamValue {
    data class IntValue(val value: Int) : EventParamValue()
    data class LongValue(val value: Long) : EventParamValue()
    data class DoubleValue(val value: Double) : EventParamValue()
    /**
     * Written as 1 or 0 and bound as "1" or "0".
     */
    data class BooleanValue(val value: Boolean) : EventParamValue()
    data class StringValue(val value: String) : EventParamValue()
    data class FloatValue(val value: Float) : EventParamValue()
    /**
     * A null value is written as SQL NULL.
     */
    data class NullableLongValue(val value: Long?) : EventParamValue()
    data class ByteValue(val value: Byte) : EventParamValue()
    data class NullableStringValue(val value: String?) : EventParamValue()
}
