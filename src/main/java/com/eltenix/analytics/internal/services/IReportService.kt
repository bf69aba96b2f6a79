/*
 * Declares sending one event at once or buffered events, removing reports by user or all, and a
 * send callback.
 */
package com.eltenix.analytics.internal.services

import app.tracking.CodedJsonItem
import com.eltenix.analytics.internal.domain.User

interface IReportService {
    var onReportSendAction: (() -> Unit)?
    fun sendFlashEvent(event: CodedJsonItem)
    fun sendBufferedEvents()
    fun removeInactiveUsers(users: List<User>)
    fun removeAllReports()
}
