/*
 * Analytics options; the Unknown defaults keep the current log level and the stored tracking flag.
 */
package com.eltenix.analytics.external.analytics

import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.external.DTDTrackingStatus

class DTDAnalyticsConfiguration {
    var logLevel = DTDLogLevel.Unknown
    var userId: String? = null
    var currentLevel: Int? = null
    var trackingAvailability = DTDTrackingStatus.Unknown
}
