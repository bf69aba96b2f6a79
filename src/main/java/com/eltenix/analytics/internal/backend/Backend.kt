/*
 * Turns each backend call into a JSON request body, wraps it with the caller's identifiers in
 * RequestData, and passes it with the app ID to the repository, returning the repository's result
 * unchanged. The only state is the repository given at construction, and no method depends on
 * another having run first. Two builders catch JSONException, log it and send a fallback body
 * instead of failing.
 */
package com.eltenix.analytics.internal.backend

import app.analytics.SuitableExperiments
import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.logger.Logger
import remote.AbTestConfig
import remote.AbTestOffer
import remote.Bound
import remote.Repository
import remote.RequestData
import remote.SendResult
import reports.ReportRecord
import reports.ReportSerializer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import receipts.ReceiptData
import messaging.MessagingConfig
import messaging.MessagingRequest

internal class Backend(val repository: Repository) : IBackend {

    override fun requestConfig(appID: String, sdkIdentifiers: Identifiers, versions: Versions): BackendConfig {
        // The versions JSON is sent as the body as is; requestAbTestConfig builds the same body
        // for a different repository call.
        val data = RequestData(versions.json, sdkIdentifiers)
        return repository.fetchConfig(appID, data)
    }

    override fun requestBackendUserData(appID: String, attempt: Long, identifiers: Identifiers): Bound {
        // The body holds only the attempt count, e.g. attempt 3 gives {"attempt":3}.
        val json = JSONObject().accumulate("attempt", attempt).toString()
        return repository.fetchBackendUserData(
            appID,
            RequestData(json, identifiers)
        )
    }

    override fun requestAbTestConfig(
        appID: String,
        sdkIdentifiers: Identifiers,
        versions: Versions
    ): AbTestConfig {

        val data = RequestData(versions.json, sdkIdentifiers)
        return repository.fetchAbTestConfig(appID, data)
    }

    override fun requestAbTestOffer(
        appID: String,
        sdkIdentifiers: Identifiers,
        suitableExperiments: SuitableExperiments
    ): AbTestOffer {
        val json =
            try {
                val suitableExperimentsArray = JSONArray()
                val suitableExperimentsObject = JSONObject()
                // Each experiment is converted with toLong(), so experiments 5 and 7 give
                // {"suitableExperiments":[5,7]}; an empty collection yields an empty array rather
                // than a missing key.
                for (experiment in suitableExperiments.suitableExperiments) suitableExperimentsArray.put(
                    experiment.toLong()
                )
                suitableExperimentsObject.accumulate("suitableExperiments", suitableExperimentsArray)
                suitableExperimentsObject.toString()
            } catch (e: JSONException) {
                // On failure the request is still made, with an empty JSON object as the body.
                Logger.error("suitableExperiments", e)
                "{}"
            }

        val data = RequestData(json, sdkIdentifiers)

        return repository.fetchAbTestOffer(appID, data)
    }

    override fun sendAnalytic(appID: String, identifiers: Identifiers, report: ReportRecord): SendResult {
        // Packages are serialized in report order into one array.
        val packagesArray = JSONArray()
        for (pack in report.packages) {
            packagesArray.put(ReportSerializer.serialize(pack))
        }
        val packagesObject = JSONObject().accumulate("packages", packagesArray)

        val reportArray = JSONArray()
        reportArray.put(packagesObject)

        // The final shape is {"reports":[{"packages":[...]}]}: a single reports entry holding
        // every package, even when the package list is empty.
        val reportObject = JSONObject().accumulate("reports", reportArray).toString()

        val data = RequestData(reportObject, identifiers)

        // report.uuid goes to the repository separately and is not part of the JSON body.
        return repository.sendAnalytic(appID, data, report.uuid)
    }

    override fun requestMessagingConfig(
        appID: String, identifiers: Identifiers, messagingRequestObject: MessagingRequest
    ): MessagingConfig {
        // The body copies five MessagingRequest fields under keys that match their property names.
        val messagingRequestObjectJson = JSONObject()
        messagingRequestObjectJson.accumulate("sdkVersion", messagingRequestObject.sdkVersion)
        messagingRequestObjectJson.accumulate("sdkCodeVersion", messagingRequestObject.sdkCodeVersion)
        messagingRequestObjectJson.accumulate("appVersion", messagingRequestObject.appVersion)
        messagingRequestObjectJson.accumulate("categoriesVersion", messagingRequestObject.categoriesVersion)
        messagingRequestObjectJson.accumulate("language", messagingRequestObject.language)

        val data = RequestData(messagingRequestObjectJson.toString(), identifiers)
        return repository.fetchMessagingConfig(appID, data)
    }

    override fun sendVerifyReceipt(
        appID: String,
        receipt: ReceiptData,
        identifiers: Identifiers
    ): DTDVerifyResponse {
        val json = try {
            val jsonObject = JSONObject()
            jsonObject.put("platform", receipt.platform)
            jsonObject.put("key", receipt.key)
            jsonObject.put("receipt", receipt.receipt)
            jsonObject.put("sig", receipt.sig)
            jsonObject.toString()
        } catch (e: JSONException) {
            // On failure the logged message is empty and the body sent is an empty string, not an
            // empty JSON object.
            Logger.error("", e)
            ""
        }

        val data = RequestData(json, identifiers)
        return repository.verifyReceipt(appID, data)
    }
}
