/*
 * Applies the parameter values of a started experiment's group to the A/B test manager's config.
 * isApplicable finds the active project's experiment with the marker id, converts each group value
 * to the type of the cached default with the same key, and passes the resulting map to the
 * manager. clearConfig replaces the config with an empty map.
 */
package abtest

import app.analytics.ExperimentMarker
import app.analytics.ExperimentRecord
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IAbTestManager
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.IRepository
import app.util.ExtraParams

class AbTestStarter(
    val stateManager: IStateManager,
    val abTestManager: IAbTestManager,
    val abTestExperimentsStorage: IRepository,
    val abTestDefaultParamsCache: ExtraParams
) : AbTestFilter {

    /**
     * Returns false without touching the config when no defaults are cached. An unknown marker id
     * leaves the config unchanged and returns true. Keys whose default is missing or of an
     * unlisted type are left out and make the result false, yet the remaining keys are still set.
     */
    override fun isApplicable(marker: ExperimentMarker): Boolean {
        if (abTestDefaultParamsCache.parameters.isEmpty()) {
            Logger.error("[A/B-Test Module] Default parameters is empty, the start of the experiment is impossible")
            return false
        }
        var isApplicable = true
        val project = stateManager.activeProject
        val experimentRecords = abTestExperimentsStorage.getAll(ExperimentRecord.factory.createColumns())
            .filter {
                (it as ExperimentRecord).projectId == project.idKey
            }.map {
                it as ExperimentRecord
            }

        experimentRecords.firstOrNull { it.experimentId == marker.id }?.let { experimentRecord ->
            val config = mutableMapOf<String, Any>()
            experimentRecord.parameters.forEach { eventParameter ->
                // A missing value for the group falls back to an empty string
                val remoteValue = eventParameter.values[marker.group] ?: ""
                val defaultValue = abTestDefaultParamsCache.parameters[eventParameter.key]
                // The remote value takes the type of the default value
                val value = when (defaultValue) {
                    is Boolean -> remoteValue.toBoolean()
                    is Int -> remoteValue.toInt()
                    is Long -> remoteValue.toLong()
                    is Double -> remoteValue.toDouble()
                    is Float -> remoteValue.toFloat()
                    is String -> remoteValue
                    else -> null
                }
                if (value != null) {
                    config[eventParameter.key] = value
                } else {
                    Logger.error("[A/B-Test Module] Remote value for the key [" + eventParameter.key + "] can't be cast to default value type!")
                    isApplicable = false
                }
            }
            abTestManager.setConfig(config)
        }
        return isApplicable
    }

    override fun clearConfig() {
        abTestManager.setConfig(emptyMap())
    }
}
