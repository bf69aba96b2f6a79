/*
 * Gathers typed key-value pairs for a custom event. Each add overload routes to addParameter,
 * which enforces a count cap read from the analytics proxy and replaces the stored map on every
 * accepted add.
 */
package com.eltenix.analytics.external.analytics

import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.logger.Logger

class DTDCustomEventParameters {
    internal var params = mapOf<String, Any>()
        private set

    val allParameters: Map<String, Any>
        get() = params

    fun add(key: String, value: Boolean) {
        addParameter(key, value)
    }

    fun add(key: String, value: Long) {
        addParameter(key, value)
    }

    fun add(key: String, value: String) {
        addParameter(key, value)
    }

    fun add(key: String, value: Double) {
        addParameter(key, value)
    }

    override fun toString(): String {
        val out = StringBuilder()
        params.forEach { (k, v) -> out.append("$k:$v\n") }
        return out.toString()
    }

    // Adds the parameter unless the configured parameter limit has been reached.
    private fun addParameter(key: String, value: Any) {
        // The size is checked before insertion, so once the map is full even overwriting an
        // existing key is refused.
        if (params.size >= Core.analyticsProxy.parameterLimit()) {
            Logger.error("[CustomEventParameters] Limit reached [${Core.analyticsProxy.parameterLimit()}] when adding a new parameter", null)
            return
        }
        // Copying into a new map leaves any map already handed out by allParameters unchanged.
        val updated = params.toMutableMap()
        updated[key] = value
        params = updated
    }
}
