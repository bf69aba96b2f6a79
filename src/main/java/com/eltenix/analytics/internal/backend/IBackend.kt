/*
 * Declares the backend operations callers use with an app ID and identifiers: fetching config,
 * user data, A/B test config and offers, and messaging config, sending analytics reports and
 * verifying receipts. Backend implements it by delegating each call to a Repository.
 */
package com.eltenix.analytics.internal.backend

import app.analytics.SuitableExperiments
import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import remote.AbTestConfig
import remote.AbTestOffer
import remote.Bound
import remote.SendResult
import reports.ReportRecord
import receipts.ReceiptData
import messaging.MessagingConfig
import messaging.MessagingRequest

interface IBackend {
    fun requestConfig(appID: String, sdkIdentifiers: Identifiers, versions: Versions): BackendConfig
    /**
     * The attempt number goes into the request body, not into the identifiers.
     */
    fun requestBackendUserData(appID: String, attempt: Long, identifiers: Identifiers): Bound
    fun requestAbTestConfig(appID: String, sdkIdentifiers: Identifiers, versions: Versions): AbTestConfig
    fun requestAbTestOffer(
        appID: String,
        sdkIdentifiers: Identifiers,
        suitableExperiments: SuitableExperiments
    ): AbTestOffer

    fun sendAnalytic(appID: String, identifiers: Identifiers, report: ReportRecord): SendResult
    fun requestMessagingConfig(
        appID: String,
        identifiers: Identifiers,
        messagingRequestObject: MessagingRequest
    ): MessagingConfig

    fun sendVerifyReceipt(appID: String, receipt: ReceiptData, identifiers: Identifiers): DTDVerifyResponse
}
