package com.eltenix.analytics.internal.services

import app.tracking.CodedJsonItem

interface ICurrencyAccrualService {
    fun removeAllResources()
    /** Removes the active user's stored accruals and returns them as one event, or null if none. */
    fun flushAccruals(): CodedJsonItem?
}
