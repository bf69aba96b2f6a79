/*
 * Seeds event, report and resource rows, then starts with tracking disabled. It checks that the
 * project is marked untracked, all four tables are emptied, every timer is null, exactly one
 * report with trackingAllowed false is sent, and no config request is made.
 */
package coretests

import com.eltenix.analytics.external.DTDTrackingStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.Sdk

@RunWith(RobolectricTestRunner::class)
class DisableTest {
    @After fun end() { Rig.stop() }

    @Test
    fun disableEmptiesStoresStopsAndSendsTsFalseOnce() {
        // Rows for user 1 in each table that the disable must empty.
        Rig.sql("insert into events(userId, code, eventJson) values(1, 'ce', '{}')")
        Rig.sql("insert into reports(userId, packagesJson, uuid) values(1, null, 'r1')")
        Rig.sql("insert into levelResource(userId, type, name, amount) values(1, 1, 'gold', 5)")
        Rig.sql("insert into currencyAccrualResources(userId, type, name, amount, source, timestamp) values(1, 1, 'gold', 5, 's', 1)")
        Rig.start(tracking = DTDTrackingStatus.Disable)
        assertEquals("0", Rig.one("select trackingAvailable from projects"))
        for (t in listOf("events", "reports", "levelResource", "currencyAccrualResources"))
            assertEquals(t, "0", Rig.one("select count(*) from $t"))
        assertTrue(Rig.timers().all { it == null })
        Sdk.waitUntil("ts false report", 5) { Rig.stub!!.reports(Rig.KEY).length() > 0 }
        // Waits past the first report so that a repeated report would show up in the count.
        Thread.sleep(2500)
        assertEquals(1, Rig.stub!!.reports(Rig.KEY).length())
        assertEquals(1, Rig.reportsWith("trackingAllowed\":false"))
        assertTrue(Sdk.logs().any { "SDK not active" in it })
        assertTrue(Rig.stub!!.lines.none { "/v2/analytics/config" in it })
    }
}
