/*
 * Core is a process-wide singleton that starts the SDK and connects its subsystems. initialize
 * marks the SDK as initialized right away, then queues the real setup on QueueManager's incoming
 * queue. That setup validates the key and configuration and builds storages, managers and one
 * shared services instance. It optionally builds an A/B test controller, then analytics logic with
 * its handlers, and reconciles the stored tracking flag with the configured one. The proxies and
 * analyticsObserver exist from first access to Core, but receive their logic objects only at the
 * end of the queued block.
 */
package com.eltenix.analytics.internal.core

import android.content.Context

import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.external.DTDTrackingStatus
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.AbTestManager
import com.eltenix.analytics.internal.managers.CoreManager
import com.eltenix.analytics.internal.managers.DeviceManager
import com.eltenix.analytics.internal.managers.EventController
import com.eltenix.analytics.internal.managers.StateManager
import com.eltenix.analytics.internal.migrator.Migration
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.ValidatorRules

import app.listener.AbConfigListener
import app.abtest.ABTestController
import app.abtest.AbTestProxyBase
import app.abtest.AbTestProxy
import abtest.ConfigUpdateHandler
import abtest.BackendUserDataUpdateHandler
import abtest.OfferUpdateHandler
import abtest.OfferNoConnectionHandler
import abtest.OfferUserChangedHandler
import abtest.LevelChangedHandler
import abtest.UsersIdsForDeleteHandler
import abtest.PeopleCardChangedHandler
import abtest.UserChangedHandler
import anticheat.AntiCheatLogic
import messaging.MessagingLogic
import messaging.MessagingProxy
import people.PeopleLogic
import people.PeopleProxy
import analytics.AnalyticsLogic
import analytics.AnalyticsProxy
import analytics.AliveTimerTickHandler
import analytics.CurrencyAccrualTimerTickHandler
import analytics.RequestTimerTickHandler
import analytics.ActivityTimerTickHandler
import analytics.FullStackActionHandler
import analytics.SdkConfigUpdateHandler
import analytics.ReportSendActionHandler
import analytics.ClearedCardHandler
import app.tracking.TrackingStatus
import app.util.ExtraParams
import app.util.Size
import identifiers.IdentifierReceiver
import identifiers.IdentifiersHolder

object Core {
    var analyticsProxy: AnalyticsProxy = AnalyticsProxy()
    var peopleProxy: PeopleProxy  = PeopleProxy()
    var antiCheatLogic: AntiCheatLogic  = AntiCheatLogic()
    var messagingProxy: MessagingProxy  = MessagingProxy()
    val analyticsObserver = IdentifiersHolder()
    val abTestProxy: AbTestProxyBase = AbTestProxy()
    /**
     * Passed unchanged to ServicesFactory.getInstance together with abTestDefaultParamsCache when
     * the shared services instance is built.
     */
    val abTestInitialData: Size = Size(0.0, 10.0)
    var abTestDefaultParamsCache = ExtraParams()
    /**
     * Guards initialize against a second call; it is set before the queued setup runs, so even a
     * call whose key later fails validation blocks every later call.
     */
    var isInitialized: Boolean = false

    /**
     * Runs on first access to Core, so the version is set before any Logger call made through this
     * object.
     */
    init {
        Logger.sdkVersion = "2.1.5"
    }

