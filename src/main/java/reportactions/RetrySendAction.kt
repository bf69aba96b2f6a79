package reportactions

import com.eltenix.analytics.internal.services.ReportService

/**
 * Runs on the incoming queue after a failed send. The unsent reports stay stored and go out with
 * the next sendBufferedEvents, so an offline device does not resend at once.
 */
internal class RetrySendAction(private val service: ReportService) : () -> Unit {
    override fun invoke() {
        service.sendInProgress = false
        service.resendPending = false
    }
}
