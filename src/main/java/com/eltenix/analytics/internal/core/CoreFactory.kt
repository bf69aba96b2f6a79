/*
 * Builds the core objects the services use: platform data, the lifecycle, one SQLite provider
 * shared by every repository, and the backend. Each storage property is a Repository bound to its
 * table name over that provider. The identifiers, uuid and tools storages are not part of
 * ICoreFactory. The backend chains a BackendClient over Network, a default content factory and
 * BackendResponseParser, then wraps it in a remote Repository and then in Backend.
 */
package com.eltenix.analytics.internal.core

import android.content.Context
import backend.BackendResponseParser
import com.eltenix.analytics.internal.backend.Backend
import com.eltenix.analytics.internal.backend.IBackend
import com.eltenix.analytics.internal.lifecycle.LifeCycle
import com.eltenix.analytics.internal.network.Network
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.storage.Repository
import com.eltenix.analytics.internal.storage.SQLiteProvider
import database.DatabaseHelper
import unnamed.BackendClient
import unnamed.DefaultContentFactory

/**
 * Built once per process. Every table has one Repository over one database, so services that share
 * a table share its cached rows.
 */
class CoreFactory(context: Context) : ICoreFactory {
    val platform = Platform(context)
    val lifeCycle = LifeCycle(context)
    /**
     * One DatabaseHelper sits behind all tables, so every repository reads and writes the same
     * database.
     */
    private val provider = SQLiteProvider(DatabaseHelper(context))

    override val projectStorage: IRepository = Repository("projects", provider)
    override val userStorage: IRepository = Repository("users", provider)
    override val eventStorage: IRepository = Repository("events", provider)
    override val reportStorage: IRepository = Repository("reports", provider)
    override val currencyAccrualResourcesStorage: IRepository = Repository("currencyAccrualResources", provider)
    override val levelResourceStorage: IRepository = Repository("levelResource", provider)
    override val paymentMarkStorage: IRepository = Repository("paymentMarks", provider)
    override val tutorialMarkStorage: IRepository = Repository("tutorialMarkEntry", provider)
    override val peopleCardStorage: IRepository = Repository("peopleCards", provider)
    override val subscriptionRepository: IRepository = Repository("subscriptions", provider)
    override val abTestStorage: IRepository = Repository("abTestProject", provider)
    override val abTestExperimentsStorage: IRepository = Repository("abTestExperiments", provider)
    override val abTestExperimentsStateStorage: IRepository = Repository("abTestExperimentsState", provider)
    val identifiersStorage: IRepository = Repository("deviceIdentifiers", provider)
    val elteNixUuidStorage: IRepository = Repository("elteNixUuid", provider)
    val toolsStorage: IRepository = Repository("sdkTools", provider)

    /**
     * This remote.Repository is the remote package's type, not the storage Repository used for the
     * tables above.
     */
    override val backend: IBackend = Backend(
        remote.Repository(BackendClient(Network(), DefaultContentFactory(), BackendResponseParser()))
    )
}
