/*
 * Runs a one-shot timeout. start schedules the callback on a java.util.Timer after delaySeconds,
 * and the task passes it to QueueManager.runIncoming rather than running it on the timer thread.
 * isRunning is worked out from the recorded start time, not from the Timer. cancel stops the Timer
 * and clears the start time, so isRunning then reports false.
 */
package abtest

import com.eltenix.analytics.internal.queue.QueueManager
import java.util.Timer
import java.util.TimerTask

/**
 * start() cancels any pending timer first, so each instance has at most one scheduled stop
 * callback.
 */
class TimeoutTimer(private val delaySeconds: Double): TimeoutTimerApi {

    private var timer: Timer? = null
    private var startTime: Long? = null

    override fun start(onTimeout: () -> Unit) {
        timer?.cancel()
        timer = null
        timer = Timer().also {
            // Seconds are converted to milliseconds and truncated. Example: 1.5 gives 1500 ms, and
            // 0.0005 gives 0.
            it.schedule(StopTask(onTimeout), (delaySeconds * 1000).toLong())
        }
        startTime = System.currentTimeMillis()
    }

    /**
     * Becomes false as soon as the delay has elapsed, even if the callback has not run yet, and
     * stays false when start was never called.
     */
    override fun isRunning() =
        startTime?.let {
            (System.currentTimeMillis() - it) < (delaySeconds * 1000).toLong()
        } ?: false

    override fun cancel() {
        timer?.cancel()
        timer = null
        startTime = null
    }

    override val timeout: Double get() = delaySeconds

    private class StopTask(
        private val onTimeout: () -> Unit
    ): TimerTask() {
        override fun run() {
            QueueManager.runIncoming { onTimeout() }
        }
    }
}
