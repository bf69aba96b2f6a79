/*
 * Builds the service objects exposed through IServicesFactory and keeps one process-wide factory
 * holding them. Each service is created lazily on first access from the shared state manager, the
 * A/B test manager, the event controller and the storages and backend that coreFactory supplies.
 * The arguments of the first getInstance call fix every dependency for the rest of the process.
 * PUBLICATION mode means concurrent first reads may run an initializer more than once, but only
 * one result is stored and every later read returns that stored value.
 */
package com.eltenix.analytics.internal.core

import abtest.AbTestDataManager
import abtest.AbTestDataSource
import abtest.AbTestExperimentStore
import abtest.AbTestExperiments
import abtest.AbTestFilter
import abtest.AbTestStarter
import abtest.AbTestStateHolder
import abtest.AbTestStateManager
import abtest.Range
import abtest.TimerProvider
import app.util.ExtraParams
import app.util.Size
import com.eltenix.analytics.internal.managers.IAbTestManager
import com.eltenix.analytics.internal.managers.IEventController
import com.eltenix.analytics.internal.managers.StateManager
import com.eltenix.analytics.internal.services.ActivityService
import com.eltenix.analytics.internal.services.AntiCheatService
import com.eltenix.analytics.internal.services.ConfigService
import com.eltenix.analytics.internal.services.CurrencyAccrualService
import com.eltenix.analytics.internal.services.EventsService
import com.eltenix.analytics.internal.services.IAbTestConfigService
import com.eltenix.analytics.internal.services.IActivityService
import com.eltenix.analytics.internal.services.IAnalyticsConfigService
import com.eltenix.analytics.internal.services.IAntiCheatService
import com.eltenix.analytics.internal.services.ICurrencyAccrualService
import com.eltenix.analytics.internal.services.IEventsService
import com.eltenix.analytics.internal.services.ILevelResourceService
import com.eltenix.analytics.internal.services.IPeopleService
import com.eltenix.analytics.internal.services.IProjectService
import com.eltenix.analytics.internal.services.IReportService
import com.eltenix.analytics.internal.services.ISubscriptionService
import com.eltenix.analytics.internal.services.ITimerService
import com.eltenix.analytics.internal.services.IUserService
import com.eltenix.analytics.internal.services.LevelResourceService
import com.eltenix.analytics.internal.services.PeopleService
import com.eltenix.analytics.internal.services.ProjectService
import com.eltenix.analytics.internal.services.ReportService
import com.eltenix.analytics.internal.services.SubscriptionService
import com.eltenix.analytics.internal.services.TimerService
import com.eltenix.analytics.internal.services.UserService
import kotlin.LazyThreadSafetyMode

/**
 * The constructor is private, so getInstance is the only way to obtain a factory, and it always
 * returns the single cached one.
 */
