/*
 * Holds the outcome of a finished progression: a success flag, the duration, and the resource
 * amounts spent and earned. It renders them as tab-indented text for logging, and clone gives an
 * internal copy with the same field values.
 */
package com.eltenix.analytics.external.analytics

class DTDFinishProgressionEventParameters {
    var successfulCompletion = false
    var duration = 0
    var spent = mapOf<String, Long>()
    var earned = mapOf<String, Long>()
    internal fun clone(): DTDFinishProgressionEventParameters {
        val cloned = DTDFinishProgressionEventParameters()
        cloned.successfulCompletion = successfulCompletion
        cloned.duration = duration
        // The clone shares the same spent and earned map objects with the source instead of
        // building new maps.
        cloned.spent = spent
        cloned.earned = earned
        return cloned
    }

    override fun toString() = buildString {
        append("\n\t successfulCompletion: $successfulCompletion\n")
        append("\t duration: $duration\n")

        if (spent.isNotEmpty()) {
            append("\t spent: \n")
            spent.forEach { (k, v) ->
                append("\t\tresource: $k amount: $v \n")
            }
        }

        if (earned.isNotEmpty()) {
            append("\t earned: \n")
            earned.forEach {(k, v)->
                append("\t\tresource: $k amount: $v \n")
            }
        }
    }
}
