/*
 * Body, content type and extra headers that Request sends with a POST.
 */
package com.eltenix.analytics.internal.network

interface IRequestContent {
    val contentType: String
    val headers: Map<String, String>
    fun body(): ByteArray
}
