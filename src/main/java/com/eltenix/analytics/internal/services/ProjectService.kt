/*
 * Reads and changes the active project held by the state manager, then writes the project back to
 * project storage after each change. Both setters first mutate the in-memory project and then call
 * updateProject, so getters return the new value from the state manager. Getters never read
 * storage.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.managers.DeviceConstants
import com.eltenix.analytics.internal.managers.DeviceResolution
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import database.EventParamValue

/**
 * The active project's settings: the tracking flag and the SDK config, both kept in its row.
 */
internal class ProjectService(
    private val stateManager: IStateManager,
    private val projectStorage: IRepository,
    private val paymentMarkStorage: IRepository,
) : IProjectService {
    override var trackingAvailable: Boolean
        get() = stateManager.activeProject.trackingAvailable
        set(value) {
            val project = stateManager.activeProject
            project.trackingAvailable = value
            // The whole project is written, not just the flag.
            updateProject()
        }

    /**
     * Device values come straight from the state manager and are not stored here.
     */
    override fun getDeviceResolution(): DeviceResolution = stateManager.deviceResolution

    override fun getDeviceConstants(): DeviceConstants = stateManager.deviceConstants

    override fun saveConfiguration(configuration: ConfigEntry) {
        stateManager.activeProject.configuration = configuration
        // The configuration is persisted as part of the project, and later getConfiguration calls
        // return this object.
        updateProject()
    }

    override fun getConfiguration(): ConfigEntry = stateManager.activeProject.configuration

    private fun updateProject() {
        val project = stateManager.activeProject
        // The update is keyed on applicationKey and passes the whole project, so one call carries
        // both the tracking flag and the configuration.
        projectStorage.update(
            listOf(EventParam("applicationKey", EventParamValue.StringValue(project.applicationKey))),
            project
        )
    }
}
