/*
 * Declares adding events, clearing them and setting the full-stack callback.
 */
package com.eltenix.analytics.internal.services

import app.tracking.CodedJsonItem

interface IEventsService {
    fun addEvent(event: CodedJsonItem)
    fun removeAllEvents()
    fun setOnFullStackAction(action: () -> Unit)
}
