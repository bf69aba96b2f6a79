/*
 * Keeps a stored per-project flag that records whether the restored-subscription history event was
 * sent, and decides when that flag must be reset. getOrCreateHistory finds the active project's
 * row or inserts a new one with the flag false, so the other methods always act on a row. The mark
 * and reset methods set the flag and write the row back by its _id.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.backend.EMPTY_SBS_VERSION
import com.eltenix.analytics.internal.managers.StateManager
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import subscription.SubscriptionHistory
import database.BooleanColumnType
import database.ColumnDefinition
import database.EventParamValue
import database.StringType

internal class SubscriptionService(
    private val stateManager: StateManager,
    private val subscriptionRepository: IRepository
) : ISubscriptionService {
    /**
     * Stays true for a project until markAsSendRestoredHistory has run for that project.
     */
    override fun isNeedRestoreHistory() = !getOrCreateHistory().alreadySendRestoreEvent

    override fun markAsSendRestoredHistory() {
        val history = getOrCreateHistory()
        history.alreadySendRestoreEvent = true
        subscriptionRepository.update(
            params = listOf(EventParam("_id", EventParamValue.LongValue(history.id))),
            objectToUpdate = history
        )
    }

    override fun resetHistoryMark() {
        val history = getOrCreateHistory()
        history.alreadySendRestoreEvent = false
        subscriptionRepository.update(
            params = listOf(EventParam("_id", EventParamValue.LongValue(history.id))),
            objectToUpdate = history
        )
    }

    /**
     * Returns false whenever either version equals EMPTY_SBS_VERSION. Otherwise it returns true
     * only when the stored and incoming versions differ: A against B gives true, A against A gives
     * false.
     */
    override fun isHistoryNeedReset(config: ConfigEntry): Boolean {
        val currentConfigVersion = stateManager.activeProject.configuration.sbsConfigVersion
        val requestConfigVersion = config.sbsConfigVersion
        return if (currentConfigVersion == EMPTY_SBS_VERSION || requestConfigVersion == EMPTY_SBS_VERSION) false
        else currentConfigVersion != requestConfigVersion
    }

    /**
     * Loads every history row and matches on projectId. The first call for a project inserts a row
     * whose flag is false.
     */
    private fun getOrCreateHistory(): SubscriptionHistory {
        val activeProject = stateManager.activeProject
        val history = subscriptionRepository.getAll(
            listOf(
                ColumnDefinition("_id", StringType),
                ColumnDefinition("projectId", StringType),
                ColumnDefinition("alreadySendRestoreEvent", BooleanColumnType),
            )
        )
            .map { it as SubscriptionHistory }
            .find { it.projectId == activeProject.idKey }
        return history
            ?: SubscriptionHistory(1, activeProject.idKey, false).also(subscriptionRepository::insert)
    }
}
