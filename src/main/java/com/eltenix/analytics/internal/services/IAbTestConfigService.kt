/*
 * Declares A/B config and offer requests, with callbacks for a new remote config, backend user
 * data, and offers by connection and user state.
 */
package com.eltenix.analytics.internal.services

import app.analytics.SuitableExperiments
import app.config.InitResponse
import app.config.Offer
import config.RemoteConfig

interface IAbTestConfigService {
    var configUpdate: ((RemoteConfig) -> Unit)?
    var onBackendUserDataUpdate: ((InitResponse) -> Unit)?
    var offerUpdate: ((List<Offer>, SuitableExperiments) -> Unit)?
    var offerNoConnection: ((SuitableExperiments) -> Unit)?
    var offerUserChanged: ((SuitableExperiments) -> Unit)?
    fun receiveABConfig()
    fun receiveAbBackendOffers()
}
