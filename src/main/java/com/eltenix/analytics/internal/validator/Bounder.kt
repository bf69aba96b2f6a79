/*
 * Caps string lengths and strips non-printable characters, logging a warning each time a value
 * gets truncated.
 */
package com.eltenix.analytics.internal.validator

import com.eltenix.analytics.internal.logger.Logger

object Bounder : IBounder{
    // Matches Unicode "other" characters (control, format, unassigned, private use, surrogates)
    private val nonPrintRegex = """\p{C}""".toRegex()

    /**
     * Null passes straight through; with max 3, "abcdef" logs a warning and returns "abc".
     */
    override fun maxStringLength(method: String, argument: String, value: String?, max: Int): String? {
        if (value == null) {
            return null
        }
        if (value.length > max) {
            Logger.warning("In the $method method problem has occurred:\n\t" + argument + ": " +
                    value + " is longer than it is permitted.\n\tThe string was truncated to length '" + max + "'!", null)
            return value.substring(0, max)
        }
        return value
    }

    /**
     * Same truncation as maxStringLength, for values that cannot be null.
     */
    override fun maxNotNullStringLength(method: String, argument: String, value: String, max: Int): String {
        if (value.length > max) {
            Logger.warning("In the $method method problem has occurred:\n\t" + argument + ": " +
                    value + " is longer than it is permitted.\n\tThe string was truncated to length '" + max + "'!", null)
            return value.substring(0, max)
        }
        return value
    }

    /**
     * Removes every \p{C} match, so "a\tb" becomes "ab"; null stays null.
     */
    fun deleteNonPrintCharacters(value: String?): String? {
        if(value == null) return null

        return nonPrintRegex.replace(value,"")
    }

}
