/*
 * Thin pass-through over the backend service: every method forwards its arguments to one service
 * call and returns that call's value, with no caching, retry or mapping.
 */
package remote

import backend.BackendService

/**
 * Passes each call to the backend service and returns its result unchanged.
 */
class Repository(private val service: BackendService) {
    fun fetchConfig(appID: String, data: RequestData) = service.requestConfig(appID, data)
    fun fetchBackendUserData(appID: String, data: RequestData) = service.requestIdentification(appID, data)
    fun fetchAbTestConfig(appID: String, data: RequestData) = service.requestExperiments(appID, data)
    fun fetchAbTestOffer(appID: String, data: RequestData) = service.requestOffer(appID, data)
    fun fetchMessagingConfig(appID: String, data: RequestData) = service.requestMessagingConfig(appID, data)
    fun verifyReceipt(appID: String, data: RequestData) = service.verifyPayment(appID, data)
    /**
     * The only call that also takes a report UUID, passed on as is.
     */
    fun sendAnalytic(appID: String, data: RequestData, reportUuid: String) = service.sendReport(appID, data, reportUuid)
}
