/*
 * Contract for a one-shot timeout that can be started, queried and cancelled.
 */
package abtest

interface TimeoutTimerApi {
    fun start(onTimeout: () -> Unit)

    fun isRunning(): Boolean

    fun cancel()

    val timeout: Double
}
