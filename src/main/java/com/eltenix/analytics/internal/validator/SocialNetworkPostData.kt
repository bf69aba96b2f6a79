/*
 * Immutable name-and-reason pair, compared by value as a data class.
 */
package com.eltenix.analytics.internal.validator

data class SocialNetworkPostData(val name: String, val reason: String)
