/*
 * Signal that SetListenerAction sends right after it stores a listener.
 */
package identifiers

interface ReadyCallback {
    fun onReady()
}
