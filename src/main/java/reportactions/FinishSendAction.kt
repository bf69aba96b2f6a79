package reportactions

import com.eltenix.analytics.internal.services.ReportService

/**
 * Runs on the incoming queue after a pass sent every report; starts the pass asked for meanwhile.
 */
internal class FinishSendAction(private val service: ReportService) : () -> Unit {
    override fun invoke() {
        service.sendInProgress = false
        if (service.resendPending) {
            service.resendPending = false
            service.sendSavedReports()
        }
    }
}
