package app.listener

/**
 * The app's A/B-test listener: onReady when waiting is over, onSuitable when an experiment
 * matched, onCompleted when the config is final: applied (error null) or refused (error tells why).
 */
interface AbConfigListener {
    fun onReady()
    fun onSuitable()
    fun onCompleted(error: Exception? = null)
}
