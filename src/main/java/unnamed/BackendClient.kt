/*
 * Sends each backend call as a POST to a gateway path, with the app id as a query parameter and a
 * body built by the injected ContentFactory from the message JSON and identifiers. The call runs
 * synchronously through `send()`, and the `Response` variant it returns is mapped to that
 * endpoint's own result type. Offer, experiment, config and identification bodies are parsed by
 * the injected parser. Messaging config and payment verification bodies are parsed inline with
 * org.json. The class keeps no state of its own, and the base address is worked out again on every
 * call from a system property.
 */
package unnamed

import com.eltenix.analytics.external.anticheat.DTDReceiptStatus
import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.backend.BackendConfig
import com.eltenix.analytics.internal.backend.ConfigErr
import com.eltenix.analytics.internal.backend.ConfigNoConnection
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.network.INetwork
import com.eltenix.analytics.internal.network.Response

import remote.Bound
import backend.AbTestStarterContract
import backend.ExperimentManagerContract
import remote.SendResult
import backend.IdentificationFailed
import backend.IdentificationDoNotRetry
import backend.BackendService
import backend.BackendResponseParser
import backend.OfferFailed
import backend.ExperimentsFailed
import backend.ExperimentsNoConnection
import backend.ExperimentsResult
import backend.OfferNoConnection
import backend.OfferResult
import backend.BackendMessage

import messaging.PushButton
import messaging.PushCategoriesConfig
import messaging.PushCategory

import org.json.JSONArray
import org.json.JSONObject

