/*
 * Runs four repeating java.util.Timer schedules, each calling one of the tick callbacks set on
 * this service. The periods come from the active project's configuration, except the activity
 * timer, which uses a fixed 15 seconds. Each callback is captured when its timer is created, so
 * callbacks must be set before startTimers, and later changes take effect only after a reset.
 * resetRequestTimer restarts only the request timer, with the current timeForRequest.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.managers.IStateManager
import java.util.Timer
import kotlinx.coroutines.runBlocking

internal class TimerService(
    private val stateManager: IStateManager,
) : ITimerService {
    override var onAliveTimerTick: (() -> Unit)? = null
    override var onRequestTimerTick: (() -> Unit)? = null
    override var onActivityTimerTick: (() -> Unit)? = null
    override var onCurrencyAccrualTimerTick: (() -> Unit)? = null

    private var aliveTimer: Timer? = null
    private var requestTimer: Timer? = null
    private var activityTimer: Timer? = null
    private var currencyAccrualTimer: Timer? = null

    /**
     * The first run comes one period after scheduling, not at once. A period of zero or less makes
     * Timer.schedule throw IllegalArgumentException.
     */
    private fun createTimer(callback: (() -> Unit)?, periodTime: Long): Timer {
        val timer = Timer()
        val timerTask = CallbackTimerTask(callback)
        timer.schedule(timerTask, periodTime, periodTime)
        return timer
    }

    override fun startTimers() {
        runBlocking {
            val currentProject =
                stateManager.activeProject
            val aliveCheckPeriod = currentProject.configuration.aliveTimeout
            val activityPeriod = 15000L                                    //15 sec
            val currencyAggregationPeriod = currentProject.configuration.currencyAggregationTimeout

            aliveTimer = createTimer(onAliveTimerTick, aliveCheckPeriod)
            startRequestTimer(currentProject)
            activityTimer = createTimer(onActivityTimerTick, activityPeriod)
            currencyAccrualTimer = createTimer(onCurrencyAccrualTimerTick, currencyAggregationPeriod)
        }
    }

    override fun stopTimers() {
        // Each reference is nulled after it is cancelled, so startRequestTimer can create its
        // timer again on the next start.
        aliveTimer?.cancel()
        aliveTimer = null
        requestTimer?.cancel()
        requestTimer = null
        activityTimer?.cancel()
        activityTimer = null
        currencyAccrualTimer?.cancel()
        currencyAccrualTimer = null
    }

    override fun resetTimers() {
        stopTimers()
        startTimers()
    }

    /**
     * Reading activeProject again here lets a changed timeForRequest take effect.
     */
    override fun resetRequestTimer() {
        requestTimer?.cancel()
        requestTimer = null
        startRequestTimer(stateManager.activeProject)
    }

    /**
     * Creates a timer only when none exists, which is why the callers cancel the old timer and
     * null it first.
     */
    private fun startRequestTimer(project: Project) {
        if (requestTimer == null) {
            val requestPeriod = project.configuration.timeForRequest
            val timer = Timer()
            val timerTask = CallbackTimerTask(onRequestTimerTick)
            timer.schedule(timerTask, requestPeriod, requestPeriod)
            requestTimer = timer
        }
    }
}
