/*
 * Declares clearing of every stored level resource.
 */
package com.eltenix.analytics.internal.services

interface ILevelResourceService {
    fun removeAllResources()
}
