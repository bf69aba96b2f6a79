package com.eltenix.analytics.internal.logger

import android.util.Log
import com.eltenix.analytics.external.DTDLogLevel

/**
 * Writes to android.util.Log under one tag. A message is written when logLevel is at or above its
 * level (No < Error < Warning < Info < Debug).
 */
object Logger {
    private const val TAG = "Eltenix"

    var sdkVersion: String = ""
    var logLevel: DTDLogLevel = DTDLogLevel.Info

    fun debug(message: String, throwable: Throwable? = null) {
        if (isEnabled(DTDLogLevel.Debug)) Log.d(TAG, message, throwable)
    }

    fun info(message: String, throwable: Throwable? = null) {
        if (isEnabled(DTDLogLevel.Info)) Log.i(TAG, message, throwable)
    }

    fun warning(message: String, throwable: Throwable? = null) {
        if (isEnabled(DTDLogLevel.Warning)) Log.w(TAG, message, throwable)
    }

    fun error(message: String, throwable: Throwable? = null) {
        if (isEnabled(DTDLogLevel.Error)) Log.e(TAG, message, throwable)
    }

    private fun isEnabled(level: DTDLogLevel) = logLevel.ordinal >= level.ordinal
}
