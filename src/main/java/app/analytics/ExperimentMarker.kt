/*
 * Identifies an experiment by id together with a group string.
 */
package app.analytics

public data class ExperimentMarker(
    public val id: Long,
    public val group: String
)
