/*
 * Shared mutable slots: SetListenerAction writes the listener, and IdentifierReceiver reads it.
 */
package identifiers

import com.eltenix.analytics.external.analytics.DTDIdentifiersListener

class IdentifiersHolder {
    var listener: DTDIdentifiersListener? = null
    var readyCallback: ReadyCallback? = null
}
