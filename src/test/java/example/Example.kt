/*
 * Runs the SDK like a host app against a stub whose URL comes from the stub.url system property.
 * It sets A/B default parameters and an identifiers listener, initializes with an A/B listener
 * that prints each callback, then starts and stops an activity with pauses in between. Finally it
 * prints the SDK's log lines and the reports the stub stored for demoKey.
 */
package example

import android.app.Activity
import app.listener.AbConfigListener
import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.external.analytics.DTDIdentifiersListener
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.queue.QueueManager
import identifiers.SetListenerAction
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.net.URL

/**
 * The host app's part: starts the SDK against the running stub backend and prints what came back.
 * Run it as the README says; it is not part of `mvn -B test`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val stub = System.getProperty("stub.url")
        System.setProperty("eltenix.backend.url", stub)
        // Set before initialize so the defaults are present when the A/B module starts.
        Core.abTestDefaultParamsCache.parameters = mapOf("speed" to 1, "color" to "red")
        // Queued on the incoming queue before initialize, so the listener is set ahead of the
        // start.
        QueueManager.runIncoming(SetListenerAction(Core.analyticsObserver, object : DTDIdentifiersListener {
            override fun didReceiveEltenixId(eltenixId: Long) = println("eltenixId: $eltenixId")
        }))
        val configuration = DTDAnalyticsConfiguration().apply {
            logLevel = DTDLogLevel.Info
            userId = "example-user"
            currentLevel = 3
        }
        Core.initialize("demoKey", configuration, RuntimeEnvironment.getApplication(), object : AbConfigListener {
            override fun onReady() = println("A/B: onReady")
            override fun onSuitable() = println("A/B: onSuitable")
            override fun onCompleted(error: Exception?) = println("A/B: onCompleted" + (error?.let { " (${it.message})" } ?: ""))
        })
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        // The sleeps give the session and send timers time to run; they are fixed pauses, not
        // waits on a condition.
        Thread.sleep(6000)
        activity.pause().stop()
        Thread.sleep(3000)
        ShadowLog.getLogs().filter { it.tag == "Eltenix" }.forEach { println("log: ${it.msg}") }
        val stored = JSONArray(URL("$stub/stub/reports?appId=demoKey").readText())
        println("the stub stored ${stored.length()} report(s): $stored")
    }
}
