/*
 * Outcome of an experiments request: a RemoteConfig, a failure, or no connection.
 */
package backend

import config.RemoteConfig

sealed class ExperimentsResult

data class ExperimentsSuccess(val remoteConfig: RemoteConfig) : ExperimentsResult()

object ExperimentsFailed : ExperimentsResult()

object ExperimentsNoConnection : ExperimentsResult()
