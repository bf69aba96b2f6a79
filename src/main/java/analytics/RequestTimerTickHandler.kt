/*
 * On each request-timer tick, sends the buffered events from the incoming queue.
 */
package analytics

import com.eltenix.analytics.internal.queue.QueueManager

class RequestTimerTickHandler(private val logic: AnalyticsLogic) : () -> Unit {
    override fun invoke() {
        QueueManager.runIncoming { logic.reportService.sendBufferedEvents() }
    }
}
