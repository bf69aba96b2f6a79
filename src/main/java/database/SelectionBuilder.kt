/*
 * Builds a WHERE clause text and its bound argument list one param at a time, so that the clause's
 * placeholders and the arguments stay in the same order.
 */
package database

import com.eltenix.analytics.internal.storage.EventParam

internal object SelectionBuilder {
    /**
     * Adds one "name = ?" clause (or "name != ?" for EXCEPT_ONE) and exactly one argument, in the
     * form select uses for its arguments.
     */
    fun append(param: EventParam, selection: StringBuilder, args: MutableList<String>, mode: DeleteMode) {
        // Clauses are joined only with AND. Two JEST_ONE params give "userId = ? AND code = ?"
        // with args ["5", "lu"].
        if (selection.isNotEmpty()) selection.append(" AND ")
        when (mode) {
            DeleteMode.JEST_ONE -> selection.append("${param.name} = ?")
            DeleteMode.EXCEPT_ONE -> selection.append("${param.name} != ?")
        }
        // Every value binds as a string. Booleans bind as "1" or "0" to match the form
        // ContentValuesBuilder stores, and numbers bind through toString.
        args += when (val value = param.value) {
            is EventParamValue.BooleanValue -> if (value.value) "1" else "0"
            is EventParamValue.StringValue -> value.value
            is EventParamValue.IntValue -> value.value.toString()
            is EventParamValue.LongValue -> value.value.toString()
            is EventParamValue.DoubleValue -> value.value.toString()
            is EventParamValue.FloatValue -> value.value.toString()
            is EventParamValue.NullableLongValue -> value.value.toString()
            is EventParamValue.ByteValue -> value.value.toString()
            is EventParamValue.NullableStringValue -> value.value.toString()
        }
    }
}
