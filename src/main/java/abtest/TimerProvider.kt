/*
 * Supplies two timeout timers, a primary one and a secondary one.
 */
package abtest

interface TimerProvider {
    val primaryTimer: TimeoutTimerApi
    val secondaryTimer: TimeoutTimerApi
}
