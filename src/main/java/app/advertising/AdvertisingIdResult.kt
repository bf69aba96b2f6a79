/*
 * A closed set of advertising-ID states. Only GoogleAdvertisingId carries data: a nullable token
 * and the limit-ad-tracking flag.
 */
package app.advertising

internal sealed class AdvertisingIdResult {

    object Idle: AdvertisingIdResult()
    object Loading: AdvertisingIdResult()
    object Failed: AdvertisingIdResult()
    object Unavailable: AdvertisingIdResult()
    data class GoogleAdvertisingId(val token: String?, val isLimitAdTrackingEnabled: Boolean): AdvertisingIdResult()
    object Ready: AdvertisingIdResult()

    object Disabled: AdvertisingIdResult()
}
