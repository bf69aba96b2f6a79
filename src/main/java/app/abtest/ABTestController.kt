/*
 * Runs the A/B-test flow. It matches analytics events against suitable experiments and pauses
 * report sending while a match waits for a backend offer. It undoes that pause on timeout,
 * refusal, backgrounding or a failed applicability check. start() builds the audience and arms the
 * primary timer, whose expiry sets finished and ends all matching. handleEvent() is the entry for
 * events: on a match it detaches itself as event provider, starts the secondary timer and requests
 * offers, and OfferCallback or the timer later resolves the match through reset().
 */
package app.abtest

import app.analytics.AudienceState
import app.analytics.ExperimentMarker
import app.config.InitResponse
import app.listener.AbConfigListener
import app.user.UserSnapshot
import com.eltenix.analytics.internal.core.IServicesFactory
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IEventController
import kotlin.math.floor

class ABTestController(
    servicesFactory: IServicesFactory,
    val eventController: IEventController
): ActivityCallbacks {

    val abTestConfigService = servicesFactory.abTestConfigService
    val remoteConfigService = servicesFactory.abTestRemoteConfigService
    val involvedExperimentsService = servicesFactory.involvedExperimentsService
    val suitableExperimentsService = servicesFactory.suitableExperimentsService
    val userConfigService = servicesFactory.userConfigService
    val taskService = servicesFactory.taskService
    val reportService = servicesFactory.reportService
    val userService = servicesFactory.userService
    val projectService = servicesFactory.projectService
    val peopleService = servicesFactory.peopleService

    /**
     * Also read by OfferCallback; every notification is skipped while it is null.
     */
    var listener: AbConfigListener? = null
    /**
     * Read by OfferCallback to decide whether a late offer still has to report a timeout.
     */
    var inForeground = true
    /**
     * Set only when the primary timer fires; from then on handleEvent and sendInitRequest return
     * at once.
     */
    var finished = false

    fun start() {
        remoteConfigService.removeExpiredExperiments()
        sendInitRequest()
        abTestConfigService.receiveABConfig()
        // A repeated start() leaves an already running primary timer alone, and a timeout of zero
        // or less starts no timer, so finished is never set here.
        if (taskService.primaryTimer.isRunning()) return
        if(taskService.primaryTimer.timeout>0) taskService.primaryTimer.start {
            finished = true
            listener?.onReady()
        }
    }

    fun subscribeEvents() {
        // Runs one match with a null event before any event arrives, then routes every later event
        // through handleEvent.
        handleEvent()
        eventController.setEventProvider { eventObject ->
            handleEvent(eventObject)
        }
    }

    /**
     * Enters an experiment directly by pausing reports and replacing the primary timer with the
     * secondary one. The secondary timer's expiry drops the involved experiment and resets. The
     * listener is then notified and applicability is checked.
     */
    fun acceptExperiment(experiment: ExperimentMarker) {
        eventController.stopReportSending()
        taskService.primaryTimer.cancel()
        taskService.secondaryTimer.start {
            involvedExperimentsService.loadState()?.let {
                Logger.info("[A/B-Test Module] Involved experiment [${it.id}] was cancelled.\n\tReason: time is over")

                suitableExperimentsService.removeSuitableExperiments(listOf(it.id))
            } ?: run {
                Logger.error("[A/B-Test Module] Init activation task error: involved experiment is loose")
            }
            reset()
        }
        listener?.onReady()
        listener?.onSuitable()
        validateExperiment(experiment)
    }

    /**
     * On failure the timer is cancelled and reset runs before onCompleted(error), so the listener
     * sees sending resumed and no involved state.
     */
    fun validateExperiment(experiment: ExperimentMarker) {
        if (userConfigService.isApplicable(experiment)) {
            listener?.onCompleted()
        } else {
            val error = Exception(
                "[A/B-Test Module] Involved experiment [${experiment.id}] was cancelled." +
                        "\n\tReason: remote configuration intersection error"
            )
            taskService.secondaryTimer.cancel()
            suitableExperimentsService.removeSuitableExperiments(listOf(experiment.id))
            reset()
            listener?.onCompleted(error)
        }
    }

    /**
     * Shared rollback path after timeouts, refusals and failed checks. Reinstalling the provider
     * re-enables matching, and the frozen event is cleared before sending resumes.
     */
    fun reset() {
        userConfigService.clearConfig()
        involvedExperimentsService.clearState()
        eventController.setEventProvider{ eventObject ->
            handleEvent(eventObject)
        }
        eventController.clearFreezedEvent()
        eventController.startReportSending()
        reportService.sendBufferedEvents()
    }

    fun handleEvent(event: EventObject? = null){
        // No matching after the primary timeout or while an experiment is involved.
        if (finished) return
        if (involvedExperimentsService.hasState()) return

        val experiments = suitableExperimentsService.getMatchingExperiments(event)
        // Report sending is stopped on a match, so this check also keeps a second match from
        // starting while one is pending.
        if (eventController.isReportSendingEnable() && experiments.isNotEmpty()) {
            Logger.info("[A/B-Test Module] Suitable experiment is found!")
            // A null event, as sent by subscribeEvents, freezes nothing.
            event?.let { eventController.freezeEvent(it) }

            // Buffered events are flushed before sending stops. The provider is detached so later
            // events bypass matching until reset or startActivity reinstalls it.
            reportService.sendBufferedEvents()
            eventController.stopReportSending()
            eventController.setEventProvider(null)
            suitableExperimentsService.setSuitableExperiments(experiments)
            // The onReady that start() would send on timeout is delivered early when a match
            // pre-empts the primary timer.
            if (taskService.primaryTimer.isRunning()) {
                taskService.primaryTimer.cancel()
                listener?.onReady()
            }
            listener?.onSuitable()

            // The offer must arrive before this timer fires; OfferCallback checks isRunning to
            // tell a timely offer from a late one.
            taskService.secondaryTimer.start {
                involvedExperimentsService.loadState()?.let {
                    suitableExperimentsService.removeSuitableExperiments(listOf(it.id))
                    Logger.info("[A/B-Test Module] Involved experiment [${it.id}] was cancelled.\n\tReason: time is over")
                }
                reset()
            }
            abTestConfigService.receiveAbBackendOffers()
        }
    }

    /**
     * Rebuilds the audience used for matching; without initResponse only device, country and level
     * data are filled in.
     */
    fun sendInitRequest(initResponse: InitResponse? = null) {
        if (finished) return

        val user = UserSnapshot(
            userService.getUserLevel(),
            0L,
            peopleService.getParameters(true),
            null
        )

        val screenInches = projectService.getDeviceResolution().screenInches
        val language = projectService.getDeviceConstants().language
        val audience = AudienceState(
            screenInches,
            remoteConfigService.getConfigProperties()?.country,
            language,
            null,
            userService.getUserLevel(),
            user
        )

        audience.apply {
            if(initResponse != null) {
                firstSeenTime = initResponse.firstSeenTime
                isPaying = initResponse.isPayer
                lastSeenTime = initResponse.lastEventTime
                sessionCount = initResponse.sessions
                purchaseCount = initResponse.paymentsCount
                purchaseAmount = initResponse.paymentsSum
                levelCount = initResponse.levels
                averageSession = initResponse.averagePlaytime
                retentionDays = initResponse.retention
                installTime = initResponse.createdAt
                updateTime = initResponse.serverTime
                // hasPurchases is only ever set to true here, never back to false.
                if(purchaseCount != null && purchaseCount!! > 0) hasPurchases = true
                // Whole days since the last event, rounded down: a last event 36 hours ago gives
                // 1.5, stored as 1.
                lastSeenTime?.let {
                    // 8.64E7 ms is one day
                    daysSinceLastEvent = floor( (System.currentTimeMillis()-it).toDouble() / 8.64E7 ).toLong()
                }
            }
        }
        // Matches from the previous audience are dropped before the new one is set.
        suitableExperimentsService.clearExperiments()
        suitableExperimentsService.setConfig(audience)
    }

    override fun startActivity() {
        inForeground = true
        // While an experiment is involved the provider is left as it is.
        if (involvedExperimentsService.hasState()) return
        // Reinstalls the provider that stopActivity removed, only when none is set, so an existing
        // one is not replaced.
        if (eventController.getEventProvider() == null) {
            eventController.setEventProvider{ eventObject ->
                handleEvent(eventObject)
            }
        }
    }

    override fun stopActivity() {
        inForeground = false
        // A running secondary timer means a match is pending or active. It is cancelled and the
        // pause is undone the way reset does it, and every suitable experiment is dropped.
        if (taskService.secondaryTimer.isRunning()) {
            taskService.secondaryTimer.cancel()
            eventController.clearFreezedEvent()
            eventController.startReportSending()
            reportService.sendBufferedEvents()
            userConfigService.clearConfig()
            suitableExperimentsService.removeSuitableExperiments(suitableExperimentsService.getSuitableExperiments())
            // Only a match still waiting for an offer, with no involved state yet, is reported to
            // the listener as refused.
            if (involvedExperimentsService.getState() == null) {
                listener?.let {
                    val error = Exception("[A/B-Test Module] Offer refused, because application enter background")
                    it.onCompleted(error)
                }
            }
            involvedExperimentsService.clearState()
        }
        // Detached in every case, so no events are matched while in background.
        eventController.setEventProvider(null)
    }
}
