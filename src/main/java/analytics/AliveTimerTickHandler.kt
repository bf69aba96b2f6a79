package analytics

import app.report.SessionEvent
import com.eltenix.analytics.internal.queue.QueueManager

/**
 * While the app is in the foreground each tick stores a SessionEvent; step counts the ticks of
 * the current session.
 */
class AliveTimerTickHandler(private val logic: AnalyticsLogic) : () -> Unit {
    private var sessionId: Long? = null
    private var step = 0

    override fun invoke() {
        QueueManager.runIncoming {
            if (!logic.activityService.isActive()) return@runIncoming
            val currentSessionId = logic.activityService.getSessionId() ?: return@runIncoming
            if (currentSessionId != sessionId) {
                sessionId = currentSessionId
                step = 0
            }
            step++
            val userService = logic.userService
            val location = userService.getLocation()?.name
            logic.eventService.addEvent(
                SessionEvent(userService.getUserLevel(), currentSessionId, step, location?.let { listOf(it) })
            )
        }
    }
}
