package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.User

/**
 * The active project, its users and the device data. The user and project objects are the ones the
 * repositories cache, so services can update them in place.
 */
interface IStateManager {
    val activeUser: User
    val activeProject: Project
    val allUsers: List<User>
    val inactiveUsers: List<User>
    val activeDeviceIdentifiers: DeviceIdentifiers
    val applicationData: ApplicationData
    val deviceConstants: DeviceConstants
    val deviceResolution: DeviceResolution

    fun activateUser(userId: String)
    fun replaceUserId(user: User, userId: String)
    /**
     * A new object on every call, so the caller may change it.
     */
    fun getIdentifiers(user: User): Identifiers
    fun updateBackendIds(eltenixId: Long?, crossPlatformEltenixId: Long?, timestamp: Long?)
}
