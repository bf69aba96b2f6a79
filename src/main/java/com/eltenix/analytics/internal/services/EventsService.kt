/*
 * Stores each incoming coded event as an EventObject row tagged with the active user's idKey,
 * unless the active project's config excludes its code. After the insert, the row goes to the
 * event controller's provider if one is set. Once the stored row count reaches countForRequest,
 * the full-stack callback runs.
 */
package com.eltenix.analytics.internal.services

import app.tracking.CodedJsonItem
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IEventController
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.IRepository

/**
 * Stores events for the active user until the report service packs them into reports.
 */
internal class EventsService(
    private val stateManager: IStateManager,
    private val eventController: IEventController,
    private val eventStorage: IRepository,
) : IEventsService {
    private var onFullStackAction: (() -> Unit)? = null

    override fun setOnFullStackAction(action: () -> Unit) {
        onFullStackAction = action
    }

    override fun addEvent(event: CodedJsonItem) {
        val configuration = stateManager.activeProject.configuration
        // An excluded code (all events, or a code listed without names) is not stored.
        val exclude = configuration.exclude
        // The event is stored when exclude is null, when its code is missing, or when the code
        // lists a non-empty set of names.
        if (exclude?.all == true || exclude?.eventsList?.get(event.code)?.isEmpty() == true) {
            Logger.debug("The event [${event.code}] is excluded")
            return
        }
        val eventObject = EventObject(
            userId = stateManager.activeUser.idKey,
            code = event.code,
            eventJson = event.json
        )
        eventStorage.insert(eventObject)
        eventController.getEventProvider()?.invoke(eventObject)
        // The count covers stored events of every user, and the callback fires on each add while
        // the count is at or above the limit. With countForRequest 10, it fires on the 10th add
        // and on every later add until rows are removed.
        if (eventStorage.getAll(EventObject.columnsTypes).size >= configuration.countForRequest) {
            onFullStackAction?.invoke()
        }
    }

    override fun removeAllEvents() {
        eventStorage.deleteAll()
    }
}
