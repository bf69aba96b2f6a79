/*
 * Shared harness for the A/B tests. start launches a stub backend from a seed file and initializes
 * the core with a listener that records each callback name in calls. The getters reach into the
 * SDK's A/B objects, and query reads raw rows from the SDK database.
 */
package abtests

import abtest.AbTestExperiments
import app.abtest.AbTestProxy
import app.listener.AbConfigListener
import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.managers.AbTestManager
import database.DatabaseHelper
import org.robolectric.RuntimeEnvironment
import testutil.Sdk
import testutil.StubServer
import java.util.concurrent.CopyOnWriteArrayList

/** Shared setup of the A/B tests: stub, init with a recording listener, SDK state and SQL reads. */
object Ab {
    val ctx get() = RuntimeEnvironment.getApplication()
    var stub: StubServer? = null
    val calls = CopyOnWriteArrayList<String>()
    /**
     * Hook run inside onSuitable, so a test can act at that moment.
     */
    var whenSuitable: () -> Unit = {}
    var error: Exception? = null

    fun start(key: String = "abOffer", level: Int = 3, defaults: Map<String, Any> = mapOf("speed" to 1, "color" to "red")) {
        stub = StubServer("src/test/resources/seed-abtest.json").apply { start() }
        System.setProperty("eltenix.backend.url", stub!!.url)
        Core.abTestDefaultParamsCache.parameters = defaults
        val cfg = DTDAnalyticsConfiguration().apply { logLevel = DTDLogLevel.Debug; currentLevel = level }
        Core.initialize(key, cfg, ctx, object : AbConfigListener {
            override fun onReady() { calls.add("ready") }
            override fun onSuitable() { calls.add("suitable"); whenSuitable() }
            // Ab.error is qualified because the parameter of the same name shadows the property; a
            // null error is recorded as completed, any other as refused.
            override fun onCompleted(error: Exception?) { Ab.error = error; calls.add(if (error == null) "completed" else "refused") }
        })
    }

    fun stop() = stub?.stop()

    val abTest get() = (Core.abTestProxy as AbTestProxy).abTest!!
    val store get() = abTest.suitableExperimentsService as AbTestExperiments
    val manager get() = store.abTestManager as AbTestManager
    /**
     * Counts the offer requests in the stub's log.
     */
    fun offers() = stub!!.lines.count { "POST /v2/remoteconfig/offer" in it }
    fun log(text: String) = Sdk.logs().any { text in it }
    fun waitFor(call: String) = Sdk.waitUntil(call, 20) { call in calls }
    fun waitLog(text: String) = Sdk.waitUntil(text, 20) { log(text) }

    fun query(q: String): List<String?> =
        DatabaseHelper(ctx).readableDatabase.rawQuery(q, null).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }

    /** First column of a query, read on the SDK's incoming queue. */
    fun col(q: String) = Sdk.onIncoming { query(q) }
}
