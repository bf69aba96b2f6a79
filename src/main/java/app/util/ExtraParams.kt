/*
 * Mutable holder for a string-keyed parameter map, empty until assigned.
 */
package app.util

class ExtraParams {
    var parameters: Map<String, Any> = mapOf()
}
