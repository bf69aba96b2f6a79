package analytics

import com.eltenix.analytics.internal.queue.QueueManager

/**
 * After a report is sent, the backend user data is asked for once per process, as sent reports
 * change the audience data.
 */
class ReportSendActionHandler(private val logic: AnalyticsLogic) : () -> Unit {
    private var requested = false

    override fun invoke() {
        QueueManager.runIncoming {
            val userService = logic.userService
            if (!requested && (userService.alwaysNeedRequest() || !userService.hasBackendIds())) {
                requested = true
                logic.configService.requestBackendUserData()
            }
        }
    }
}
