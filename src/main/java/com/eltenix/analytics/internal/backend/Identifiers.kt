/*
 * Holds current and previous device and user ids; the three Long id fields are mutable and default
 * to null.
 */
package com.eltenix.analytics.internal.backend

data class Identifiers (
    val deviceId: String,
    val previousDeviceId: String? = null,
    val userId: String?=null,
    val previousUserId: String?=null,
    var eltenixId: Long?= null,
    var crossPlatformEltenixId: Long? = null,
    var eltenixIdTimestamp: Long? = null
)
