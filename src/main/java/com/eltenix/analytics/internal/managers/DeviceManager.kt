package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.core.Platform
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.ElteNixUuid
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import database.EventParamValue
import java.util.UUID

/**
 * Device identifiers of a project and the platform data. toolsStorage is kept for the SDK tools
 * table, which nothing reads yet.
 */
class DeviceManager(
    private val platform: Platform,
    private val identifiersStorage: IRepository,
    private val elteNixUuidStorage: IRepository,
    private val toolsStorage: IRepository
) {
    // Read on first use, after the migration has run.
    val applicationData: ApplicationData by lazy {
        ApplicationData(
            appVersion = platform.appVersion,
            codeVersion = platform.codeVersion,
            sdkVersionName = Logger.sdkVersion,
            sdkVersionCode = Logger.sdkVersion.replace(".", "").toLongOrNull() ?: 0L,
            bundleId = platform.bundleId,
            platformEngine = "Native",
            installSource = platform.installSource
        )
    }

    val deviceConstants: DeviceConstants by lazy { DeviceConstants(platform.language) }

    val deviceResolution: DeviceResolution by lazy { DeviceResolution(platform.screenInches) }

    /**
     * The project's stored row, else a new one. A changed device id moves the old one to
     * previousDeviceIdentifier.
     */
    fun getDeviceIdentifiers(project: Project): DeviceIdentifiers {
        val stored = identifiersStorage.getAll(DeviceIdentifiers.getColumnsTypes()).map { it as DeviceIdentifiers }
            .firstOrNull { it.projectId == project.idKey }
        if (stored == null) {
            val identifiers = DeviceIdentifiers(projectId = project.idKey, deviceIdentifier = platform.deviceId, uuid = uuid())
            identifiersStorage.insert(identifiers)
            return identifiers
        }
        if (stored.deviceIdentifier != platform.deviceId) {
            stored.previousDeviceIdentifier = stored.deviceIdentifier
            stored.deviceIdentifier = platform.deviceId
            saveDeviceIdentifiers(stored)
        }
        return stored
    }

    fun saveDeviceIdentifiers(identifiers: DeviceIdentifiers) {
        identifiersStorage.update(listOf(EventParam("_id", EventParamValue.LongValue(identifiers.idKey))), identifiers)
    }

    // The first stored uuid (a migrated one if any), else a new one, stored.
    private fun uuid(): String {
        val stored = elteNixUuidStorage.getAll(ElteNixUuid.columnsTypes).firstOrNull() as ElteNixUuid?
        if (stored != null) return stored.elteNixUUID
        val uuid = ElteNixUuid(elteNixUUID = UUID.randomUUID().toString())
        elteNixUuidStorage.insert(uuid)
        return uuid.elteNixUUID
    }
}
