/*
 * Shifts each character code up by one and flags all-zero hyphenated IDs.
 */
package com.eltenix.analytics.internal.utils

fun String.offsetCharacterByOne() =
    this.fold("") { acc, c -> acc + (c.code + 1).toChar() }

fun String.isInvalidAdvertisingId() =
    this.replace("-", "").all { it == '0' }
