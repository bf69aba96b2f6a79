/*
 * Callback that is handed an Eltenix id as a Long.
 */
package com.eltenix.analytics.external.analytics

interface DTDIdentifiersListener {
    fun didReceiveEltenixId(eltenixId: Long)
}
