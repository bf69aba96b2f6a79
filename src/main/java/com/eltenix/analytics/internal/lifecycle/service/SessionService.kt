package com.eltenix.analytics.internal.lifecycle.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.eltenix.analytics.internal.core.Core

/**
 * Started with a session, so the session is closed when the user removes the app's task.
 */
class SessionService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    override fun onTaskRemoved(rootIntent: Intent?) {
        Core.analyticsProxy.lifecycleListener.stopActivity()
        stopSelf()
    }
}
