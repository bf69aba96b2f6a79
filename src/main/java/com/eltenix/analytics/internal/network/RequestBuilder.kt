/*
 * Collects query parameters, content and a request id; build turns them into a Request.
 */
package com.eltenix.analytics.internal.network

import java.net.URLEncoder

class RequestBuilder(private val url: String) {
    private val queryParams = mutableListOf<Pair<String, String>>()
    private var content: IRequestContent? = null
    private var requestId: String? = null

    fun setQueryParam(name: String, value: String) {
        queryParams.add(name to value)
    }

    fun setContent(content: IRequestContent) {
        this.content = content
    }

    fun setRequestIdentifier(id: String) {
        requestId = id
    }

    fun build(): Request {
        val query = queryParams.joinToString("&") {
            URLEncoder.encode(it.first, "UTF-8") + "=" + URLEncoder.encode(it.second, "UTF-8")
        }
        // Names and values are URL-encoded in insertion order and duplicates stay, so a=1 and a=2
        // give url?a=1&a=2. With no parameters the URL is left unchanged.
        return Request(if (query.isEmpty()) url else "$url?$query", content, requestId)
    }
}
