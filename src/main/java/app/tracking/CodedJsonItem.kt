package app.tracking

/**
 * An event as its code and its JSON text.
 */
interface CodedJsonItem {
    val code: String
    val json: String
}
