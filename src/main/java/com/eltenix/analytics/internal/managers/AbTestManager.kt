package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.backend.EMPTY_CONFIG_VERSION
import com.eltenix.analytics.internal.logger.Logger

class AbTestManager : IAbTestManager {
    // -1 means no config is stored yet, so the request carries no version
    override var configVersion: Long = EMPTY_CONFIG_VERSION

    private var suitableExperiments: List<Long> = emptyList()

    // An empty map means no experiment config is applied
    var config: Map<String, Any> = emptyMap()
        private set

    override fun getSuitableExperiments(): List<Long> = suitableExperiments

    override fun setSuitableExperiments(eids: List<Long>) {
        suitableExperiments = eids
    }

    override fun setConfig(config: Map<String, Any>) {
        this.config = config
        Logger.info("[A/B-Test Module] Remote config: $config")
    }
}
