/*
 * Holds the A/B-test controls over reporting: a sending switch, an optional per-event callback and
 * one frozen event that is left out of sent batches.
 */
package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.domain.EventObject

class EventController : IEventController {
    /**
     * Sending starts enabled, so reports go out until stopReportSending is called.
     */
    private var reportSendingEnable = true
    private var eventProvider: ((EventObject) -> Unit)? = null
    private var freezedEvent: EventObject? = null

    override fun isReportSendingEnable(): Boolean = reportSendingEnable

    override fun startReportSending() {
        reportSendingEnable = true
    }

    override fun stopReportSending() {
        reportSendingEnable = false
    }

    override fun setEventProvider(provider: ((EventObject) -> Unit)?) {
        eventProvider = provider
    }

    override fun getEventProvider(): ((EventObject) -> Unit)? = eventProvider

    override fun freezeEvent(event: EventObject) {
        // A second freeze replaces the first, so at most one event is held back at a time.
        freezedEvent = event
    }

    override fun clearFreezedEvent() {
        freezedEvent = null
    }

    // The frozen event (the experiment's trigger) is held back until it is cleared
    override fun richEventObjects(events: List<EventObject>): List<EventObject> {
        val frozen = freezedEvent ?: return events
        // Events are matched by idKey. For example, with frozen id 7, the ids 5, 7 and 9 leave 5
        // and 9.
        return events.filter { it.idKey != frozen.idKey }
    }
}
