package com.eltenix.analytics.external

/**
 * Unknown keeps the stored tracking flag.
 */
enum class DTDTrackingStatus {
    Enable, Disable, Unknown
}
