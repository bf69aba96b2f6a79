/*
 * Turns buffered events into stored per-user reports, then sends the stored reports to the
 * backend. sendBufferedEvents packs each user's events into payloads, inserts one ReportRecord per
 * user, deletes those events and then calls sendSavedReports. sendSavedReports loads the stored
 * reports, stamps each with the application key and identifiers, and hands the list to the network
 * queue, where sendReports sends the reports one by one. Results are applied through actions
 * queued with QueueManager.runIncoming, and sendInProgress with resendPending stops two batches
 * from overlapping. sendFlashEvent skips storage and sends a single event once on the flash queue.
 */
package com.eltenix.analytics.internal.services

import app.tracking.CodedJsonItem
import com.eltenix.analytics.internal.backend.IBackend
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IEventController
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import remote.SendResult
import reportactions.FinishSendAction
import reportactions.MarkReportSentAction
import reportactions.RetrySendAction
import database.ColumnDefinition
import database.DeleteMode
import database.EventParamValue
import database.InvolvementType
import database.ListColumnType
import database.StringType
import reports.ReportPayload
import reports.ReportRecord
import java.util.Collections

internal class ReportService(
    val stateManager: IStateManager,
    private val eventController: IEventController,
    internal val reportsRepository: IRepository,
    private val eventRepository: IRepository,
    val backend: IBackend,
) : IReportService {
    /**
     * Called from sendReports once for each report the backend accepted, after
     * MarkReportSentAction for that report has been queued.
     */
    override var onReportSendAction: (() -> Unit)? = null

    /**
     * Nothing adds to it; a stopped network queue empties it so later retries start from a clear
     * list.
     */
    private var pendingReportIds: MutableList<Long> =
        Collections.synchronizedList(mutableListOf<Long>())
    /**
     * While true, further sendSavedReports calls only set resendPending. FinishSendAction and
     * RetrySendAction clear it.
     */
    internal var sendInProgress = false
    /**
     * Set by sendSavedReports when a send is requested during an active batch; nothing in this
     * class reads it.
     */
    internal var resendPending = false

    /**
     * Sends in list order on the network queue. The first NetworkStopped queues RetrySendAction
     * and returns, so later reports are not tried and FinishSendAction is not queued. For example,
     * with three reports where the second hits NetworkStopped, the first is marked sent, a retry
     * is queued and the third waits.
     */
    private fun sendReports(reports: List<ReportRecord>) {
        for (report in reports) {
            Logger.info("Trying to send the Report [${report.reportName}]")
            val identifiers = report.identifiers
            val key = report.applicationKey
            // A report lacking identifiers or a key is passed over without any action queued, and
            // the loop still reaches FinishSendAction.
            if (identifiers != null && key != null) {
                val success =
                    when (backend.sendAnalytic(key, identifiers, report)) {
                        is SendResult.SendSuccess -> {
                            Logger.info("The report [${report.reportName}] has been sent successfully")
                            QueueManager.runIncoming(MarkReportSentAction(this, report))
                            onReportSendAction?.invoke()
                            true
                        }
                        is SendResult.NetworkStopped -> {
                            Logger.debug("The network queue is stopped")
                            pendingReportIds.clear()
                            false
                        }
                    }

                if (!success) {
                    QueueManager.runIncoming(RetrySendAction(this))
                    return
                }
            }
        }
        // Reached only when every report was either sent or skipped.
        QueueManager.runIncoming(FinishSendAction(this))
    }

    override fun sendFlashEvent(event: CodedJsonItem) {
        val currentProject = stateManager.activeProject
        val currentUser = stateManager.activeUser
        // Project, user and identifiers are read now, outside the queued block, so the send uses
        // the state at the moment of the call.
        val identifiers = stateManager.getIdentifiers(currentUser)
        val report = ReportRecord(
            packages = listOf(buildReportPayload(listOf(event.json))),
        )
        QueueManager.runFlashQueue {
            Logger.info("Trying to send the Report [${report.reportName}]")
            // Any result other than success is ignored: the report is never stored, so the event
            // is not retried.
            when (backend.sendAnalytic(currentProject.applicationKey, identifiers, report)) {
                is SendResult.SendSuccess ->
                    Logger.info("The report [${report.reportName}] has been sent successfully")
                else -> {
                }
            }
        }
    }

    override fun sendBufferedEvents() {
        // Disabled sending also skips sendSavedReports, so stored reports stay unsent.
        if (!eventController.isReportSendingEnable()) return
        // Users go in ascending sessionId order, and those without a sessionId go last.
        val users = stateManager.allUsers.sortedBy { it.sessionId ?: Long.MAX_VALUE }
        for (user in users) {
            // All events are reloaded and filtered on every pass of the loop.
            val eventObjects = eventRepository.getAll(EventObject.columnsTypes)
                .map { it as EventObject }
                .filter { it.userId == user.idKey }

            // Only the events returned here are packed and later deleted; any others stay in the
            // repository.
            val events = eventController.richEventObjects(eventObjects)
            if (events.isEmpty()) continue

            val payloads: MutableList<ReportPayload> = mutableListOf()

            val currentProject = stateManager.activeProject
            var requestBodies = mutableListOf<String>()
            // A payload closes when it reaches countForRequest strings or at the last event. With
            // a limit of 50 and 120 events, this gives payloads of 50, 50 and 20.
            for ((index, event) in events.withIndex()) {
                requestBodies.add(event.eventJson)
                if (requestBodies.size >= currentProject.configuration.countForRequest ||
                    index == events.count() - 1
                ) {
                    payloads.add(buildReportPayload(requestBodies))
                    requestBodies = mutableListOf()
                }
            }
            val report = ReportRecord(userId = user.idKey, packages = payloads)
            // The serialized payloads are copied into packagesJson before the insert, and
            // sendSavedReports later reads that column back.
            report.packagesJson = report.json
            reportsRepository.insert(report)
            // The events are removed by their _id only after their report has been inserted.
            eventRepository.delete(
                objectsToDelete = events,
                params = events.map { EventParam("_id", EventParamValue.LongValue(it.idKey)) },
                mode = DeleteMode.JEST_ONE,
            )
        }
        // Runs even when no new report was built, so reports saved earlier also go out.
        sendSavedReports()
    }

    /**
     * Deletes the stored reports of the given users, whether or not they were sent.
     */
    override fun removeInactiveUsers(users: List<User>) {
        val ids = users.map { it.idKey }
        val reports = reportsRepository.getAll(
            listOf(
                ColumnDefinition("_id", StringType),
                ColumnDefinition("userId", StringType),
                ColumnDefinition("packagesJson", InvolvementType),
                ColumnDefinition("uuid", ListColumnType),
            )
        )
            .map { it as ReportRecord }
            .filter { report -> report.userId in ids }
        val params = reports.map { report -> EventParam("_id", EventParamValue.LongValue(report.id)) }
        // Skips the delete call when none of the users has a stored report.
        if (params.count() != 0) {
            reportsRepository.delete(
                objectsToDelete = reports,
                params = params,
                mode = DeleteMode.JEST_ONE,
            )
        }
    }

    override fun removeAllReports() {
        reportsRepository.deleteAll()
    }

    /**
     * Gathers the stored reports of all users into one batch and sends that batch on the network
     * queue.
     */
    internal fun sendSavedReports() {
        if (sendInProgress) {
            resendPending = true
            return
        }
        val users = stateManager.allUsers.sortedBy { it.sessionId ?: Long.MAX_VALUE }
        val activeUser = stateManager.activeUser
        val applicationKey = stateManager.activeProject.applicationKey
        val reportsToSend = mutableListOf<ReportRecord>()
        for (user in users) {
            val identifiers = stateManager.getIdentifiers(user)
            // Reports of users other than the active one go out without the eltenix ids and their
            // timestamp.
            if (user.idKey != activeUser.idKey) {
                identifiers.eltenixId = null
                identifiers.crossPlatformEltenixId = null
                identifiers.eltenixIdTimestamp = null
            }
            val reports = reportsRepository.getAll(
                listOf(
                    ColumnDefinition("_id", StringType),
                    ColumnDefinition("userId", StringType),
                    ColumnDefinition("packagesJson", InvolvementType),
                    ColumnDefinition("uuid", ListColumnType),
                )
            )
                .map { it as ReportRecord }
                .filter { it.userId == user.idKey }
            if (reports.isEmpty()) continue
            for (report in reports) {
                // Every user's reports get the active project's key. These fields are set on the
                // loaded objects only and are not written back.
                report.applicationKey = applicationKey
                report.identifiers = identifiers
            }
            reportsToSend.addAll(reports)
            Logger.info("Send buffered events for user [${user.userId ?: ""}]")
        }
        if (reportsToSend.isNotEmpty()) {
            // Set only when there is something to send, so an empty run leaves the flag false.
            sendInProgress = true
            QueueManager.runNetwork {
                sendReports(reportsToSend)
            }
        }
    }

    /**
     * Reads the language and application data at call time, so the version fields describe the app
     * as it is when the payload is built, not when it is sent.
     */
    private fun buildReportPayload(json: List<String>): ReportPayload {
        val appData = stateManager.applicationData
        return ReportPayload(
            lang = stateManager.deviceConstants.language,
            appVersion = appData.appVersion,
            appVersionCode = appData.codeVersion.toString(),
            sdkVersion = appData.sdkVersionName,
            sdkVersionCode = appData.sdkVersionCode,
            bundleId = appData.bundleId,
            engineType = appData.platformEngine,
            installationSourceCode = appData.installSource,
            events = json,
        )
    }
}
