package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.domain.EventObject

/**
 * Lets the A/B test hold back report sending and see each added event.
 */
interface IEventController {
    fun isReportSendingEnable(): Boolean

    fun startReportSending()

    fun stopReportSending()

    fun setEventProvider(provider: ((EventObject) -> Unit)?)

    fun getEventProvider(): ((EventObject) -> Unit)?

    fun freezeEvent(event: EventObject)

    fun clearFreezedEvent()

    fun richEventObjects(events: List<EventObject>): List<EventObject>
}
