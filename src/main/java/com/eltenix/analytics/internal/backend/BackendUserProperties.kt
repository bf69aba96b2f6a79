/*
 * Carries a single country string for a backend user.
 */
package com.eltenix.analytics.internal.backend

data class BackendUserProperties(
    val country: String
)
