package app.abtest

/**
 * startActivity when the app comes to the foreground, stopActivity when it goes to the background.
 */
interface ActivityCallbacks {
    fun startActivity()
    fun stopActivity()
}
