/*
 * Declares reading the people card's parameters, with change and clear callbacks.
 */
package com.eltenix.analytics.internal.services

interface IPeopleService {
    var peopleCardIsChanged: (() -> Unit)?
    fun getParameters(includeChanged: Boolean): Map<String, Any>
    fun setOnClearedCard(handler: () -> Unit)
}
