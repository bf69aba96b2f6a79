/*
 * Deletes one accepted report from storage when the queue runs it.
 */
package reportactions

import com.eltenix.analytics.internal.services.ReportService
import com.eltenix.analytics.internal.storage.EventParam
import database.DeleteMode
import database.EventParamValue
import reports.ReportRecord

/**
 * Runs on the incoming queue: deletes a report the backend accepted.
 */
internal class MarkReportSentAction(
    private val service: ReportService,
    private val report: ReportRecord,
) : () -> Unit {
    override fun invoke() {
        // The filter matches _id to report.id, so only this report's row is targeted.
        service.reportsRepository.delete(
            listOf(report),
            listOf(EventParam("_id", EventParamValue.LongValue(report.id))),
            DeleteMode.JEST_ONE
        )
    }
}
