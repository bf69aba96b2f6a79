/*
 * Starts a POST as a RequestBuilder for the given URL.
 */
package com.eltenix.analytics.internal.network

interface INetwork {
    fun post(url: String): RequestBuilder
}
