package abtest

import com.eltenix.analytics.internal.queue.QueueManager
import java.util.Timer
import java.util.TimerTask

/**
 * start() cancels any pending task first, so each instance has at most one scheduled stop
 * callback.
 */
class TimeoutTimer(private val delaySeconds: Double): TimeoutTimerApi {

    private var task: StopTask? = null
    private var timer: Timer? = null
    private var startTime: Long? = null

    override fun start(stopTimer: () -> Unit) {
        task?.cancel()
        timer?.cancel()
        task = null
        task = StopTask(stopTimer).also {
            // The delay truncates to whole milliseconds: 1.5 s gives 1500 ms.
            timer = Timer().apply { schedule(it, (delaySeconds * 1000).toLong()) }
        }
        startTime = System.currentTimeMillis()
    }

    override fun isRunning() =
        startTime?.let {
            (System.currentTimeMillis() - it) < (delaySeconds * 1000).toLong()
        } ?: false

    override fun cancel() {
        task?.cancel()
        task = null
        timer?.cancel()
        timer = null
        startTime = null
    }

    override val timeout: Double get() = delaySeconds

    private class StopTask(
        private val stopTimer: () -> Unit
    ): TimerTask() {
        override fun run() {
            // The callback is handed to QueueManager.runIncoming instead of running on the Timer
            // thread.
            QueueManager.runIncoming { stopTimer() }
        }
    }
}