class ServicesFactory private constructor(
    private val stateManager: StateManager,
    private val coreFactory: ICoreFactory,
    private val abTestManager: IAbTestManager,
    private val eventController: IEventController,
    private val abTestInitialData: Size,
    private val abTestDefaultParamsCache: ExtraParams,
) : IServicesFactory {

    /**
     * Kept private and shared, so the A/B test config view and the analytics config view below are
     * one ConfigService object with one shared state.
     */
    private val configService: ConfigService by lazy(LazyThreadSafetyMode.PUBLICATION) {
        ConfigService(
            stateManager,
            abTestManager,
            coreFactory.backend
        )
    }

    /**
     * This delegate and the one below only read configService, so whichever is accessed first
     * triggers the single ConfigService creation.
     */
    override val abTestConfigService: IAbTestConfigService by lazy(LazyThreadSafetyMode.PUBLICATION) { configService }

    override val analyticsConfigService: IAnalyticsConfigService by lazy(LazyThreadSafetyMode.PUBLICATION) {
        configService
    }

    override val activityService: IActivityService by lazy(LazyThreadSafetyMode.PUBLICATION) {
        ActivityService(
            stateManager,
            coreFactory.userStorage
        )
    }

    /**
     * coreFactory's storages are read only when this lazy block first runs, not when the factory
     * is constructed.
     */
    override val abTestRemoteConfigService: AbTestDataSource by lazy(LazyThreadSafetyMode.PUBLICATION) {
        AbTestDataManager(
            stateManager,
            abTestManager,
            coreFactory.abTestStorage,
            coreFactory.abTestExperimentsStorage,
            coreFactory.abTestExperimentsStateStorage
        )
    }

    override val currencyAccrualService: ICurrencyAccrualService by lazy(LazyThreadSafetyMode.PUBLICATION) {
        CurrencyAccrualService(
            stateManager,
            coreFactory.currencyAccrualResourcesStorage
        )
    }

    /**
     * This service and reportService both receive eventController and coreFactory.eventStorage.
     */
    override val eventsService: IEventsService by lazy(LazyThreadSafetyMode.PUBLICATION) {
        EventsService(
            stateManager,
            eventController,
            coreFactory.eventStorage
        )
    }

    override val levelResourceService: ILevelResourceService by lazy(LazyThreadSafetyMode.PUBLICATION) {
        LevelResourceService(
            stateManager,
            coreFactory.levelResourceStorage
        )
    }

    override val peopleService: IPeopleService by lazy(LazyThreadSafetyMode.PUBLICATION) {
        PeopleService(
            stateManager,
            coreFactory.peopleCardStorage
        )
    }

    override val projectService: IProjectService by lazy(LazyThreadSafetyMode.PUBLICATION) {
        ProjectService(
            stateManager,
            coreFactory.projectStorage,
            coreFactory.paymentMarkStorage
        )
    }

    /**
     * Besides the report storage, it is handed the event storage and the backend, so creating it
     * also reads those coreFactory properties.
     */
    override val reportService: IReportService by lazy(LazyThreadSafetyMode.PUBLICATION) {
        ReportService(
            stateManager,
            eventController,
            coreFactory.reportStorage,
            coreFactory.eventStorage,
            coreFactory.backend
        )
    }

    override val subscriptionService: ISubscriptionService by lazy(LazyThreadSafetyMode.PUBLICATION) {
        SubscriptionService(
            stateManager,
            coreFactory.subscriptionRepository
        )
    }

    /**
     * stateManager is the only input, so creation reads nothing from coreFactory.
     */
    override val timerService: ITimerService by lazy(LazyThreadSafetyMode.PUBLICATION) { TimerService(stateManager) }

    override val userService: IUserService by lazy(LazyThreadSafetyMode.PUBLICATION) {
        UserService(
            stateManager,
            coreFactory.userStorage,
            coreFactory.tutorialMarkStorage
        )
    }

    override val antiCheatService: IAntiCheatService by lazy(LazyThreadSafetyMode.PUBLICATION) {
        AntiCheatService(
            stateManager,
            coreFactory.projectStorage,
            coreFactory.backend
        )
    }

    /**
     * It shares coreFactory.abTestExperimentsStateStorage with the data manager, the experiment
     * store and the A/B starter.
     */
    override val involvedExperimentsService: AbTestStateHolder by lazy(LazyThreadSafetyMode.PUBLICATION) {
        AbTestStateManager(
            stateManager,
            coreFactory.abTestExperimentsStateStorage
        )
    }

    /**
     * abTestInitialData is captured at construction, so the width and height passed here, in that
     * order, are those from the first getInstance call, even if a later call supplies a different
     * Size.
     */
    override val taskService: TimerProvider by lazy(LazyThreadSafetyMode.PUBLICATION) {
        Range(
            abTestInitialData.width,
            abTestInitialData.height
        )
    }

    /**
     * It gets both experiment storages plus stateManager and abTestManager, in the order its
     * constructor lists them.
     */
    override val suitableExperimentsService: AbTestExperimentStore by
        lazy(LazyThreadSafetyMode.PUBLICATION) {
            AbTestExperiments(
                coreFactory.abTestExperimentsStorage,
                coreFactory.abTestExperimentsStateStorage,
                stateManager,
                abTestManager
            )
        }

    /**
     * abTestDefaultParamsCache comes from the first getInstance call, so later calls cannot change
     * the default parameters this object receives.
     */
    override val userConfigService: AbTestFilter by lazy(LazyThreadSafetyMode.PUBLICATION) {
        AbTestStarter(
            stateManager,
            abTestManager,
            coreFactory.abTestExperimentsStorage,
            abTestDefaultParamsCache
        )
    }

    companion object {
        /**
         * It holds the one factory. The shown code sets it once and never clears it.
         */
        private var instance: ServicesFactory? = null

        @Synchronized
        fun getInstance(
            stateManager: StateManager,
            coreFactory: ICoreFactory,
            abTestManager: IAbTestManager,
            eventController: IEventController,
            abTestInitialData: Size,
            abTestDefaultParamsCache: ExtraParams
        ): ServicesFactory {
            // Only the first call constructs. For example, a second call with a different
            // stateManager still returns the factory built with the first one, and its arguments
            // are ignored.
            if (instance == null) instance = ServicesFactory(
                stateManager,
                coreFactory,
                abTestManager,
                eventController,
                abTestInitialData,
                abTestDefaultParamsCache
            )
            // The assertion cannot fail here, because under the lock instance was either already
            // set or assigned just above.
            return instance!!
        }
    }

}
