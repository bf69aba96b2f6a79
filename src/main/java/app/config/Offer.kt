package app.config

/**
 * The group the backend assigned for one experiment.
 */
data class Offer(val id: Long, val group: String)
