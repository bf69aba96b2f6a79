/*
 * Declares a mark for whether restored purchase history must be sent, with a config-based reset
 * check.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.ConfigEntry

interface ISubscriptionService {
    fun isNeedRestoreHistory(): Boolean
    fun markAsSendRestoredHistory()
    fun resetHistoryMark()
    fun isHistoryNeedReset(config: ConfigEntry): Boolean
}
