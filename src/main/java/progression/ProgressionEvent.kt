/*
 * Wraps a single immutable name string.
 */
package progression

class ProgressionEvent(val name: String)
