package com.eltenix.analytics.internal.backend

/**
 * Result of a config request: a ConfigEntry, ConfigErr or ConfigNoConnection.
 */
sealed class BackendConfig

/** The answer could not be read as a config. */
object ConfigErr : BackendConfig()

/** The backend could not be reached or answered with an HTTP error. */
object ConfigNoConnection : BackendConfig()
