/*
 * Turns a request's JSON body and identifiers into network request content.
 */
package unnamed

import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.network.IRequestContent

interface ContentFactory {
    fun createContent(json: String, ids: Identifiers): IRequestContent
}
