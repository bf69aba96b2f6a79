/*
 * Clears the whole level resource table, with rows of every user, in one deleteAll call.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.IRepository

internal class LevelResourceService(
    private val stateManager: IStateManager,
    private val levelResourceStorage: IRepository,
) : ILevelResourceService {
    override fun removeAllResources() {
        levelResourceStorage.deleteAll()
    }
}
