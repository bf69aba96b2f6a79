/*
 * On the incoming queue, sends the buffered events, then resets the request timer.
 */
package analytics

import com.eltenix.analytics.internal.queue.QueueManager

class FullStackActionHandler(private val logic: AnalyticsLogic) : () -> Unit {
    override fun invoke() {
        QueueManager.runIncoming {
            logic.reportService.sendBufferedEvents()
            logic.timers.resetRequestTimer()
        }
    }
}
