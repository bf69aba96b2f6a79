/*
 * Enumerates three destinations, each carrying a short lowercase string code.
 */
package app.analytics

internal enum class Destination(val code: String) {
    DI("di"),
    BACKEND("backend"),
    PL("pl")
}
