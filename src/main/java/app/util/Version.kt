/*
 * Wraps a version string; data class equality compares that string.
 */
package app.util

data class Version(val version: String)
