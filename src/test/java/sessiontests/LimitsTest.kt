/*
 * Starts the SDK against a local stub backend and checks two config-driven effects: the custom
 * parameter limit, 20 before start and 3 once the stub's config arrives, and whether a newly
 * received config resets the subscription history mark. Each config arrival is awaited by counting
 * its log line.
 */
package sessiontests

import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.external.analytics.DTDCustomEventParameters
import com.eltenix.analytics.internal.core.Core
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testutil.Sdk
import testutil.StubServer

/** Job 7: the custom parameter limit before and after start; job 8: the subscription history mark on a new sbsConfigVersion. */
@RunWith(RobolectricTestRunner::class)
class LimitsTest {
    /**
     * Adds one parameter past the limit, so only k0 to k(limit-1) stay and the warning is logged;
     * with limit 3, k0 to k3 are added and k0 to k2 kept.
     */
    private fun fillUpTo(limit: Int) {
        val params = DTDCustomEventParameters()
        repeat(limit + 1) { params.add("k$it", it.toLong()) }
        assertEquals((0 until limit).map { "k$it" }.toSet(), params.allParameters.keys)
        assertTrue(Sdk.logs().contains("[CustomEventParameters] Limit reached [$limit] when adding a new parameter"))
    }

    @Test
    fun parameterLimitAndHistoryMarkFollowTheStubsConfig() {
        val stub = StubServer("src/test/resources/seed-sessions.json").apply { start() }
        try {
            // Set before initialize so every SDK request reaches the stub.
            System.setProperty("eltenix.backend.url", stub.url)
            // Nothing is started yet, so the proxy's default of 20 applies.
            fillUpTo(20)
            Core.initialize("sessLimits", DTDAnalyticsConfiguration().apply { logLevel = DTDLogLevel.Debug }, RuntimeEnvironment.getApplication())
            val logic = Sdk.onIncoming { Core.analyticsProxy.analyticsLogic!!.apply { subscriptionService.markAsSendRestoredHistory() } }
            val history = logic.subscriptionService
            val received = { Sdk.logs().count { it == "The SDK config is received" } }
            Sdk.waitUntil("the stub's config", 10) { received() == 1 }
            fillUpTo(3)
            assertFalse("a stored version of 0 keeps the mark", Sdk.onIncoming { history.isNeedRestoreHistory() })

            fun needRestoreAfterConfigOver(stored: Long): Boolean {
                // Stores the given version and sets the mark again before requesting, so the
                // incoming config is compared with that version; the log count is taken as the
                // baseline to wait past.
                val before = Sdk.onIncoming {
                    logic.trackingSettings.saveConfiguration(logic.trackingSettings.getConfiguration().copy(sbsConfigVersion = stored))
                    history.markAsSendRestoredHistory()
                    logic.configService.requestSdkConfig()
                    received()
                }
                Sdk.waitUntil("a new config", 10) { received() > before }
                return Sdk.onIncoming { history.isNeedRestoreHistory() }
            }
            assertFalse("the same version keeps the mark", needRestoreAfterConfigOver(5))
            assertTrue("another version resets the mark", needRestoreAfterConfigOver(4))
        } finally {
            stub.stop()
        }
    }
}
