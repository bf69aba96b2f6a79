/*
 * Pairs two timeout timers built from the given delays, exposing the lower one as primary and the
 * upper one as secondary.
 */
package abtest

class Range(
    lowerDelay: Double,
    upperDelay: Double
) : TimerProvider {

    var lower: TimeoutTimer = TimeoutTimer(lowerDelay)
    var upper: TimeoutTimer = TimeoutTimer(upperDelay)

    override val primaryTimer: TimeoutTimerApi get() {
        return lower
    }

    override val secondaryTimer: TimeoutTimerApi get() {
        return upper
    }
}
