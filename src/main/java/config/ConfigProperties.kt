package config

/**
 * User properties of the A/B-test config; only the country is kept.
 */
data class ConfigProperties(val country: String?)
