/*
 * Pairs an id with a mutable list of event key strings. As a plain class, it compares by
 * reference.
 */
package app.analytics

class EventKeysMask(val id: Long, val eventKeysMask: MutableList<String>)
