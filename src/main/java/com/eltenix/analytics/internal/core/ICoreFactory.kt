/*
 * Storage repositories, one per table, plus the backend. CoreFactory also holds identifier, uuid
 * and tools storages that this interface does not expose.
 */
package com.eltenix.analytics.internal.core

import com.eltenix.analytics.internal.backend.IBackend
import com.eltenix.analytics.internal.storage.IRepository

interface ICoreFactory {
    val projectStorage: IRepository
    val userStorage: IRepository
    val eventStorage: IRepository
    val reportStorage: IRepository
    val currencyAccrualResourcesStorage: IRepository
    val levelResourceStorage: IRepository
    val paymentMarkStorage: IRepository
    val tutorialMarkStorage: IRepository
    val peopleCardStorage: IRepository
    val subscriptionRepository: IRepository
    val abTestStorage: IRepository
    val abTestExperimentsStorage: IRepository
    val abTestExperimentsStateStorage: IRepository
    val backend: IBackend
}
