package sessiontests

import android.app.Activity
import app.report.SessionEvent
import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.services.ReportService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import reports.ReportRecord
import testutil.Sdk
import testutil.StubServer

/** Jobs 4 and 5: alive ticks, request ticks, reports to the stub and back after an outage; user u1, level 3. */
@RunWith(RobolectricTestRunner::class)
class ReportsTest {
    @Test
    fun sessionEventsGoOutAsReportsOfUserU1AtLevel3() {
        val stub = StubServer("src/test/resources/seed-sessions.json").apply { start() }
        try {
            System.setProperty("eltenix.backend.url", stub.url)
            val config = DTDAnalyticsConfiguration().apply { logLevel = DTDLogLevel.Debug; userId = "u1"; currentLevel = 3 }
            Core.initialize("sessReports", config, RuntimeEnvironment.getApplication())
            val logic = Sdk.onIncoming { Core.analyticsProxy.analyticsLogic!! }
            val reports = (logic.reportService as ReportService).reportsRepository
            assertEquals("u1" to 3, Sdk.onIncoming { logic.userService.getActiveUserId() to logic.userService.getUserLevel() })
            val activity = Robolectric.buildActivity(Activity::class.java).setup()
            val sessionId = Sdk.onIncoming { logic.activityService.getSessionId() }!!

            fun packages() = stub.reports("sessReports").let { all ->
                (0 until all.length()).map { i ->
                    assertEquals("u1", all.getJSONObject(i).getString("userId"))
                    val p = all.getJSONObject(i).getJSONObject("body").getJSONArray("reports").getJSONObject(0).getJSONArray("packages")
                    (0 until p.length()).map { p.getJSONObject(it).getJSONArray("events") }
                }
            }
            fun sessionEvents() = packages().flatten().flatMap { e -> (0 until e.length()).map { e.get(it) } }
                .filterIsInstance<JSONObject>().filter { it.has("step") }
            Sdk.waitUntil("SessionEvents at the stub", 15) { sessionEvents().size >= 3 }
            sessionEvents().forEach {
                assertEquals(3, it.getInt("level"))
                assertEquals(sessionId, it.getLong("sessionId"))
            }
            Sdk.onIncoming { repeat(5) { logic.eventService.addEvent(SessionEvent(3, sessionId, 0, null)) } }
            Sdk.waitUntil("5 buffered events sent in packages", 10) { packages().any { it.size >= 3 } }
            assertTrue("at most countForRequest events in a package", packages().flatten().all { it.length() <= 2 })
            Sdk.waitUntil("accepted reports deleted", 10) { Sdk.onIncoming { reports.getAll(ReportRecord.columnsTypes).isEmpty() } }

            val port = stub.url.substringAfterLast(':').toInt()
            stub.stop()
            val kept = { Sdk.onIncoming { reports.getAll(ReportRecord.columnsTypes).size } }
            Sdk.waitUntil("reports kept while the stub is away", 15) { kept() >= 2 }
            stub.start(port)
            Sdk.waitUntil("kept reports sent on a later tick", 15) { kept() == 0 && stub.reports("sessReports").length() >= 2 }
            activity.pause().stop()
            Thread.sleep(1000)
            val inForeground = sessionEvents().size
            Thread.sleep(3000)
            assertEquals("no SessionEvents in the background", inForeground, sessionEvents().size)
        } finally {
            stub.stop()
        }
    }
}
