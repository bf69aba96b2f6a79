/*
 * Stores a project with tracking off before start, then starts with tracking enabled. It checks
 * that the flag is stored as on, a ts event with trackingAllowed true is queued and sent once, and
 * no false report follows.
 */
package coretests

import com.eltenix.analytics.external.DTDTrackingStatus
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.storage.Repository
import com.eltenix.analytics.internal.storage.SQLiteProvider
import database.DatabaseHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.Sdk

@RunWith(RobolectricTestRunner::class)
class EnableTest {
    @After fun end() { Rig.stop() }

    @Test
    fun enableOverStoredDisableStoresAndSendsTsTrue() {
        // Written through the SDK's repository, so start finds an existing disabled project for
        // the key.
        Repository("projects", SQLiteProvider(DatabaseHelper(Rig.ctx)))
            .insert(Project(applicationKey = Rig.KEY, trackingAvailable = false))
        Rig.start(tracking = DTDTrackingStatus.Enable)
        assertEquals("1", Rig.one("select trackingAvailable from projects"))
        assertTrue(Rig.one("select eventJson from events where code='ts'")!!.contains("\"trackingAllowed\":true"))
        Sdk.waitUntil("ts true report", 15) { Rig.reportsWith("trackingAllowed\":true") == 1 }
        assertEquals(0, Rig.reportsWith("trackingAllowed\":false"))
    }
}
