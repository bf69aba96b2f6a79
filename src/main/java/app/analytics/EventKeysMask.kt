package app.analytics

/**
 * Not a data class, so equality is by reference, not contents.
 */
internal class EventKeysMask(val id: Long, val eventKeysMask: List<String>)
