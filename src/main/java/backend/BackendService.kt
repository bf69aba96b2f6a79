/*
 * Calls to the backend. Each takes the app id and a BackendMessage holding the JSON body and
 * identifier headers, and returns a typed result; sendReport also takes the report's uuid. Every
 * call returns its result directly rather than through a callback.
 */
package backend

import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.backend.BackendConfig
import messaging.PushCategoriesConfig
import remote.Bound
import remote.SendResult

interface BackendService {
    fun requestOffer(appId: String, message: BackendMessage): OfferResult
    fun requestExperiments(appId: String, message: BackendMessage): ExperimentsResult
    fun requestConfig(appId: String, message: BackendMessage): BackendConfig
    fun requestIdentification(appId: String, message: BackendMessage): Bound
    fun sendReport(appId: String, message: BackendMessage, reportUuid: String): SendResult
    fun requestMessagingConfig(appId: String, message: BackendMessage): PushCategoriesConfig
    fun verifyPayment(appId: String, message: BackendMessage): DTDVerifyResponse
}
