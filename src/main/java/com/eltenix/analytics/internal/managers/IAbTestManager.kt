package com.eltenix.analytics.internal.managers

/**
 * In-memory A/B-test state: the stored config version, the ids the offer is requested for, and the
 * applied config values.
 */
interface IAbTestManager {
    var configVersion: Long

    fun getSuitableExperiments(): List<Long>

    fun setSuitableExperiments(eids: List<Long>)

    fun setConfig(config: Map<String, Any>)
}
