/*
 * Uses legacy preferences with a level plus a udid file. The file's uuid is stored as the device
 * uuid and as the user's id, the level and gender carry over, the legacy tracking disable holds
 * and sends one false report, and no config request is made.
 */
package coretests

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.Sdk

@RunWith(RobolectricTestRunner::class)
class MigrationRulesTest {
    @After fun end() { Rig.stop() }

    @Test
    fun udidFileWinsUuidStandsInForUserIdAndLegacyDisableHolds() {
        // Written before start, and the test expects this value instead of the legacy deviceId.
        Rig.ctx.openFileOutput("store_for_udid", 0).use { it.write("file-uuid".toByteArray()) }
        Rig.legacy("""{"deviceId":"legacy-uuid","level":3,"trackingAvailable":false,"userCard":{"gender":1}}""")
        Rig.start()
        assertEquals("file-uuid", Rig.one("select uuid from deviceIdentifiers"))
        assertEquals(listOf("file-uuid", "3"), Rig.rows("select userId, level from users").single())
        assertTrue("\"gender\":\"Male\"" in Rig.one("select json from peopleCards")!!)
        assertEquals(listOf("0", "1"), Rig.rows("select trackingAvailable, isMigrated from projects").single())
        Sdk.waitUntil("ts false report", 5) { Rig.reportsWith("trackingAllowed\":false") == 1 }
        assertTrue(Rig.stub!!.lines.none { "/v2/analytics/config" in it })
    }
}
