/*
 * Sends the backend requests for the SDK config, backend user data, messaging config and A/B-test
 * config and offers, and passes the results to callbacks the owner sets. Each asynchronous method
 * takes the key, identifiers and versions before it queues its backend call. Results for the SDK
 * config, user data and offers then go back to the incoming queue before state is touched or a
 * handler runs. requestMessagingConfig instead blocks and returns the backend's answer to its
 * caller.
 */
package com.eltenix.analytics.internal.services

import app.analytics.SuitableExperiments
import app.config.InitResponse
import app.config.Offer
import backend.ExperimentsSuccess
import backend.IdentificationDoNotRetry
import backend.IdentificationSuccess
import backend.OfferSuccess
import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.backend.EMPTY_CONFIG_VERSION
import com.eltenix.analytics.internal.backend.EMPTY_EXCLUDE_VERSION
import com.eltenix.analytics.internal.backend.IBackend
import com.eltenix.analytics.internal.backend.Versions
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IAbTestManager
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.queue.QueueManager
import config.RemoteConfig
import messaging.MessagingConfig
import messaging.MessagingRequest

/**
 * Backend requests for the SDK config, the backend user data and the A/B-test config and offers.
 * State is read on the calling (incoming) queue; the requests run on the network queue.
 */
internal class ConfigService(
    private val stateManager: IStateManager,
    private val abTestManager: IAbTestManager,
    private val backend: IBackend,
) : IAbTestConfigService, IAnalyticsConfigService {
    /**
     * configUpdate and offerNoConnection are called on the network queue, unlike the other
     * handlers, which run on the incoming queue.
     */
    override var configUpdate: ((RemoteConfig) -> Unit)? = null
    override var onBackendUserDataUpdate: ((InitResponse) -> Unit)? = null
    override var offerUpdate: ((List<Offer>, SuitableExperiments) -> Unit)? = null
    override var offerNoConnection: ((SuitableExperiments) -> Unit)? = null
    override var offerUserChanged: ((SuitableExperiments) -> Unit)? = null
    override var onEltenixIdReceived: ((Long?) -> Unit)? = null

    private var onSdkConfigUpdate: ((ConfigEntry) -> Unit)? = null
    /**
     * Counts this instance's identification requests; the first call sends 1.
     */
    private var identificationAttempt = 0L

    override fun setOnSdkConfigUpdate(handler: (ConfigEntry) -> Unit) {
        onSdkConfigUpdate = handler
    }

    /**
     * The default is EMPTY_CONFIG_VERSION; only receiveABConfig passes the stored A/B config
     * version.
     */
    private fun versions(configVersion: Long = EMPTY_CONFIG_VERSION): Versions {
        val appData = stateManager.applicationData
        val configuration = stateManager.activeProject.configuration
        return Versions(
            appData.sdkVersionName,
            appData.sdkVersionCode,
            appData.appVersion ?: "",
            appData.codeVersion.toString(),
            configuration.exclude?.version ?: EMPTY_EXCLUDE_VERSION,
            configuration.sbsConfigVersion,
            configVersion,
        )
    }

    override fun requestSdkConfig() {
        val key = stateManager.activeProject.applicationKey
        // getIdentifiers returns a new object, so the network task keeps the values of this moment
        // even if state changes later.
        val identifiers = stateManager.getIdentifiers(stateManager.activeUser)
        val versions = versions()
        // Only the values captured above enter the network task; state is touched again only
        // inside runIncoming.
        QueueManager.runNetwork {
            when (val config = backend.requestConfig(key, identifiers, versions)) {
                is ConfigEntry -> QueueManager.runIncoming {
                    // The backend sends exclude only when its version changed, so keep the stored one.
                    if (config.exclude == null) {
                        // The exclude is filled in before the handler sees the entry, so the
                        // handler always gets an exclude when one is stored.
                        config.exclude = stateManager.activeProject.configuration.exclude
                    }
                    Logger.debug("The SDK config is received")
                    // With no handler set, the received config is dropped.
                    onSdkConfigUpdate?.invoke(config)
                }
                else -> Logger.warning("The SDK config is not received, the stored one is used")
            }
        }
    }

    override fun requestBackendUserData() {
        val key = stateManager.activeProject.applicationKey
        val identifiers = stateManager.getIdentifiers(stateManager.activeUser)
        // Incremented before the task is queued, so each request keeps its own number. For
        // example, a third call sends 3 even while earlier calls are still pending.
        val attempt = ++identificationAttempt
        QueueManager.runNetwork {
            when (val result = backend.requestBackendUserData(key, attempt, identifiers)) {
                is IdentificationSuccess -> QueueManager.runIncoming {
                    // The ids are stored first, so handlers that call getEltenixId or
                    // getIdentifiers already see the new values.
                    stateManager.updateBackendIds(
                        result.eltenixId,
                        result.crossPlatformEltenixId,
                        result.eltenixIdTimestamp
                    )
                    onBackendUserDataUpdate?.invoke(result.userData)
                    onEltenixIdReceived?.invoke(result.eltenixId)
                }
                is IdentificationDoNotRetry -> Logger.warning("The identification is refused")
                else -> Logger.warning("The backend user data is not received")
            }
        }
    }

    /**
     * Returns what updateBackendIds last stored, or the value already in the stored row.
     */
    override fun getEltenixId(): Long? = stateManager.activeDeviceIdentifiers.eltenixId

    /**
     * Runs the backend call on the calling thread, without the queues.
     */
    override fun requestMessagingConfig(categoriesVersion: Long): MessagingConfig {
        val appData = stateManager.applicationData
        val request = MessagingRequest(
            appData.sdkVersionName,
            appData.sdkVersionCode,
            appData.appVersion ?: "",
            categoriesVersion,
            stateManager.deviceConstants.language,
        )
        return backend.requestMessagingConfig(
            stateManager.activeProject.applicationKey,
            stateManager.getIdentifiers(stateManager.activeUser),
            request
        )
    }

    override fun receiveABConfig() {
        val key = stateManager.activeProject.applicationKey
        val identifiers = stateManager.getIdentifiers(stateManager.activeUser)
        // Sends the stored A/B config version in place of the default.
        val versions = versions(abTestManager.configVersion)
        QueueManager.runNetwork {
            when (val result = backend.requestAbTestConfig(key, identifiers, versions)) {
                is ExperimentsSuccess -> configUpdate?.invoke(result.remoteConfig)
                else -> Logger.warning("[A/B-Test Module] The remote config is not received")
            }
        }
    }

    override fun receiveAbBackendOffers() {
        // Wrapped once, and the same object goes to whichever offer callback runs.
        val suitable = SuitableExperiments(abTestManager.getSuitableExperiments())
        // The user is remembered for a check after the answer. If activateUser switches users
        // while the request is pending, the answer goes to offerUserChanged.
        val user = stateManager.activeUser
        val key = stateManager.activeProject.applicationKey
        val identifiers = stateManager.getIdentifiers(user)
        QueueManager.runNetwork {
            // Any result other than OfferSuccess ends in offerNoConnection, not only a missing
            // connection.
            when (val result = backend.requestAbTestOffer(key, identifiers, suitable)) {
                is OfferSuccess -> QueueManager.runIncoming {
                    // The answer belongs to the user it was asked for.
                    if (stateManager.activeUser.idKey != user.idKey) offerUserChanged?.invoke(suitable)
                    else offerUpdate?.invoke(result.offers, suitable)
                }
                else -> offerNoConnection?.invoke(suitable)
            }
        }
    }
}
