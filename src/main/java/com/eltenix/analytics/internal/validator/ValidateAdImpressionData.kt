/*
 * Immutable ad impression record, where placement and unit may be null.
 */
package com.eltenix.analytics.internal.validator

data class ValidateAdImpressionData(val network: String, val revenue: Double, val placement: String?,
                                    val unit: String?)
