/*
 * Holds the analytics services taken from the services factory and drives tracking. startTracking
 * starts the timers, asks for the SDK config and, when needed, the backend user data.
 * startActivity and stopActivity open and close foreground activity. Eltenix ids reach every
 * registered receiver in two cases: when the config service reports one, and when onReady reads
 * the stored one. A receiver added after those calls does not see them, as no id is replayed.
 */
package analytics

import android.app.ActivityManager
import android.content.Context
import com.eltenix.analytics.internal.core.IServicesFactory
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.utils.Services
import identifiers.ReadyCallback

/**
 * Tracking, sessions and identification of the analytics part. Runs on the incoming queue.
 */
class AnalyticsLogic(servicesFactory: IServicesFactory, private val context: Context) : ReadyCallback {
    val timers = servicesFactory.timerService
    val eventService = servicesFactory.eventsService
    val configService = servicesFactory.analyticsConfigService
    val peopleCardService = servicesFactory.peopleService
    val trackingSettings = servicesFactory.projectService
    val resourceService = servicesFactory.levelResourceService
    val reportService = servicesFactory.reportService
    val currencyAccrualService = servicesFactory.currencyAccrualService
    val userService = servicesFactory.userService
    val activityService = servicesFactory.activityService
    val subscriptionService = servicesFactory.subscriptionService

    /**
     * Entries are only ever added, so a receiver stays registered for the life of this object.
     */
    private val identifierReceivers = mutableListOf<(Long?) -> Unit>()

    /**
     * Forwards each id the config service reports, which may be null, to all receivers added by
     * then.
     */
    init {
        configService.onEltenixIdReceived = { id -> identifierReceivers.forEach { it(id) } }
    }

    fun setCurrentLevel(level: Int) {
        userService.setUserLevel(level)
    }

    fun addIdentifierReceiver(receiver: (Long?) -> Unit) {
        identifierReceivers.add(receiver)
    }

    override fun onReady() {
        val eltenixId = configService.getEltenixId()
        identifierReceivers.forEach { it(eltenixId) }
    }

    fun startTracking() {
        timers.startTimers()
        configService.requestSdkConfig()
        // Backend user data is requested when the user service always needs it or no backend ids
        // are stored yet.
        if (userService.alwaysNeedRequest() || !userService.hasBackendIds()) {
            configService.requestBackendUserData()
        }
        // The lifecycle listener is registered after this, so an app already in the foreground
        // gets no start call from it.
        if (isInForeground()) startActivity()
    }

    fun startActivity() {
        // Returns early when tracking is off or an activity is already active. A repeated
        // foreground call therefore neither restarts the session service nor resets the timers
        // again.
        if (!trackingSettings.trackingAvailable || activityService.isActive()) return
        activityService.startActivity()
        Services(context).startSessionService()
        timers.resetTimers()
    }

    fun stopActivity() {
        if (!trackingSettings.trackingAvailable) return
        // stopActivity may return null; only a non-null duration is logged.
        activityService.stopActivity()?.let { Logger.debug("The app was in the foreground for $it s") }
        reportService.sendBufferedEvents()
    }

    fun parameterLimit(): Int = trackingSettings.getConfiguration().eventParamsCount

    private fun isInForeground(): Boolean {
        val state = ActivityManager.RunningAppProcessInfo()
        // getMyMemoryState fills the passed object with this process's state; only
        // IMPORTANCE_FOREGROUND counts as foreground here.
        ActivityManager.getMyMemoryState(state)
        return state.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }
}
