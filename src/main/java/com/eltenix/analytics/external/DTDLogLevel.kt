package com.eltenix.analytics.external

/**
 * Unknown leaves the current level as is; the others are in increasing verbosity.
 */
enum class DTDLogLevel {
    Unknown, No, Error, Warning, Info, Debug
}
