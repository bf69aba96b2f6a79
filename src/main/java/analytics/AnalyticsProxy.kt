package analytics

import app.abtest.ActivityCallbacks
import com.eltenix.analytics.internal.queue.QueueManager

/**
 * Entry point for the public API; analyticsLogic is set once the SDK has started.
 */
class AnalyticsProxy {
    var analyticsLogic: AnalyticsLogic? = null

    val lifecycleListener: ActivityCallbacks = object : ActivityCallbacks {
        override fun startActivity() {
            QueueManager.runIncoming { analyticsLogic?.startActivity() }
        }

        override fun stopActivity() {
            QueueManager.runIncoming { analyticsLogic?.stopActivity() }
        }
    }

    // Before start the default eventParamsCount applies.
    fun parameterLimit(): Int = analyticsLogic?.parameterLimit() ?: 20
}
