package abtest

/**
 * Delay timer. start() takes the callback fired once the delay ends.
 */
interface TimeoutTimerApi {
    fun start(stopTimer: () -> Unit)

    fun isWithinDelay(): Boolean

    fun stop()

    fun getDelay(): Double
}
