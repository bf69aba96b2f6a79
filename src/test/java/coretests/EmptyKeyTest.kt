/*
 * Starts with an empty app key and checks that the SDK only logs about the appKey. No database
 * file is created, no analytics logic is built, and no POST reaches the stub.
 */
package coretests

import com.eltenix.analytics.internal.core.Core
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.Sdk

@RunWith(RobolectricTestRunner::class)
class EmptyKeyTest {
    @After fun end() { Rig.stop() }

    @Test
    fun emptyKeyLogsAndBuildsNothing() {
        Rig.start(key = "")
        Sdk.onIncoming { }
        assertTrue(Sdk.logs().any { "appKey" in it })
        assertFalse(Rig.ctx.getDatabasePath("eltenix.db").exists())
        assertNull(Core.analyticsProxy.analyticsLogic)
        assertTrue(Rig.stub!!.lines.none { it.startsWith("POST") })
    }
}
