/*
 * Serves receipt verification and time checks for the active project and user held by the state
 * manager. Verification sends the project's application key, the receipt and the user's
 * identifiers to the backend and returns its response unchanged. The time methods read the server
 * time from the project configuration and a saved time from the project. saveTime persists that
 * saved time by application key.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.backend.IBackend
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.managers.IStateManager
import database.EventParamValue
import receipts.ReceiptData

class AntiCheatService(private val stateManager: IStateManager,
                       private val projectRepository: IRepository,
                       private val backend: IBackend) : IAntiCheatService {

    override fun receiveReceiptStatus(receipt: ReceiptData): DTDVerifyResponse {
        val project = stateManager.activeProject
        val user = stateManager.activeUser
        val identifiers = stateManager.getIdentifiers(user)
        return backend.sendVerifyReceipt(project.applicationKey, receipt, identifiers)
    }

    override fun receiveServerTime(): Long = stateManager.activeProject.configuration.serverTime

    /**
     * Falls back to the current clock when no time has been saved, so it never returns null.
     */
    override fun receiveSavedTime(): Long = stateManager.activeProject.savedTime ?: System.currentTimeMillis()

    override fun saveTime(time: Long) {
        val project = stateManager.activeProject
        project.savedTime = time
        // The project row is matched by its applicationKey.
        projectRepository.update(listOf(EventParam("applicationKey", EventParamValue.StringValue(project.applicationKey))), project)
    }
}
