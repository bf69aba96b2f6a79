package abtest

/**
 * Supplies two separate timeout timers, a primary and a secondary one.
 */
interface TimerProvider {
    fun getPrimaryTimer(): TimeoutTimerApi
    fun getSecondaryTimer(): TimeoutTimerApi
}
