/*
 * Three gender values; Unknown covers any case that is neither of the others.
 */
package com.eltenix.analytics.external.people

enum class DTDGender {
    Male, Female, Unknown
}