    fun initialize(appKey: String, analyticsConfiguration: DTDAnalyticsConfiguration, context: Context, abConfigListener: AbConfigListener? = null) {
        // A repeated call only logs an error and returns; it doesn't queue a second setup or apply
        // the new configuration.
        if (isInitialized) {
            Logger.error("In the Initialize method an error has occurred: SDK is already initialized", null)
            return
        }
        isInitialized = true
        // Everything inside runs later on the incoming queue, so initialize returns before any
        // logic object is built or attached to a proxy.
        QueueManager.runIncoming {
            // Unknown leaves the current Logger level untouched instead of overwriting it.
            if (analyticsConfiguration.logLevel != DTDLogLevel.Unknown) {
                Logger.logLevel = analyticsConfiguration.logLevel
            }
            // The application context is used for every component, so no Activity passed in by the
            // caller is held by the SDK.
            val applicationContext = context.applicationContext
            val validKey = ValidatorRules.validateInitializeKey(appKey)
            val configuration = ValidatorRules.validateInitialize(analyticsConfiguration)
            // When validateInitializeKey returns null, the whole setup is skipped and the proxies
            // keep their unset logic, while isInitialized stays true.
            if (validKey != null) {
                val factory = CoreFactory(applicationContext)
                val deviceManager = DeviceManager(factory.platform, factory.identifiersStorage, factory.elteNixUuidStorage, factory.toolsStorage)
                val coreManager = CoreManager(validKey, factory.projectStorage, factory.userStorage)
                val migration = Migration(validKey, factory, applicationContext)
                val stateManager = StateManager(deviceManager, coreManager, configuration.userId, migration)
                val abTestManager = AbTestManager()
                val eventController = EventController()
                // This one instance is shared by the A/B test controller and by the analytics,
                // people, anti-cheat and messaging logic built below.
                val instance = ServicesFactory.getInstance(stateManager, factory, abTestManager, eventController, abTestInitialData, abTestDefaultParamsCache)
                // The A/B test controller is only built and attached when a listener was supplied.
                if (abConfigListener != null) {
                    val abTest = ABTestController(instance, eventController)
                    abTestProxy.attach(abTest, factory.lifeCycle)
                    abTest.listener = abConfigListener
                    abTest.userService.turnOnIdsRequest()
                    // All handlers are assigned before updateConfigVersion and start, so callbacks
                    // raised by those calls find them in place.
                    abTest.abTestConfigService.configUpdate = ConfigUpdateHandler(abTest)
                    abTest.abTestConfigService.onBackendUserDataUpdate = BackendUserDataUpdateHandler(abTest)
                    abTest.abTestConfigService.offerUpdate = OfferUpdateHandler(abTest)
                    abTest.abTestConfigService.offerNoConnection = OfferNoConnectionHandler(abTest)
                    abTest.abTestConfigService.offerUserChanged = OfferUserChangedHandler(abTest)
                    abTest.userService.levelIsChanged = LevelChangedHandler(abTest)
                    abTest.userService.usersIdsForDelete = UsersIdsForDeleteHandler(abTest)
                    abTest.peopleService.peopleCardIsChanged = PeopleCardChangedHandler(abTest)
                    abTest.userService.userIsChanged = UserChangedHandler(abTest)
                    abTest.remoteConfigService.updateConfigVersion()
                    abTest.start()
                    val marker = abTest.involvedExperimentsService.loadState()
                    if (marker != null) {
                        abTest.acceptExperiment(marker)
                    } else {
                        abTest.subscribeEvents()
                    }
                }
                val analyticsLogic = AnalyticsLogic(instance, applicationContext)
                // The four timer handlers and the service callbacks all point back to the same
                // analyticsLogic, so their ticks and actions are handled by it.
                analyticsLogic.timers.onAliveTimerTick = AliveTimerTickHandler(analyticsLogic)
                analyticsLogic.timers.onCurrencyAccrualTimerTick = CurrencyAccrualTimerTickHandler(analyticsLogic)
                analyticsLogic.timers.onRequestTimerTick = RequestTimerTickHandler(analyticsLogic)
                analyticsLogic.timers.onActivityTimerTick = ActivityTimerTickHandler(analyticsLogic)
                analyticsLogic.eventService.setOnFullStackAction(FullStackActionHandler(analyticsLogic))
                analyticsLogic.configService.setOnSdkConfigUpdate(SdkConfigUpdateHandler(analyticsLogic))
                analyticsLogic.reportService.onReportSendAction = ReportSendActionHandler(analyticsLogic)
                analyticsLogic.peopleCardService.setOnClearedCard(ClearedCardHandler(analyticsLogic))
                // Reconciles the stored flag with the configuration. For example, stored false
                // with Enable sets it true and queues a TrackingStatus(true) event, while stored
                // true with Disable clears events, reports and resources, stops timers and sets it
                // false. Because the first block only sets true and the second needs Disable, at
                // most one of them runs. Any other combination keeps the stored value.
                val trackingAvailability = configuration.trackingAvailability
                if (!analyticsLogic.trackingSettings.trackingAvailable && trackingAvailability == DTDTrackingStatus.Enable) {
                    analyticsLogic.trackingSettings.trackingAvailable = true
                    analyticsLogic.eventService.addEvent(TrackingStatus(true))
                }
                if (analyticsLogic.trackingSettings.trackingAvailable && trackingAvailability == DTDTrackingStatus.Disable) {
                    analyticsLogic.eventService.removeAllEvents()
                    analyticsLogic.reportService.removeAllReports()
                    analyticsLogic.currencyAccrualService.removeAllResources()
                    analyticsLogic.resourceService.removeAllResources()
                    analyticsLogic.timers.stopTimers()
                    analyticsLogic.trackingSettings.trackingAvailable = false
                }
                // The user is activated and the level set after tracking has been reconciled, so
                // they act on the final tracking state.
                val userId = configuration.userId
                if (userId != null) {
                    analyticsLogic.userService.activateUser(userId)
                }
                val currentLevel = configuration.currentLevel
                if (currentLevel != null) {
                    analyticsLogic.setCurrentLevel(currentLevel.toInt())
                }
                // With tracking off, startTracking is skipped and only a TrackingStatus(false)
                // report is sent through sendFlashEvent.
                if (analyticsLogic.trackingSettings.trackingAvailable) {
                    analyticsLogic.startTracking()
                } else {
                    analyticsLogic.reportService.sendFlashEvent(TrackingStatus(false))
                    Logger.info("SDK not active!\n\tTracking status is Disable!")
                }
                // The proxy is given its logic before the lifecycle listener is registered, so
                // lifecycle callbacks arriving afterwards reach a proxy with logic set.
                analyticsProxy.analyticsLogic = analyticsLogic
                factory.lifeCycle.addLifeCycleListener(analyticsProxy.lifecycleListener)
                // The ready callback is set before the identifier receiver is added, so
                // identifiers that arrive through the receiver find it in place.
                analyticsObserver.readyCallback = analyticsLogic
                analyticsLogic.addIdentifierReceiver(IdentifierReceiver(analyticsObserver))
                // People, anti-cheat and messaging are attached last; until this point their
                // proxies hold no logic.
                val peopleLogic = PeopleLogic(instance)
                peopleProxy.peopleLogic = peopleLogic
                antiCheatLogic.antiCheatService = instance.antiCheatService
                val messagingLogic = MessagingLogic(instance, applicationContext)
                messagingProxy.messagingLogic = messagingLogic
            }
        }
    }
}
