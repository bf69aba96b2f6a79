/*
 * Carries an optional difficulty and source for starting a progression. Difficulty can be set
 * publicly but read only inside the module, and clone copies both fields into a new instance.
 */
package com.eltenix.analytics.external.analytics

class DTDStartProgressionEventParameters {
    internal var difficulty: Int? = null

    var source: String? = null

    fun setDifficulty(difficulty: Int) {
        this.difficulty = difficulty
    }

    internal fun clone(): DTDStartProgressionEventParameters {
        val clone = DTDStartProgressionEventParameters()
        clone.difficulty = difficulty
        clone.source = source
        return clone
    }

    override fun toString(): String {
        return "difficulty:" + difficulty +
                "\nsource:" + source + '\n'
    }
}
