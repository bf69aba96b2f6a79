/*
 * Supplies every service behind the analytics, A/B-test and anti-cheat logic, one property each.
 * AnalyticsLogic copies eleven of them into its own fields when it is constructed, so whatever
 * this factory returns at that moment is what it keeps using. antiCheatService has the type that
 * AntiCheatLogic.antiCheatService takes. Five A/B-test services are typed by abtest interfaces;
 * the rest, abTestConfigService included, are typed by the internal services interfaces.
 */
package com.eltenix.analytics.internal.core

import abtest.AbTestDataSource
import abtest.AbTestExperimentStore
import abtest.AbTestFilter
import abtest.AbTestStateHolder
import abtest.TimerProvider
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

interface IServicesFactory {
    val abTestConfigService: IAbTestConfigService
    val analyticsConfigService: IAnalyticsConfigService
    val activityService: IActivityService
    val abTestRemoteConfigService: AbTestDataSource
    val currencyAccrualService: ICurrencyAccrualService
    val eventsService: IEventsService
    val levelResourceService: ILevelResourceService
    val peopleService: IPeopleService
    val projectService: IProjectService
    val reportService: IReportService
    val subscriptionService: ISubscriptionService
    val timerService: ITimerService
    val userService: IUserService
    val antiCheatService: IAntiCheatService
    val involvedExperimentsService: AbTestStateHolder
    val taskService: TimerProvider
    val suitableExperimentsService: AbTestExperimentStore
    val userConfigService: AbTestFilter
}
