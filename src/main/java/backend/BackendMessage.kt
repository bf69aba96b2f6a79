package backend

import com.eltenix.analytics.internal.backend.Identifiers

/** A JSON body and the identifiers sent with it as headers. */
data class BackendMessage(val json: String, val identifiers: Identifiers)