class BackendClient(
        val network: INetwork,
        val contentFactory: ContentFactory,
        val jsonParser: BackendResponseParser
) : BackendService {

    override fun requestOffer(appId: String, message: BackendMessage): OfferResult {
        // Every request method builds its URL and body the same way: base URL plus a fixed path,
        // the `appId` query parameter, and content from `contentFactory`.
        val request = network.post(getBaseUrl() + "/v2/remoteconfig/offer").apply {
            setQueryParam("appId", appId)
            setContent(contentFactory.createContent(message.json, message.identifiers))
        }.build()

        // Data-read errors, a null connection and HTTP errors all count as no connection here. Any
        // other variant, such as `DoNotRetryIdentification`, falls to `OfferFailed`.
        return when (val response = request.send()) {
            is Response.ResponseResult -> jsonParser.parseOffer(response.result)
            is Response.ResponseDataReadError -> OfferNoConnection
            is Response.ResponseConnectionNull -> OfferNoConnection
            is Response.ResponseError -> {
                // The HTTP status code and message are logged before the error is reduced to a
                // no-connection result.
                Logger.error("${response.responseCode} ${response.responseMessage}", null)
                OfferNoConnection
            }
            else -> OfferFailed
        }
    }

    override fun requestExperiments(appId: String, message: BackendMessage): ExperimentsResult {
        val request = network.post(getBaseUrl() + "/v2/remoteconfig/experiments").apply {
            setQueryParam("appId", appId)
            setContent(contentFactory.createContent(message.json, message.identifiers))
        }.build()

        // Unlike offer and config requests, `DoNotRetryIdentification` here counts as no
        // connection rather than falling through to the failure branch.
        return when (val response = request.send()) {
            is Response.ResponseResult -> jsonParser.parseExperiments(response.result)
            is Response.DoNotRetryIdentification -> ExperimentsNoConnection
            is Response.ResponseDataReadError -> ExperimentsNoConnection
            is Response.ResponseConnectionNull -> ExperimentsNoConnection
            is Response.ResponseError -> {
                Logger.error("${response.responseCode} ${response.responseMessage}", null)
                ExperimentsNoConnection
            }
            else -> ExperimentsFailed
        }
    }

    override fun requestConfig(appId: String, message: BackendMessage): BackendConfig {
        val request = network.post(getBaseUrl() + "/v2/analytics/config").apply {
            setQueryParam("appId", appId)
            setContent(contentFactory.createContent(message.json, message.identifiers))
        }.build()

        // Same mapping as offers: transport and HTTP errors become `ConfigNoConnection`, and any
        // other unsuccessful variant becomes `ConfigErr`.
        return when (val response = request.send()) {
            is Response.ResponseResult -> jsonParser.parseConfig(response.result)
            is Response.ResponseDataReadError -> ConfigNoConnection
            is Response.ResponseConnectionNull -> ConfigNoConnection
            is Response.ResponseError -> {
                Logger.error("${response.responseCode} ${response.responseMessage}", null)
                ConfigNoConnection
            }
            else -> ConfigErr
        }
    }

    override fun requestIdentification(appId: String, message: BackendMessage): Bound {
        val request = network.post(getBaseUrl() + "/v2/analytics/identification").apply {
            setQueryParam("appId", appId)
            setContent(contentFactory.createContent(message.json, message.identifiers))
        }.build()

        // A null connection is not matched here, so it ends in `IdentificationFailed`. An HTTP
        // error passes its code and message into `ExperimentManagerContract` instead of being
        // logged.
        return when (val response = request.send()) {
            is Response.ResponseResult -> jsonParser.parseIdentification(response.result)
            is Response.DoNotRetryIdentification -> IdentificationDoNotRetry
            is Response.ResponseDataReadError -> AbTestStarterContract
            is Response.ResponseError -> ExperimentManagerContract(response.responseCode, response.responseMessage)
            else -> IdentificationFailed
        }
    }

    override fun sendReport(appId: String, message: BackendMessage, reportUuid: String): SendResult {
        val request = network.post(getBaseUrl() + "/v2/analytics/report").apply {
            setQueryParam("appId", appId)
            setContent(contentFactory.createContent(message.json, message.identifiers))
            // The report UUID is attached to the request and used again in both failure log lines,
            // so one report can be traced across them.
            setRequestIdentifier(reportUuid)
        }.build()

        // Any response other than a result maps to `NetworkStopped`; only HTTP and data-read
        // errors are logged. For an HTTP error, `failedPackage` is logged before the status line.
        return when (val response = request.send()) {
            is Response.ResponseResult -> SendResult.SendSuccess
            is Response.ResponseError -> {
                Logger.error(response.failedPackage)
                Logger.error("Failed to send Report [${reportUuid}] with status code: ${response.responseCode} ${response.responseMessage}", null)
                SendResult.NetworkStopped
            }
            is Response.ResponseDataReadError -> {
                Logger.error("Report [${reportUuid}] submission failed: ${response.message}")
                SendResult.NetworkStopped
            }
            else -> SendResult.NetworkStopped
        }
    }

    override fun requestMessagingConfig(appId: String, message: BackendMessage): PushCategoriesConfig {
        val request = network.post(getBaseUrl() + "/v2/messaging/config").apply {
            setQueryParam("appId", appId)
            setContent(contentFactory.createContent(message.json, message.identifiers))
        }.build()

        return when (val response = request.send()) {
            is Response.ResponseResult -> {
                val config = PushCategoriesConfig()
                // The body must hold a `pushCategories` object with `version` and `categories`.
                // The throwing getters raise a `JSONException` from this method when a key is
                // absent.
                val rootObject = JSONObject(response.result).getJSONObject("pushCategories")
                val maxVersion = rootObject.getLong("version")
                val jsonCategories: JSONArray = rootObject.getJSONArray("categories")
                for (i in 0 until jsonCategories.length()) {
                    val jsonCategory = jsonCategories.getJSONObject(i)
                    val categoryId = jsonCategory.getString("id")
                    val jsonButtons: JSONArray = jsonCategory.getJSONArray("buttons")
                    val buttons = mutableListOf<PushButton>()
                    for (j in 0 until jsonButtons.length()) {
                        // Each button entry is cast directly, so a non-object element in `buttons`
                        // throws instead of being skipped.
                        val jsonButton = jsonButtons.get(j) as JSONObject
                        val id = jsonButton.getString("id")
                        val activationMode = jsonButton.getString("activationMode")
                        val text = jsonButton.getString("text")
                        buttons.add(PushButton(id, activationMode, text))
                    }
                    // Categories are appended in array order, each with its buttons in their own
                    // array order.
                    config.categories.add(PushCategory(categoryId, buttons))
                }
                config
            }
            else -> PushCategoriesConfig()
        }
    }

    override fun verifyPayment(appId: String, message: BackendMessage): DTDVerifyResponse {
        val request = network.post(getBaseUrl() + "/v2/verify/payment").apply {
            setQueryParam("appId", appId)
            setContent(contentFactory.createContent(message.json, message.identifiers))
        }.build()
        // The try covers both sending and parsing, so a missing `status` key or malformed JSON
        // also ends as `ReceiptInternalError`.
        return try {
            when (val response = request.send()) {
                is Response.ResponseResult -> {
                    val jsonResponse = JSONObject(response.result)
                    val status: Long = jsonResponse.getLong("status")
                    // This local shadows the `message` parameter. `isNull` is true both for an
                    // absent key and for JSON null, and either case gives an empty string.
                    val message: String = if (jsonResponse.isNull("verificationResult")) {
                        ""
                    } else {
                        jsonResponse.getString("verificationResult")
                    }
                    val dtdVerifyResponse = DTDVerifyResponse(
                            when (status) {
                                0L -> DTDReceiptStatus.ReceiptValid
                                1L -> DTDReceiptStatus.ReceiptNotValid
                                else -> DTDReceiptStatus.ReceiptServerError
                            }, message
                    )
                    Logger.info("[Backend Module] Receipt verification result: \n\t$dtdVerifyResponse", null)
                    dtdVerifyResponse
                }
                is Response.ResponseError -> {
                    Logger.error("[Backend Module] Failed to send receipt, status code: ${response.responseCode}", null)
                    // An HTTP error is reported as a server error. Every other non-result variant
                    // below is reported as an internal error.
                    DTDVerifyResponse(DTDReceiptStatus.ReceiptServerError, null)
                }
                else -> {
                    Logger.error("[Backend Module] Failed to send receipt")
                    DTDVerifyResponse(DTDReceiptStatus.ReceiptInternalError, null)
                }
            }
        } catch (e: Exception) {
            Logger.error("[Backend Module] Can't build request for verification of receipt. Error:", e)
            DTDVerifyResponse(DTDReceiptStatus.ReceiptInternalError, null)
        }
    }

    /**
     * Returns the gateway address; empty overrides keep the default one.
     */
    fun getBaseUrl(): String {
        var url = "https://statgw.analytics.example"
        // A missing or empty `eltenix.backend.url` property keeps the default address. Any
        // non-empty value replaces it whole.
        val customUrl = System.getProperty("eltenix.backend.url") ?: ""
        if (customUrl.isNotEmpty()) {
            url = customUrl
        }
        val urlSuffix = ""
        if (urlSuffix.isNotEmpty()) {
            url += urlSuffix
        }
        return url
    }
}
