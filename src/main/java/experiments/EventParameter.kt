package experiments

/**
 * One remote config key of an experiment, with its raw value for each group.
 */
data class EventParameter(val key: String, val values: Map<String, String>)
