/*
 * Starts the SDK against a stub backend with a user id and checks what the start brings back. This
 * covers the eltenixId passed to the identifiers listener and stored on the device, the stored
 * config with its excluded events and user properties, and the push categories in the log. It then
 * checks sending: a single event goes out on the request timer within its period, five events go
 * out in packages of at most two, and every report carries the user id. Finally, a repeated config
 * request keeps the exclude list.
 */
package backendtests

import android.content.Context
import app.tracking.CodedJsonItem
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.external.analytics.DTDIdentifiersListener
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.storage.Repository
import com.eltenix.analytics.internal.storage.SQLiteProvider
import database.DatabaseHelper
import identifiers.SetListenerAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testutil.Sdk
import testutil.StubServer
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = "backendKey"
    private val stub = StubServer("src/test/resources/seed-backend.json")

    /**
     * Reads every row of a table through the SDK's repository, typed by the given column
     * definitions.
     */
    private fun table(context: Context, name: String, columns: List<database.ColumnDefinition>) =
        Repository(name, SQLiteProvider(DatabaseHelper(context))).getAll(columns)

    /**
     * Adds events straight to the event service on the incoming queue, each stamped with the
     * current time.
     */
    private fun addEvents(vararg names: String) = Sdk.onIncoming {
        for (name in names) Core.analyticsProxy.analyticsLogic!!.eventService.addEvent(object : CodedJsonItem {
            override val code = "tst"
            override val json = """{"code":"tst","name":"$name","timestamp":${System.currentTimeMillis()}}"""
        })
    }

    /** Event name -> size of the package that carried it, over all stored reports. */
    private fun sentEvents(): Map<String, Int> {
        val sent = HashMap<String, Int>()
        val reports = stub.reports(app)
        for (r in 0 until reports.length()) {
            // Only the first report in each stored body is read.
            val packages = reports.getJSONObject(r).getJSONObject("body").getJSONArray("reports")
                .getJSONObject(0).getJSONArray("packages")
            for (p in 0 until packages.length()) {
                val events = packages.getJSONObject(p).getJSONArray("events")
                for (e in 0 until events.length()) events.optJSONObject(e)?.optString("name")
                    ?.takeIf { it.isNotEmpty() }?.let { sent[it] = events.length() }
            }
        }
        return sent
    }

    private fun run() {
        System.setProperty("eltenix.backend.url", stub.url)
        val context = RuntimeEnvironment.getApplication()
        val received = CopyOnWriteArrayList<Long>()
        // The listener is set on the incoming queue before initialize, so it is in place when the
        // id arrives.
        QueueManager.runIncoming(SetListenerAction(Core.analyticsObserver, object : DTDIdentifiersListener {
            override fun didReceiveEltenixId(eltenixId: Long) { received.add(eltenixId) }
        }))
        Core.initialize(app, DTDAnalyticsConfiguration().apply { userId = "player-7" }, context)

        Sdk.waitUntil("eltenixId", 15) { received.isNotEmpty() }
        val stored = Sdk.onIncoming { table(context, "deviceIdentifiers", DeviceIdentifiers.getColumnsTypes()) }
        assertEquals(listOf(received[0]), stored.map { (it as DeviceIdentifiers).eltenixId })

        fun project() = Sdk.onIncoming { table(context, "projects", Project.columnsTypes).single() as Project }
        // Waits for countForRequest 2, the stub's value, to appear in the stored configuration.
        Sdk.waitUntil("config stored", 15) { project().configuration.countForRequest == 2 }
        project().configuration.run {
            // These are the values the stub's config sets: a 2000 ms request period, 7 event
            // params, a 60000 ms alive timeout and config version 1.
            assertEquals(listOf(2000L, 7L, 60000L, 1L), listOf(timeForRequest, eventParamsCount.toLong(), aliveTimeout, sbsConfigVersion))
            assertEquals(mapOf("ce" to listOf<Any>("spam", 3)), exclude!!.eventsList)
            assertEquals("DE", userProperties!!.country)
        }
        assertTrue(stub.lines.any { it.startsWith("POST /v2/analytics/config?appId=$app -> 200") })

        // One event, before any full stack resets the request timer: only the new period sends it.
        addEvents("single")
        val added = System.currentTimeMillis()
        Sdk.waitUntil("the request timer sends", 6) { "single" in sentEvents() }
        // The bound is the 2000 ms request period plus 1500 ms of slack for polling and delivery.
        assertTrue(System.currentTimeMillis() - added <= 2000 + 1500)

        addEvents("a1", "a2", "a3", "a4", "a5")
        Sdk.waitUntil("five events sent", 10) { sentEvents().keys.containsAll(listOf("a1", "a2", "a3", "a4", "a5")) }
        // Every package that carried one of these events held at most two, in line with
        // countForRequest 2.
        assertTrue(sentEvents().toString(), sentEvents().values.all { it <= 2 })

        val reports = stub.reports(app)
        assertTrue((0 until reports.length()).all { reports.getJSONObject(it).getString("userId") == "player-7" })

        Sdk.waitUntil("push categories logged", 10) { Sdk.logs().any { it.startsWith("Push category [quiet]") } }
        assertEquals(listOf(
            "Push category [sale], buttons: [id: buy, activationMode: foreground, text: Buy], " +
                "[id: skip, activationMode: background, text: Skip]",
            "Push category [quiet], buttons: "
        ), Sdk.logs().filter { it.startsWith("Push category") })

        // Keeps the current serverTime, so a change shows that a second config answer was stored.
        val serverTime = project().configuration.serverTime
        Sdk.onIncoming { Core.analyticsProxy.analyticsLogic!!.configService.requestSdkConfig() }
        Sdk.waitUntil("second config", 10) { project().configuration.serverTime != serverTime }
        // The second answer leaves the same excluded events in place.
        assertEquals(mapOf("ce" to listOf<Any>("spam", 3)), project().configuration.exclude!!.eventsList)
    }

    @Test
    fun configIdentificationAndPushCategories() {
        stub.start()
        try {
            run()
        } finally {
            stub.stop()
        }
    }
}
