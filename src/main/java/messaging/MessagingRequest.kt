/*
 * Immutable value with SDK, app and categories versions and a language.
 */
package messaging

data class MessagingRequest(
    val sdkVersion: String,
    val sdkCodeVersion: Long,
    val appVersion: String,
    val categoriesVersion: Long,
    val language: String
)
