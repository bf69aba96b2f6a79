/*
 * Sends a POST with HttpURLConnection and maps the outcome to a Response. A 2xx code gives
 * ResponseResult with the UTF-8 body, 403 gives DoNotRetryIdentification and any other code gives
 * ResponseError. The first try covers connecting, writing and reading the status, and the second
 * reads the answer and always disconnects.
 */
package com.eltenix.analytics.internal.network

import com.eltenix.analytics.internal.logger.Logger
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * One blocking POST. Failing before the answer gives ResponseConnectionNull, failing while
 * reading the body ResponseDataReadError.
 */
class Request(val url: String, private val content: IRequestContent?, private val requestId: String?) {

    fun send(): Response {
        val connection: HttpURLConnection
        val code: Int
        try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.doOutput = true
            content?.let {
                connection.setRequestProperty("Content-Type", it.contentType)
                for ((name, value) in it.headers) connection.setRequestProperty(name, value)
            }
            requestId?.let { connection.setRequestProperty("X-Request-Id", it) }
            // An empty body is written when there is no content. Headers must be set before this
            // line, because writing opens the connection.
            connection.outputStream.use { it.write(content?.body() ?: ByteArray(0)) }
            // Reading the code completes the exchange. A timeout (15 s connect, 30 s read) ends up
            // here as an IOException.
            code = connection.responseCode
        } catch (e: IOException) {
            Logger.warning("POST $url failed: ${e.message}")
            return Response.ResponseConnectionNull
        }
        try {
            return when {
                code in 200..299 -> try {
                    Response.ResponseResult(connection.inputStream.use { String(it.readBytes(), Charsets.UTF_8) })
                } catch (e: IOException) {
                    Response.ResponseDataReadError(e.message ?: "")
                }
                code == 403 -> Response.DoNotRetryIdentification
                else -> Response.ResponseError(
                    code,
                    connection.responseMessage ?: "",
                    "POST $url" + (requestId?.let { " [$it]" } ?: "")
                )
            }
        } finally {
            connection.disconnect()
        }
    }
}
