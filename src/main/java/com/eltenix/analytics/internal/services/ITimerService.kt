/*
 * Declares starting, stopping and resetting timers, plus callbacks for the alive, request,
 * activity and currency accrual ticks.
 */
package com.eltenix.analytics.internal.services

interface ITimerService {
    var onAliveTimerTick: (() -> Unit)?
    var onRequestTimerTick: (() -> Unit)?
    var onActivityTimerTick: (() -> Unit)?
    var onCurrencyAccrualTimerTick: (() -> Unit)?
    fun startTimers()
    fun stopTimers()
    fun resetTimers()
    fun resetRequestTimer()
}
