/*
 * On each activity-timer tick, updates the last background time on the incoming queue.
 */
package analytics

import com.eltenix.analytics.internal.queue.QueueManager

class ActivityTimerTickHandler(private val logic: AnalyticsLogic) : () -> Unit {
    override fun invoke() {
        QueueManager.runIncoming { logic.activityService.updateLastBackgroundTime() }
    }
}
