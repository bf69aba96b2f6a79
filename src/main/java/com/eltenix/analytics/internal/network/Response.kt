package com.eltenix.analytics.internal.network

sealed class Response {
    /** A 2xx answer and its body. */
    data class ResponseResult(val result: String) : Response()
    data class ResponseError(val responseCode: Int, val responseMessage: String, val failedPackage: String) : Response()
    data class ResponseDataReadError(val message: String) : Response()
    /** No connection could be made. */
    object ResponseConnectionNull : Response()
    /** HTTP 403. */
    object DoNotRetryIdentification : Response()
}
