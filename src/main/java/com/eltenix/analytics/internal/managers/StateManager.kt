/*
 * Keeps the active user and the device identifiers of CoreManager's one project, passes device
 * data through from DeviceManager, and writes every change straight to storage. activateUser
 * switches users by reusing, renaming or creating a row. updateBackendIds stores backend ids on
 * the shared identifiers object that getIdentifiers copies from.
 */
package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.migrator.IMigration

/**
 * Built on the incoming queue, and used only there. Legacy data is migrated before the active user
 * and the device identifiers are read.
 */
class StateManager(
    private val deviceManager: DeviceManager,
    private val coreManager: CoreManager,
    userId: String?,
    migration: IMigration
) : IStateManager {
    /**
     * The project is fixed for the life of the instance, and every user lookup filters by its
     * idKey.
     */
    override val activeProject: Project = coreManager.project
    override var activeUser: User
        private set
    override val activeDeviceIdentifiers: DeviceIdentifiers

    init {
        // If the lookups below ran before this, they would miss migrated rows and create a fresh
        // default user or fresh identifiers instead.
        migration.migrateData(activeProject)
        val users = coreManager.users(activeProject.idKey)
        // The stored active user, else the user with the configured id, else a new default user.
        activeUser = users.firstOrNull { it.idKey == activeProject.activeUserId }
            ?: users.firstOrNull { userId != null && it.userId == userId }
            ?: coreManager.createUser(activeProject.idKey, null)
        // The write happens only when the choice changed, for example when the stored active id
        // matched no user and the configured or a new user was chosen.
        if (activeProject.activeUserId != activeUser.idKey) {
            coreManager.saveActiveUser(activeProject, activeUser)
        }
        // Needs the migrated data, and may insert a new row or record a changed device id.
        activeDeviceIdentifiers = deviceManager.getDeviceIdentifiers(activeProject)
    }

    /**
     * Read from storage on each access, so users created by activateUser appear here.
     */
    override val allUsers: List<User>
        get() = coreManager.users(activeProject.idKey)

    /**
     * Compared by idKey, so this holds every user except the current active one.
     */
    override val inactiveUsers: List<User>
        get() = allUsers.filter { it.idKey != activeUser.idKey }

    override val applicationData: ApplicationData
        get() = deviceManager.applicationData

    override val deviceConstants: DeviceConstants
        get() = deviceManager.deviceConstants

    override val deviceResolution: DeviceResolution
        get() = deviceManager.deviceResolution

    /**
     * The user with this id, else the default active user takes the id, else a new user.
     */
    override fun activateUser(userId: String) {
        // For the same id, nothing is written.
        if (activeUser.userId == userId) return
        val user = allUsers.firstOrNull { it.userId == userId }
            ?: if (activeUser.isDefaultUser()) {
                replaceUserId(activeUser, userId)
                activeUser
            } else {
                // createUser inserts at once, so the new user is in allUsers from here on.
                coreManager.createUser(activeProject.idKey, userId)
            }
        activeUser = user
        // Stored every time the active user changes. For example, switching to an existing user b
        // writes b's idKey into the project.
        coreManager.saveActiveUser(activeProject, user)
    }

    override fun replaceUserId(user: User, userId: String) {
        user.userId = userId
        coreManager.saveUser(user)
    }

    /**
     * Device fields come from the shared activeDeviceIdentifiers and only userId comes from the
     * given user, so an inactive user gets this device's backend ids too.
     */
    override fun getIdentifiers(user: User): Identifiers = with(activeDeviceIdentifiers) {
        Identifiers(
            deviceId = deviceIdentifier,
            previousDeviceId = previousDeviceIdentifier,
            userId = user.userId,
            eltenixId = eltenixId,
            crossPlatformEltenixId = crossPlatformEltenixId,
            eltenixIdTimestamp = eltenixIdTimestamp
        )
    }

    override fun updateBackendIds(eltenixId: Long?, crossPlatformEltenixId: Long?, timestamp: Long?) {
        activeDeviceIdentifiers.eltenixId = eltenixId
        activeDeviceIdentifiers.crossPlatformEltenixId = crossPlatformEltenixId
        activeDeviceIdentifiers.eltenixIdTimestamp = timestamp
        // The fields are set in memory before the write, so getIdentifiers and getEltenixId see
        // the new values right away.
        deviceManager.saveDeviceIdentifiers(activeDeviceIdentifiers)
    }
}
