package sessiontests

import android.app.Activity
import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.storage.Repository
import com.eltenix.analytics.internal.storage.SQLiteProvider
import database.DatabaseHelper
import com.eltenix.analytics.internal.services.ReportService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testutil.Sdk
import testutil.StubServer

/** Job 3: an Activity starts a session; a restart within sessionTimeout (2 s in the seed) keeps it, after it a new one. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @Test
    fun activityStartsStopsAndRestartsSessions() {
        val stub = StubServer("src/test/resources/seed-sessions.json").apply { start() }
        try {
            System.setProperty("eltenix.backend.url", stub.url)
            Core.initialize("sessLife", DTDAnalyticsConfiguration().apply { logLevel = DTDLogLevel.Debug }, RuntimeEnvironment.getApplication())
            val logic = Sdk.onIncoming { Core.analyticsProxy.analyticsLogic!! }
            val state = (logic.reportService as ReportService).stateManager
            Sdk.waitUntil("the stub's config", 10) { Sdk.onIncoming { logic.trackingSettings.getConfiguration().sessionTimeout } == 2000L }

            fun visit(foregroundMs: Long): Long {
                val activity = Robolectric.buildActivity(Activity::class.java).setup()
                val sessionId = Sdk.onIncoming { state.activeUser.sessionId }!!
                Thread.sleep(foregroundMs)
                val stopped = System.currentTimeMillis()
                activity.pause().stop()
                val (fg, bg) = Sdk.onIncoming { state.activeUser.run { lastForegroundTime!! to lastBackgroundTime!! } }
                assertTrue("lastBackgroundTime recorded at the stop", bg >= stopped)
                assertTrue(Sdk.logs().contains("The app was in the foreground for ${(bg - fg) / 1000} s"))
                val row = Sdk.onIncoming { Repository("users", SQLiteProvider(DatabaseHelper(RuntimeEnvironment.getApplication()))).getAll(User.columnsTypes) }
                    .map { it as User }.single()
                assertEquals("the session is stored", sessionId to bg, row.sessionId to row.lastBackgroundTime)
                return sessionId
            }
            val first = visit(1100)
            assertEquals("a restart within sessionTimeout keeps the session", first, visit(0))
            Thread.sleep(2500)
            assertNotEquals("a restart after sessionTimeout gives a new session", first, visit(0))
        } finally {
            stub.stop()
        }
    }
}
