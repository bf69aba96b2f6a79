/*
 * Enumerates the two condition types, each carrying a lowercase string code.
 */
package app.analytics

enum class ConditionsType(val code: String) {
    BACKEND("backend"),
    LOCAL("local")
}
