/*
 * Adapts an optional callback to a TimerTask; null makes runs no-ops.
 */
package com.eltenix.analytics.internal.services

import java.util.TimerTask

class CallbackTimerTask(
    private val callback: (() -> Unit)?,
) : TimerTask() {
    override fun run() {
        callback?.invoke()
    }
}
