/*
 * Puts the listener into the shared holder before calling onReady, so readiness handlers already
 * see it.
 */
package identifiers

import com.eltenix.analytics.external.analytics.DTDIdentifiersListener

class SetListenerAction(private val holder: IdentifiersHolder, private val listener: DTDIdentifiersListener) : () -> Unit {
    override fun invoke() {
        holder.listener = listener
        holder.readyCallback?.onReady()
    }
}
