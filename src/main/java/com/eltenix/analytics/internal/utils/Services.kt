/*
 * Posts a SessionService start onto the main looper, so it runs on the main thread whatever thread
 * calls startSessionService.
 */
package com.eltenix.analytics.internal.utils

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.eltenix.analytics.internal.lifecycle.service.SessionService
import com.eltenix.analytics.internal.logger.Logger

internal class Services(val context: Context) {
    internal fun startSessionService() {
        Handler(Looper.getMainLooper()).post {
            if ("Native" == "Native") {
                try {
                    // startService throws IllegalStateException when the app may not start
                    // services from the background, and that is logged instead of crashing.
                    context.startService(Intent(context, SessionService::class.java))
                } catch (e: IllegalStateException) {
                    Logger.error("Not allowed to start SessionService, app is in background", null)
                }
            }
        }
    }
}
