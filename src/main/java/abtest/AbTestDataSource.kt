/*
 * Operations for storing the A/B test config and for keeping experiment records and per-user
 * experiment state in step with remote data. AbTestDataManager implements them over three
 * repositories.
 */
package abtest

import config.ConfigProperties
import config.RemoteConfig
import app.analytics.ExperimentRecord

interface AbTestDataSource {
    fun updateConfigVersion()

    fun getConfigVersion(): Long?

    fun getConfigProperties(): ConfigProperties?

    fun saveRemoteConfig(remoteConfig: RemoteConfig)

    fun syncRemoteExperiments(remoteExperiments: List<ExperimentRecord>)

    fun createMissingUserExperiments()

    fun removeExpiredExperiments()

    fun unsetSuitableExperiments(requestedExpIds: List<Long>)

    fun removeUsersExperiments(userIds: List<Long>)
}
