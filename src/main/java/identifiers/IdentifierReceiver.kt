package identifiers

class IdentifierReceiver(private val holder: IdentifiersHolder) : (Long?) -> Unit {
    override fun invoke(id: Long?) {
        // Only non-zero ids are passed on to the listener
        if (id != null && id != 0L) {
            // The listener is read when the id arrives; if none is set yet, the id is dropped, not
            // kept.
            val listener = holder.listener
            if (listener != null) {
                listener.didReceiveEltenixId(id)
            }
        }
    }
}
