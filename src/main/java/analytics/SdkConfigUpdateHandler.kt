package analytics

import com.eltenix.analytics.internal.backend.ConfigEntry

/**
 * Called on the incoming queue with a new SDK config: stores it and restarts the timers with its
 * periods.
 */
class SdkConfigUpdateHandler(private val logic: AnalyticsLogic) : (ConfigEntry) -> Unit {
    override fun invoke(config: ConfigEntry) {
        val subscriptionService = logic.subscriptionService
        // Compared with the stored config, so before it is replaced.
        if (subscriptionService.isHistoryNeedReset(config)) subscriptionService.resetHistoryMark()
        logic.trackingSettings.saveConfiguration(config)
        if (logic.trackingSettings.trackingAvailable) logic.timers.resetTimers()
    }
}
