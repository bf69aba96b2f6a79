/*
 * Creates a new RequestBuilder per URL; requests share nothing.
 */
package com.eltenix.analytics.internal.network

/** INetwork on HttpURLConnection. */
class Network : INetwork {
    override fun post(url: String): RequestBuilder = RequestBuilder(url)
}
