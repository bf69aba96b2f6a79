/*
 * Mutable width and height pair, both stored as doubles.
 */
package app.util

class Size(var width: Double, var height: Double)
