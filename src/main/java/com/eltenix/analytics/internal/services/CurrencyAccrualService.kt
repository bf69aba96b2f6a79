/*
 * Turns the active user's stored currency accruals into one coded JSON event and removes them from
 * storage. flushAccruals reads all accrual rows and keeps those whose userId equals the active
 * user's idKey. It builds a JSON array with one object per accrual, asks storage to delete those
 * same rows by _id, and wraps the array in a private event. removeAllResources clears the table
 * for all users at once.
 */
package com.eltenix.analytics.internal.services

import app.tracking.CodedJsonItem
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import database.DeleteMode
import database.EventParamValue
import j.CurrencyAccrualResource
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stored currency accruals of the active user, handed out as one event per timer tick.
 */
internal class CurrencyAccrualService(
    private val stateManager: IStateManager,
    private val currencyAccrualResourcesStorage: IRepository,
) : ICurrencyAccrualService {
    override fun removeAllResources() {
        currencyAccrualResourcesStorage.deleteAll()
    }

    override fun flushAccruals(): CodedJsonItem? {
        val userId = stateManager.activeUser.idKey
        // getAll returns rows of every user; the filter keeps only the active user's, so other
        // users' rows are neither sent nor deleted here.
        val resources = currencyAccrualResourcesStorage.getAll(CurrencyAccrualResource.columnsTypes)
            .map { it as CurrencyAccrualResource }
            .filter { it.userId == userId }
        // With no rows for this user, nothing is built or deleted.
        if (resources.isEmpty()) return null
        val accruals = JSONArray()
        for (resource in resources) {
            // type is written with toString, while the table stores its numeric code.
            accruals.put(
                JSONObject()
                    .put("type", resource.type.toString())
                    .put("name", resource.name)
                    .put("amount", resource.amount)
                    .put("source", resource.source)
                    .put("timestamp", resource.timestamp)
            )
        }
        // One _id match per row read above, in JEST_ONE mode.
        currencyAccrualResourcesStorage.delete(
            resources,
            resources.map { EventParam("_id", EventParamValue.LongValue(it.idKey)) },
            DeleteMode.JEST_ONE
        )
        return CurrencyAccrualEvent(accruals)
    }

    private class CurrencyAccrualEvent(private val accruals: JSONArray) : CodedJsonItem {
        /**
         * Milliseconds taken when the event is created, not when json is read.
         */
        private val timestamp = System.currentTimeMillis()

        override val code: String = "ca"

        override val json: String
            get() = JSONObject()
                .put("code", code)
                .put("timestamp", timestamp)
                .put("accruals", accruals)
                .toString()
    }
}
