/*
 * Starts with tracking enabled and checks for one coreKey project with exactly one user, which is
 * its active user, tracking on and no ts event, then a config request and all four timers present.
 * A second initialize with another key and user id only logs that the SDK is already initialized.
 * The stored project, the user and the analytics logic instance stay the same.
 */
package coretests

import com.eltenix.analytics.external.DTDTrackingStatus
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.internal.core.Core
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.Sdk

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    @After fun end() { Rig.stop() }

    @Test
    fun startsOnceWithProjectUserConfigAndTimers() {
        Rig.start(tracking = DTDTrackingStatus.Enable)
        val project = Rig.rows("select _id, activeUserId, trackingAvailable from projects where applicationKey='coreKey'").single()
        assertEquals(listOf(project[1]), Rig.rows("select _id from users where projectId=${project[0]}").map { it[0] })
        assertEquals("1", project[2])
        assertEquals("Enable on an enabled project adds no ts event", "0", Rig.one("select count(*) from events where code='ts'"))
        Sdk.waitUntil("config request", 10) { Rig.stub!!.lines.any { "POST /v2/analytics/config?appId=coreKey -> 200" in it } }
        assertTrue(Rig.timers().all { it != null })

        val logic = Core.analyticsProxy.analyticsLogic
        // Another key and a user id, so any change from a second start would show in the tables.
        Core.initialize("otherKey", DTDAnalyticsConfiguration().apply { userId = "u2" }, Rig.ctx)
        assertTrue(Sdk.logs().any { "SDK is already initialized" in it })
        assertEquals(listOf(listOf("coreKey")), Rig.rows("select applicationKey from projects"))
        assertEquals(listOf(listOf(null)), Rig.rows("select userId from users"))
        assertSame(logic, Core.analyticsProxy.analyticsLogic)
    }
}
