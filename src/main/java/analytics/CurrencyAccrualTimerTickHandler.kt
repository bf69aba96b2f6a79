/*
 * On each tick, flushes currency accruals on the incoming queue and adds any resulting event.
 */
package analytics

import com.eltenix.analytics.internal.queue.QueueManager

class CurrencyAccrualTimerTickHandler(private val logic: AnalyticsLogic) : () -> Unit {
    override fun invoke() {
        QueueManager.runIncoming {
            logic.currencyAccrualService.flushAccruals()?.let { logic.eventService.addEvent(it) }
        }
    }
}
