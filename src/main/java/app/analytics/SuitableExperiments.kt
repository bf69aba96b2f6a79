/*
 * Wraps a replaceable list of experiment ids in a data class.
 */
package app.analytics

data class SuitableExperiments(var suitableExperiments: List<Long>)
