package config

import app.analytics.ExperimentRecord

/**
 * The parsed experiments response.
 */
class RemoteConfig(
    val version: Long,
    val userProperties: ConfigProperties?,
    val experiments: List<ExperimentRecord>
)
